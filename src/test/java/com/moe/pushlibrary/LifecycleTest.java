/*
 * Checks which events the activity lifecycle and the tracking calls put in the queue, and what
 * reaches the server. queuedCount() and clearQueue() read and empty the moeints table behind the
 * queue, so each step's events can be checked on their own. SendReport broadcasts and alarms
 * deliver the queue to the platform server. The order of the onStart, onResume, onPause and onStop
 * calls, and the settle() after each, decides which events and dialogs exist when a check runs.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LifecycleTest extends LibraryTestBase {

	private long queuedCount() {
		// Counts the rows of moeints, the table holding queued events, without loading them.
		return DatabaseUtils.queryNumEntries(MOESqliteHelper.getHelper(app).getReadableDatabase(), "moeints");
	}

	private void clearQueue() {
		List<String> ids = new ArrayList<String>();
		for (MoEevent event : MOESqliteHelper.getHelper(app).getAllViews()) {
			ids.add(Integer.toString(event.getId()));
		}
		// Deletes by the ids just read, so any event queued after the read stays.
		MOESqliteHelper.getHelper(app).deleteAllViews(ids.toArray(new String[0]));
	}

	@Test
	public void onStartTracksTheStartAndANotificationClickOnce() {
		// The stored message and the clicked notification share receive time 1000, and the test
		// expects the click to mark that message read.
		long receivedAt = 1000;
		Bundle message = new Bundle();
		message.putLong("MOE_MSG_RECEIVED_TIME", receivedAt);
		message.putString("gcm_alert", "Sale");
		MOESqliteHelper.getHelper(app).addMSG(message);
		Bundle expired = new Bundle();
		// The test expects this message, with msgttl 5, to be gone after onStart, leaving one
		// stored message.
		expired.putString("msgttl", "5");
		MOESqliteHelper.getHelper(app).addMSG(expired);
		Intent clicked = new Intent().putExtra("NOTIFICATION_RECEIVED_MOE", "true")
				.putExtra("gcm_campaign_id", "c1").putExtra("gcm_geo_id", "g1")
				.putExtra("gcm_uniqueId", "u1").putExtra("MOE_MSG_RECEIVED_TIME", receivedAt);
		Activity activity = Robolectric.buildActivity(Activity.class, clicked).setup().get();
		// initialize queues events of its own, and they are cleared so that only onStart's events
		// are checked.
		MoEHelper helper = initialized(activity);
		clearQueue();
		// The advertising id and its limit flag are reported as user attributes; false is sent as
		// MOE_ISLAT 0.
		AdvertisingIdClient.setAdvertisingId("gaid-1", false);

		helper.onStart(activity);
		settle();
		assertEquals(Arrays.asList("EVENT_ACTION_ACTIVITY_START {\"ACTIVITY_NAME\":\"android.app.Activity\"}",
				"NOTIFICATION_CLICKED_MOE {\"gcm_campaign_id\":\"c1\",\"gcm_geo_id\":\"g1\",\"gcm_uniqueId\":\"u1\"}",
				"EVENT_ACTION_USER_ATTRIBUTE {\"MOE_GAID\":\"gaid-1\"}",
				"EVENT_ACTION_USER_ATTRIBUTE {\"MOE_ISLAT\":\"0\"}"), queuedEvents());
		assertEquals(0, MOESqliteHelper.getHelper(app).getUnreadMessagesCount());
		assertEquals(1, MOESqliteHelper.getHelper(app).getAllMsgs().size());
		assertTrue(MoEUtils.getLastPushClickedTime(app) > 0);
		assertFalse(activity.getIntent().hasExtra("NOTIFICATION_RECEIVED_MOE"));

		clearQueue();
		// The notification extras were removed by the first onStart, so only the start is tracked,
		// and the unchanged advertising id is not sent again.
		helper.onStart(activity);
		settle();
		assertEquals(Arrays.asList("EVENT_ACTION_ACTIVITY_START {\"ACTIVITY_NAME\":\"android.app.Activity\"}"), queuedEvents());

		clearQueue();
		AdvertisingIdClient.setAdvertisingId("gaid-2", true);
		// An intent from the inbox is not counted as a notification click, but the changed
		// advertising id and limit flag are sent again.
		helper.onNewIntent(activity, new Intent().putExtra("from", "inbox").putExtra("NOTIFICATION_RECEIVED_MOE", "true"));
		settle();
		assertEquals(Arrays.asList("EVENT_ACTION_ACTIVITY_START {\"ACTIVITY_NAME\":\"android.app.Activity\"}",
				"EVENT_ACTION_USER_ATTRIBUTE {\"MOE_GAID\":\"gaid-2\"}",
				"EVENT_ACTION_USER_ATTRIBUTE {\"MOE_ISLAT\":\"1\"}"), queuedEvents());
	}

	@Test
	public void onStopTracksTheStopAndSendsTheQueuedEvents() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoEHelper helper = initialized(activity);
		helper.onStart(activity);
		helper.onStop(activity);
		// onStop schedules the send by alarm. Firing it delivers every event, including the
		// INSTALL from initialize, and empties the queue.
		fireAlarms();
		assertEquals(Arrays.asList("INSTALL", "EVENT_ACTION_ACTIVITY_START", "EVENT_ACTION_ACTIVITY_STOP",
				"EVENT_ACTION_USER_ATTRIBUTE", "EVENT_ACTION_USER_ATTRIBUTE"), server.eventActions());
		assertTrue(queuedEvents().isEmpty());
	}

	@Test
	public void onPauseDismissesTheInAppDialog() throws Exception {
		server.addCampaign(campaign("c1", "message_1_button", "Hello"), 1, null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoEHelper helper = initialized(activity);
		helper.onStart(activity);
		helper.onResume(activity);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		helper.onPause(activity);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sendReportSendsInBatchesOf100AndKeepsWhatTheServerDidNotTake() throws Exception {
		initialized(app);
		clearQueue();
		MoEHelper helper = MoEHelper.getInstance(app);
		for (int i = 0; i < 150; i++) {
			helper.trackEvent("VIEW", new JSONObject().put("item", i));
		}
		// Neither an error reply nor a stopped server removes anything, so all 150 events stay
		// queued.
		server.setFailing(true);
		app.sendBroadcast(new Intent(app, SendReport.class));
		settle();
		assertEquals(150, queuedCount());
		server.stop();
		app.sendBroadcast(new Intent(app, SendReport.class));
		settle();
		assertEquals(150, queuedCount());

		server.close();
		// A new server has no recorded requests, so indexes 0 and 1 are this send's batches: 150
		// events go as 100 then 50, and the last event keeps its attributes.
		server = new platformserver.PlatformServer().start();
		app.sendBroadcast(new Intent(app, SendReport.class));
		settle();
		assertEquals(Arrays.asList(100, 50), Arrays.asList(
				new JSONObject(server.requests("/v1/storeReports").get(0).body).getInt("viewsCount"),
				new JSONObject(server.requests("/v1/storeReports").get(1).body).getInt("viewsCount")));
		assertEquals("{\"item\":149}", server.events().get(149).getString("EVENT_ATTRS"));
		assertEquals(0, queuedCount());
	}

	@Test
	public void aSmartTriggerEventShowsItsFirstCampaign() throws Exception {
		server.addCampaign(campaign("cart-1", "message_1_button", "Free shipping"), 1, "Added To Cart");
		server.addCampaign(campaign("cart-2", "message_1_button", "Second"), 1, "Added To Cart");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoEHelper helper = initialized(activity);
		helper.onStart(activity);
		settle();

		// Smart triggers match the event name exactly, so the lower-case name adds no auto-trigger
		// request to the one initialize made.
		helper.trackEvent("added to cart", null);
		settle();
		assertEquals(1, server.requests("/v1/autotriggerinapps").size());

		helper.trackEvent("Added To Cart", new JSONObject().put("sku", "42"));
		settle();
		assertEquals("Added To Cart", server.requests("/v1/autotriggerinapps").get(1).params.get("event"));
		// Both campaigns for the trigger are stored, but only the first is shown.
		assertEquals(2, MOESqliteHelper.getHelper(app).getInappMsg().size());
		assertEquals("Free shipping", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.MOEmessageText)).getText().toString());
		assertTrue(queuedEvents().contains("Added To Cart {\"sku\":\"42\"}"));
	}

	@Test
	public void userAttributesAndLocationBecomeEvents() {
		initialized(app);
		clearQueue();
		MoEHelper helper = MoEHelper.getInstance(app);
		// The test expects string values URL-encoded (/ becomes %2F) and null strings sent as
		// empty. NaN floats and doubles are dropped, and a map with a NaN entry queues nothing at
		// all, which leaves nine events.
		helper.setUserAttribute("USER_ATTRIBUTE_USER_BDAY", "1/2/1990");
		helper.setUserAttribute("name", (String) null);
		helper.setUserAttribute("age", 30);
		helper.setUserAttribute("visits", 12345678901L);
		helper.setUserAttribute("member", true);
		helper.setUserAttribute("score", 2.5d);
		helper.setUserAttribute("ratio", Float.NaN);
		helper.setUserAttribute("ratio", 0.5f);
		HashMap<String, Object> many = new HashMap<String, Object>();
		many.put("city", "Pune");
		helper.setUserAttribute(many);
		many.put("bad", Double.NaN);
		helper.setUserAttribute(many);
		helper.setUserLocation(12.5, 77.25);

		List<String> expected = new ArrayList<String>();
		for (String attrs : new String[] { "{\"USER_ATTRIBUTE_USER_BDAY\":\"1%2F2%2F1990\"}", "{\"name\":\"\"}",
				"{\"age\":30}", "{\"visits\":12345678901}", "{\"member\":true}", "{\"score\":2.5}",
				"{\"ratio\":0.5}", "{\"city\":\"Pune\"}", "{\"USER_ATTRIBUTE_USER_LOCATION\":\"12.5,77.25\"}" }) {
			expected.add("EVENT_ACTION_USER_ATTRIBUTE " + attrs);
		}
		assertEquals(expected, queuedEvents());

		app.sendBroadcast(new Intent(app, SendReport.class));
		settle();
		assertEquals(9, server.events().size());
	}
}
