/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

/** The older location client's static readers of a transition intent. */
public class LocationClient {

	public static boolean hasError(Intent intent) {
		return getErrorCode(intent) != -1;
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(GeofencingEvent.EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(GeofencingEvent.EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		return GeofencingEvent.fromIntent(intent).getTriggeringGeofences();
	}
}
