/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** @return SUCCESS when the device has the Play services package installed */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only the package's presence counts here; the real check also weighs its version and
			// enabled state.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
