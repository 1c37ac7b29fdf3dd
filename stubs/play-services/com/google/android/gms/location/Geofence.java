/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

/** A circular region whose enter or exit the device reports. */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;
	public static final long NEVER_EXPIRE = -1L;

	private final String requestId;
	private final int transitionTypes;

	Geofence(String requestId, int transitionTypes) {
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getTransitionTypes() {
		return transitionTypes;
	}

	public static final class Builder {
		private String requestId;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		/**
		 * Region and expiry are dropped here, and build checks nothing; the Play services builder
		 * rejects a build without a request id, region or expiration.
		 */
		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			return new Geofence(requestId, transitionTypes);
		}
	}
}
