/*
 * Receives geofence transition events delivered by Google Play services and reports them to the
 * server. Null events, events with an error, and transitions other than enter or exit are logged
 * and dropped. Each triggering geofence's request id is then sent with the transition type through
 * ServerCommunication.geoFenceHit. As an IntentService, onHandleIntent runs on a worker thread, so
 * these blocking calls stay off the main thread.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.util.List;

public class GeofenceIntentService extends IntentService {

	private static final String TAG = "GeofenceIntentService";
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;

	public GeofenceIntentService() {
		super("geo-fence-transitions-service");
	}

	protected void onHandleIntent(Intent intent) {
		// First check for errors
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		if (geofencingEvent == null) {
			Log.e(TAG, "Null geo fence transition event");
			return;
		}

		if (geofencingEvent.hasError()) {
			// Get the error code with a static method
			String errorMsg = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
			Log.e(TAG, "Received geo fence transition intent with error" + errorMsg);
			return;
		}
		if (DEBUG)
			Log.d(TAG, "Received geo fence transition intent");

		// Test that the reported transition was of interest.
		int geoFenceTransition = geofencingEvent.getGeofenceTransition();
		// Dwell and any other transition type end processing here, so only enter and exit ever
		// reach the server.
		if (geoFenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geoFenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
			Log.e(TAG, "Transition type was not in our interest: " + geoFenceTransition);
			return;
		}
		List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
		// A valid enter or exit event with no triggering geofences has nothing to report.
		if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
			return;
		}
		if (DEBUG)
			Log.d(TAG, "Received geo fences count: " + triggeringGeofences.size());

		// Fences are reported in list order; the first one geoFenceHit returns false for stops the
		// loop, so any later fences in the same event are not sent.
		for (Geofence triggeredGeoFence : triggeringGeofences) {
			Log.d(TAG, "Registering geo fencing hit for GeoId: " + triggeredGeoFence.getRequestId());
			if (ServerCommunication.geoFenceHit(triggeredGeoFence.getRequestId(), geoFenceTransition, getApplicationContext())) {
				// Successfully registered the geofence hit
				continue;
			}
			Log.e(TAG, "No point sending geo fence hit since network connection was lost");
			break;
		}
	}

}
