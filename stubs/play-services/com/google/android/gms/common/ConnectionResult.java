/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	/**
	 * Kept but never readable here; Play services exposes it through getErrorCode.
	 */
	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}
}
