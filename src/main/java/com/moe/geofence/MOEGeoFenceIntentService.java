package com.moe.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.util.Arrays;
import java.util.List;

public class MOEGeoFenceIntentService extends IntentService {

	private final static String TAG = MOEGeoFenceIntentService.class.getSimpleName();

	public MOEGeoFenceIntentService() {
		// Set the label for the service's background thread
		super("ReceiveTransitionsIntentService");
	}

	/**
	 * Called when a new geofence transition is detected.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// On an error intent nothing is reported to the server.
		if (LocationClient.hasError(intent)) {

			LocationClient.getErrorCode(intent);

		} else {

			// Get the type of transition (entry or exit)
			int transition = LocationClient.getGeofenceTransition(intent);

			// Only enter and exit transitions are reported. Any other transition value is dropped
			// without a report.
			if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER)
					|| (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

				// Get the geofences that were triggered. A single event can
				// trigger multiple geofences.
				List<Geofence> triggerList = LocationClient
						.getTriggeringGeofences(intent);

				// Collect the request ids of the triggered geofences.
				String[] ids = new String[triggerList.size()];

				// Ids keep the order of the triggering list.
				for (int i = 0; i < ids.length; i++) {
					ids[i] = triggerList.get(i)
							.getRequestId();
				}
				Log.i(TAG, "ids "+Arrays.toString(ids));
				Log.i(TAG, "transition type "+transition);
				// Report the transition to the server.
				reportGeoFenceHit(Arrays.toString(ids), transition);
			}
		}
	}

	/**
	 * Notify the location data to the server
	 * 
	 * @param transitionType
	 */
	private void reportGeoFenceHit(String requestIds, int transitionType) {
		// requestIds is the whole list from Arrays.toString. For example, fences "a" and "b" give
		// "[a, b]".
		ServerCommunication.geoFenceHit(requestIds, transitionType, MOEGeoFenceIntentService.this);
	}
}
