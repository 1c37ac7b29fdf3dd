/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's geofence registry: it keeps the registered fences and their PendingIntent, and
 * sends that PendingIntent on a transition.
 */
public class GeofencingApi {

	private final Map<String, Geofence> fences = new LinkedHashMap<String, Geofence>();
	private PendingIntent pendingIntent;

	/**
	 * Returns nothing here, whereas Play services returns a PendingResult with the status. Only
	 * the last PendingIntent is kept, and it serves every fence, rather than one per added set.
	 */
	public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request,
			PendingIntent intent) {
		checkConnected(client);
		for (Geofence fence : request.getGeofences()) {
			fences.put(fence.getRequestId(), fence);
		}
		pendingIntent = intent;
	}

	public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
		checkConnected(client);
		for (String id : requestIds) {
			fences.remove(id);
		}
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	/** @return the fences registered now, by request id */
	public synchronized Map<String, Geofence> getRegisteredGeofences() {
		return new LinkedHashMap<String, Geofence>(fences);
	}

	/** Plays the device seeing the transition of the given registered fences. */
	public synchronized void sendTransition(Context context, int transition, String... requestIds)
			throws PendingIntent.CanceledException {
		Intent extras = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
				.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, requestIds);
		pendingIntent.send(context, 0, extras);
	}
}
