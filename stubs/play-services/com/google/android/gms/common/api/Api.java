/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.common.api;

/** A Play services API a GoogleApiClient can connect to. */
public final class Api {
}
