/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

public class GeofenceStatusCodes {

	public static final int GEOFENCE_NOT_AVAILABLE = 1000;

	public static String getStatusCodeString(int statusCode) {
		// Only this code is named; unlike in Play services, any other code reads as "status" plus
		// its number.
		return statusCode == GEOFENCE_NOT_AVAILABLE ? "GEOFENCE_NOT_AVAILABLE" : "status " + statusCode;
	}
}
