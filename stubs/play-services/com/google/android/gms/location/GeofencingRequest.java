/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

	private final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<Geofence>();

		public Builder addGeofences(List<Geofence> fences) {
			geofences.addAll(fences);
			return this;
		}

		/**
		 * An empty request builds here; the Play services builder throws when no fence was added.
		 */
		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<Geofence>(geofences));
		}
	}
}
