/*
 * Keeps decoded bitmaps in memory, keyed by url, and evicts the least recently used once their
 * total weight passes a budget. ImageCacheParams fixes that budget in kilobytes before the cache
 * is built. ImageFetcher reads from it before downloading and fills it after decoding.
 */
package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of downloaded bitmaps, sized by its ImageCacheParams.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs each entry in kilobytes so it matches memCacheSize, with a floor of 1. A
				// 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/**
	 * The cache settings.
	 */
	public static class ImageCacheParams {
		/** Size of the memory cache in kilobytes. */
		int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/**
		 * Sizes the memory cache as a share (0.01 to 0.8) of the memory available to the app.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			// A 64 MB heap of 67108864 bytes at 0.25 gives 0.25 * 67108864 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
