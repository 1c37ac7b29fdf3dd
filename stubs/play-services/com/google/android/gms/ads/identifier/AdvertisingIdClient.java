/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static volatile String advertisingId = UUID.randomUUID().toString();
	private static volatile boolean limitAdTracking;

	/** Lets a test play the user resetting the id or limiting ad tracking. */
	public static void setAdvertisingId(String id, boolean limitTracking) {
		advertisingId = id;
		limitAdTracking = limitTracking;
	}

	/**
	 * Unlike the Play services client, this stub does not refuse calls on the main thread, and it
	 * reports missing Play services as an IOException.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("Google Play services not available");
		}
		return new Info(advertisingId, limitAdTracking);
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
