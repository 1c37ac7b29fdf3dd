/*
 * Runs one blocking HTTP request to the platform server, so Execute belongs off the UI thread. A
 * constructor first adds the identity parameters read from MoEUtils, and callers then add more
 * with AddParam and an optional body with AddBody. Execute sends the request and keeps the status
 * and body for getResponseCode and getResponse. Every parameter is URL-encoded into the query
 * string, whatever the method.
 */
package com.moe.pushlibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.exceptions.SDKNotInitializedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One blocking HTTP call. The parameters go in the query string, a body (JSON) is sent with POST.
 * A call that cannot connect leaves the response code at 0, which the callers read as no network.
 */
public class RestClient {

	private static final String TAG = "MoE:RestClient";

	/**
	 * The platform API versions, each with its own generic parameter names.
	 */
	public enum API_VERSION {
		V1, V2
	}

	private final String url;
	/**
	 * Holds ordered name/value pairs; duplicates are kept, and the generic ones come first.
	 */
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private String body;
	private int responseCode;
	private String response;

	/**
	 * Uses MoEConstants.SERVER_API_VERSION and skips the app id check, so it works before
	 * initialize; the app id is then sent as "".
	 */
	public RestClient(String url, Context con) {
		this.url = url;
		addGenericParams(con, MoEConstants.SERVER_API_VERSION);
	}

	/**
	 * @throws SDKNotInitializedException while no app id is saved
	 */
	public RestClient(String url, Context con, API_VERSION version)
			throws SDKNotInitializedException {
		// Both null and "" count as not saved.
		if (TextUtils.isEmpty(MoEUtils.getAppMoeId(con))) {
			throw new SDKNotInitializedException("MoEHelper.initialize has not been called");
		}
		this.url = url;
		addGenericParams(con, version);
	}

	private void addGenericParams(Context con, API_VERSION version) {
		String appVersion = "";
		// Uses the app's own versionCode; if the lookup fails, the version is sent empty.
		try {
			appVersion = Integer.toString(con.getPackageManager().getPackageInfo(
					con.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "addGenericParams", e);
		}
		// Both branches send the same values under different names, and V2 also adds os_ver. Any
		// version other than V1 gets the V2 names.
		if (version == API_VERSION.V1) {
			AddParam("appId", MoEUtils.getAppMoeId(con));
			AddParam("uid", MoEUtils.getUniqueId(con));
			AddParam("gcmId", MoEUtils.getRegistrationId(con));
			AddParam("os_value", "ANDROID");
			AddParam("version", appVersion);
			AddParam("libVersion", Integer.toString(MoEConstants.LIB_VERSION));
		} else {
			AddParam("app_id", MoEUtils.getAppMoeId(con));
			AddParam("account_id", MoEUtils.getUniqueId(con));
			AddParam("push_id", MoEUtils.getRegistrationId(con));
			AddParam("os", "ANDROID");
			AddParam("app_ver", appVersion);
			AddParam("os_ver", Integer.toString(Build.VERSION.SDK_INT));
			AddParam("sdk_ver", Integer.toString(MoEConstants.LIB_VERSION));
		}
	}

	/**
	 * A null value is sent as an empty string.
	 */
	public void AddParam(String name, String value) {
		// Storing "" for null keeps URLEncoder.encode in Execute from receiving null.
		params.add(new String[] { name, value == null ? "" : value });
	}

	public void AddBody(String body) {
		this.body = body;
	}

	/**
	 * UTF-8 is always supported, so the declared exception does not occur in practice. Network
	 * errors are logged, not thrown.
	 */
	public void Execute(RequestMethod method) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (String[] param : params) {
			// The first pair opens with '?' and the rest with '&'. appId "a b" and uid "u1" give
			// "?appId=a+b&uid=u1", so url must not carry a query of its own.
			query.append(query.length() == 0 ? "?" : "&")
					.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(param[1], "UTF-8"));
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + query).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(method.name());
			// A POST without a body is sent with no content, and a body set for GET is ignored.
			if (method == RequestMethod.POST && body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// A status of 400 or above is read from the error stream, so error bodies are still
			// captured. That stream can be null, leaving response null.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = in == null ? null : read(in);
			// The code is set only after the body is read, so a read failure leaves it at 0 even
			// though the server answered.
			responseCode = code;
		} catch (IOException e) {
			Log.e(TAG, "Execute: " + e.getMessage());
		} finally {
			if (connection != null) {
				// The finally block disconnects on success and failure alike.
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8, whatever charset the server declares.
		return out.toString("UTF-8");
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
