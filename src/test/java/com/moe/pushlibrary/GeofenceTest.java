/*
 * Tests the geofence flow against the test server and the Play services fakes. Fences fetched
 * around a point replace both the saved id list and the registered fences. Each id in one
 * transition is reported separately, stopping at the first failed report. The older
 * MOEGeoFenceIntentService reports all its ids in a single hit. Error intents and DWELL
 * transitions produce no report in either service.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.moe.geofence.MOEGeoFenceIntentService;
import com.moe.pushlibrary.utils.MoEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends LibraryTestBase {

	/**
	 * Adds a fence of distance 200 to the server's list; transition is the server's text, "enter"
	 * or "exit".
	 */
	private void addFence(String id, double lat, double lng, String transition) throws Exception {
		server.addFence(new JSONObject().put("geoId", id).put("lat", lat).put("lng", lng)
				.put("distance", 200).put("transitionType", transition));
	}

	/**
	 * Returns the ids registered with the fake GeofencingApi, in its map's order.
	 */
	private List<String> registered() {
		return new ArrayList<String>(LocationServices.GeofencingApi.getRegisteredGeofences().keySet());
	}

	@Test
	public void fencesAroundAPointReplaceTheSavedOnes() throws Exception {
		addFence("a", 18.52, 73.85, "enter");
		addFence("b", 18.53, 73.86, "exit");
		addFence("c", 28.61, 77.20, "enter");
		MoEHelper helper = initialized(app);

		helper.setGeoFencesAroundLatLng(18.52, 73.85, app);
		settle();
		// Only a and b lie near the point, while c is about ten degrees of latitude away; the
		// saved ids are joined with ';'.
		assertEquals("a;b", MoEUtils.getGeoIDList(app));
		assertEquals(Arrays.asList("a", "b"), registered());
		// b was added as "exit", so it is registered with the EXIT transition.
		assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT,
				LocationServices.GeofencingApi.getRegisteredGeofences().get("b").getTransitionTypes());

		helper.setGeoFencesAroundLatLng(28.61, 77.20, app);
		settle();
		// A second point replaces the saved list and the registered fences rather than adding to
		// them.
		assertEquals("c", MoEUtils.getGeoIDList(app));
		assertEquals(Arrays.asList("c"), registered());

		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
		helper.setGeoFencesAroundLatLng(18.52, 73.85, app);
		settle();
		// With the Play services package removed, the third call stops before fetching, so only
		// the first two requests reach /v1/geoFences.
		assertEquals(2, server.requests("/v1/geoFences").size());
	}

	@Test
	public void eachTriggeringFenceIsReportedUntilTheFirstFailure() throws Exception {
		addFence("a", 18.52, 73.85, "enter");
		addFence("b", 18.53, 73.86, "enter");
		MoEHelper helper = initialized(app);
		helper.setGeoFencesAroundLatLng(18.52, 73.85, app);
		settle();

		LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "a", "b");
		runStartedServices();
		// One ENTER event naming both ids yields one hit per id, in order.
		assertEquals(Arrays.asList("a:enter", "b:enter"), server.geoFenceHits());

		LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_DWELL, "a");
		runStartedServices();
		handle(GeofenceIntentService.class, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
		// Neither the DWELL event nor the intent carrying error code 1000 adds a hit.
		assertEquals(2, server.geoFenceHits().size());

		// The log is cleared so only this exchange's attempts are counted; with the server
		// stopped, the first report fails.
		ShadowLog.clear();
		server.stop();
		LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "a", "b");
		runStartedServices();
		int tries = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeofenceIntentService")) {
			tries += item.msg.startsWith("Registering geo fencing hit") ? 1 : 0;
		}
		// A single logged attempt shows the service stopped after a failed first id instead of
		// trying b.
		assertEquals(1, tries);
	}

	private void handle(Class<? extends android.app.IntentService> service, Intent intent) {
		// Runs one intent through the service synchronously, then lets the background work finish.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		settle();
	}

	@Test
	public void theOldServiceReportsAllTriggeringIdsInOneCall() {
		initialized(app);
		handle(MOEGeoFenceIntentService.class, new Intent()
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
				.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] { "b", "a" }));
		// The hit carries all ids as the list's text form, in the order given.
		assertEquals(Arrays.asList("[b, a]:exit"), server.geoFenceHits());

		handle(MOEGeoFenceIntentService.class, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
		handle(MOEGeoFenceIntentService.class, new Intent()
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL)
				.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] { "a" }));
		// The error intent and the DWELL intent leave the earlier hit as the only one.
		assertEquals(1, server.geoFenceHits().size());
	}
}
