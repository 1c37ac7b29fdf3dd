/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A transition as the device delivers it: the extras of the registered PendingIntent. */
public class GeofencingEvent {

	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "gms_transition";
	public static final String EXTRA_GEOFENCE_IDS = "gms_geofence_ids";

	private final Intent intent;

	private GeofencingEvent(Intent intent) {
		this.intent = intent;
	}

	/** @return the event, null when the intent is not a geofence transition */
	public static GeofencingEvent fromIntent(Intent intent) {
		if (intent == null || !(intent.hasExtra(EXTRA_ERROR_CODE) || intent.hasExtra(EXTRA_TRANSITION))) {
			return null;
		}
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return getErrorCode() != -1;
	}

	public int getErrorCode() {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public int getGeofenceTransition() {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public List<Geofence> getTriggeringGeofences() {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> fences = new ArrayList<Geofence>();
		for (String id : ids) {
			// Each fence here carries only its request id and reads 0 transition types, unlike the
			// full fences Play services returns.
			fences.add(new Geofence.Builder().setRequestId(id).build());
		}
		return fences;
	}
}
