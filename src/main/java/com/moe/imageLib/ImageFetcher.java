/*
 * Puts downloaded images into ImageViews. loadImage shows a cached bitmap at once; otherwise it
 * shows the loading image and starts a task. That task runs processBitmap off the UI thread and
 * sets the result back on it. processBitmap fetches the bytes, reads only the bounds first to pick
 * a power-of-two subsample, then decodes. It stores the bitmap only if addImageCache was called
 * beforehand, so without it every call downloads again.
 */
package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images, scaled down to about the given size, and shows them in ImageViews.
 */
public class ImageFetcher {

	private static final String TAG = "MoE:ImageFetcher";

	/**
	 * The target edge in pixels; the subsampling loop keeps the decoded sides near this value.
	 */
	private final int mImageSize;
	private ImageCache mImageCache;
	/**
	 * Stays 0 until setLoadingImage is called, and 0 means the view keeps whatever it showed
	 * before.
	 */
	private int mLoadingImageId;

	public ImageFetcher(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * The image shown while the real one is downloaded.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageId = resId;
	}

	/**
	 * Shows the loading image, then the image at the url once it is downloaded off the UI thread.
	 */
	public void loadImage(Object data, final ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		// The text of data serves both as the url to download and as the cache key, so a later
		// call with an equal string hits the cache.
		final String url = String.valueOf(data);
		Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (mLoadingImageId != 0) {
			imageView.setImageResource(mLoadingImageId);
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return processBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the loading image in place.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	/**
	 * Downloads and decodes the image, subsampled so neither side is much over the fetcher's size.
	 * 
	 * @return the bitmap, null when it could not be downloaded or decoded
	 */
	public Bitmap processBitmap(String url) {
		byte[] bytes;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the whole response into memory in 8 KB reads until end of stream, because
			// BitmapFactory needs the bytes twice.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			bytes = out.toByteArray();
		} catch (Exception e) {
			// A malformed url, a connect failure or a read timeout all end here: the error is
			// logged and null is returned.
			Log.e(TAG, "processBitmap: " + url, e);
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		int sampleSize = 1;
		// The sample size doubles while halving again would keep a side at or above mImageSize.
		// For 1000x800 with size 300: 1000/2=500 ≥ 300 gives 2; then 1000/4=250 and 800/4=200 are
		// both below, so it decodes at 500x400.
		while (options.outWidth / (sampleSize * 2) >= mImageSize
				|| options.outHeight / (sampleSize * 2) >= mImageSize) {
			sampleSize *= 2;
		}
		// The second pass decodes the pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if (bitmap != null && mImageCache != null) {
			mImageCache.addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}
}
