/*
 * Drives the example app end to end and prints what each stage produced instead of asserting. A
 * campaign is queued on the server and the activity is set up, then the latest dialog is read.
 * Next come the registration alarm, a push broadcast and the notifications it posted. Last, the
 * activity stops, pending alarms fire, and the events the server received are listed.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.moe.pushlibrary.LibraryTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the example app run on Robolectric against the platform server replacement, printing
 * what happened. Run it with: mvn test -Dtest=ExampleAppRun
 */
public class ExampleAppRun extends LibraryTestBase {

	@Test
	public void run() throws Exception {
		// The campaign is queued before the activity is built, so it is on the server the first
		// time the app talks to it.
		server.addCampaign(campaign("welcome", "message_1_button", "Welcome to the example app"),
				System.currentTimeMillis(), null);

		System.out.println("== The app starts: initialize, Register, onStart, onResume");
		// setup runs create, start, postCreate, resume and visible, which calls initialize,
		// Register, onStart and onResume in that order.
		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
		settle();
		System.out.println("uid issued by the server: " + server.issuedUids());
		// A null or dismissed dialog prints "none".
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("in-app shown: " + (dialog != null && dialog.isShowing() ? ((TextView) dialog
				.findViewById(R.id.MOEmessageText)).getText() : "none"));

		System.out.println("== The registration alarm fires");
		fireAlarms();
		System.out.println("push token the server got: " + server.registeredTokens());

		System.out.println("== A push arrives");
		// setPackage limits the broadcast to this app's own receivers.
		this.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(this.app.getPackageName()).putExtra("push_from", "moengage")
				.putExtra("gcm_campaign_id", "campaign-1").putExtra("gcm_notificationType", "normal")
				.putExtra("gcm_activityName", ExampleActivity.class.getName())
				.putExtra("gcm_title", "Hello").putExtra("gcm_alert", "Your order has shipped"));
		settle();
		runStartedServices();
		// Lists every notification posted so far, with title and text read from its extras.
		for (Notification shown : shadowOf((NotificationManager) this.app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification shown: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		System.out.println("== The app stops; the queued events are sent");
		// pause and stop run onPause and onStop first, then fireAlarms triggers whatever alarm is
		// pending, such as the one sendViews sets for SendReport.
		app.pause().stop();
		fireAlarms();
		for (JSONObject event : server.events()) {
			// optString gives "" when an event has no attributes, so the line still prints.
			System.out.println("event: " + event.getString("EVENT_ACTION") + " " + event.optString("EVENT_ATTRS"));
		}
	}
}
