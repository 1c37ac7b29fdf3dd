/*
 * Checks how the push IntentService turns push intents into notifications, stored inbox messages,
 * events, acknowledgements and stored in-apps, and checks the static helpers of
 * PushGCMReceiverHook. push() builds a normal push with a title, an alert and an activity to open;
 * handle() runs the service on it and settles, and notifications() reads what was posted. The
 * notification settings (tone, single or multiple) are static and set before handle(), so they
 * apply to every later push in the same test.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.example.app.ExampleActivity;
import com.moe.pushlibrary.activities.MoEInboxActivity;
import com.moe.pushlibrary.utils.MOESqliteHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushGCMIntentServiceTest extends LibraryTestBase {

	/** An app service the pushes can be handed to. */
	public static class AppPushService extends IntentService {
		public AppPushService() {
			super("AppPushService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
		}
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Intent push(String campaignId) {
		// push_from is the extra isFromMoEngagePlatform looks at; an empty bundle without it gives
		// false.
		return new Intent(app, PushGCMIntentService.class).putExtra("push_from", "moengage")
				.putExtra("gcm_campaign_id", campaignId).putExtra("gcm_notificationType", "normal")
				.putExtra("gcm_activityName", ExampleActivity.class.getName())
				.putExtra("gcm_title", "Sale").putExtra("gcm_alert", "Half price today");
	}

	private void handle(Intent intent) {
		// The service is not destroyed after handling, unlike in runStartedServices.
		Robolectric.buildIntentService(PushGCMIntentService.class, intent).create().handleIntent();
		settle();
	}

	@Test
	public void anActivityPushIsShownStoredAndTracked() throws Exception {
		handle(push("c1").putExtra("gcm_action_title", "Shop now"));

		// In the default mode normal pushes are posted under id 17987, so each new one replaces
		// the last.
		Notification shown = notifications().getNotification(17987);
		assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The big text has a space after the alert, which the test expects.
		assertEquals("Half price today ", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Shop now", shown.actions[0].title.toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ExampleActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("true", opens.getStringExtra("NOTIFICATION_RECEIVED_MOE"));
		assertEquals("c1", opens.getStringExtra("gcm_campaign_id"));

		JSONObject stored = MOESqliteHelper.getHelper(app).getAllMsgs().get(0).getMsg_details();
		assertEquals("Half price today", stored.getString("gcm_alert"));
		assertEquals(1, MOESqliteHelper.getHelper(app).getUnreadMessagesCount());
		assertTrue(queuedEvents().contains("NOTIFICATION_RECEIVED_MOE {\"gcm_campaign_id\":\"c1\"}"));

		// The same campaign id a second time is not stored again and adds no notification.
		handle(push("c1"));
		assertEquals(1, notifications().size());
		assertEquals(1, MOESqliteHelper.getHelper(app).getAllMsgs().size());
	}

	@Test
	public void webImageSilentInAppAndTrackOnlyPushes() throws Exception {
		initialized(app);
		handle(push("web").putExtra("gcm_notificationType", "gcm_webNotification")
				.putExtra("gcm_webUrl", "https://shop.example/sale"));
		Intent opens = shadowOf(notifications().getNotification(17987).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals(Uri.parse("https://shop.example/sale"), opens.getData());

		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.addFile("/banner.png", png.toByteArray());
		handle(push("image").putExtra("gcm_image_url", server.url("/banner.png")));
		assertNotNull(notifications().getNotification(17987).extras.getParcelable(Notification.EXTRA_PICTURE));

		// A silent push posts nothing and sends a single receive acknowledgement.
		handle(push("silent").putExtra("gcm_notificationType", "gcm_silentNotification"));
		assertEquals(1, server.requests("/v1/receiveAck").size());

		// An in-app push carries all its fields as string extras, which the service parses into a
		// stored in-app with max times 2.
		handle(new Intent(app, PushGCMIntentService.class).putExtra("inapp", "true").putExtra("cid", "in-1")
				.putExtra("params", "{\"template_name\":\"message_1_button\"}").putExtra("msgttl", "99999999999999")
				.putExtra("msg_max_times", "2").putExtra("msg_delay_in_secs", "30"));
		assertEquals("in-1", MOESqliteHelper.getHelper(app).getInappMsg().get(0).getCid());
		assertEquals(2, MOESqliteHelper.getHelper(app).getInappMsg().get(0).getMax_times());

		Bundle selfHandled = push("self").getExtras();
		// Tracking a self-handled push stores it through a started service, which makes three
		// stored messages, while there is still only one notification.
		PushGCMReceiverHook.trackSelfHandledNotifications(app, selfHandled);
		runStartedServices();
		assertEquals(3, MOESqliteHelper.getHelper(app).getAllMsgs().size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void bypassedPushesGoToTheAppsService() throws Exception {
		// Once pushes are bypassed, the service forwards their extras to the named service and
		// posts nothing.
		MoEHelper.getInstance(app).ByPassPushesTo(AppPushService.class.getName());
		handle(push("c2"));
		Intent passed = shadowOf(app).getNextStartedService();
		assertEquals(AppPushService.class.getName(), passed.getComponent().getClassName());
		assertEquals("Half price today", passed.getStringExtra("gcm_alert"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void notificationIdsAndSounds() {
		// A tone set by resource id becomes an android.resource URI with the id as its path.
		Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + 42);
		MoEHelper.setNotificationTone(app, 42);
		handle(push("s1"));
		assertEquals(tone, notifications().getNotification(17987).sound);

		// The system-tone flag selects the default notification sound, a named tone is looked up
		// under raw/, and the sound-disabled flag leaves no sound.
		handle(push("s2").putExtra("gcm_notification_tone_system", "true"));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications().getNotification(17987).sound);

		handle(push("s3").putExtra("gcm_notification_tone", "chime"));
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/chime"),
				notifications().getNotification(17987).sound);

		handle(push("s4").putExtra("gcm_sound_disabled", "true"));
		assertNull(notifications().getNotification(17987).sound);
		assertEquals(1, notifications().size());

		// In MULTIPLE mode each push gets its own id, and m2 is expected under id 1. A push
		// flagged single goes back to 17987 and replaces s4, so three notifications exist.
		MoEHelper.setNotificationType(app, MoEHelper.NOTIFICATION_TYPE.MULTIPLE);
		handle(push("m1"));
		handle(push("m2"));
		handle(push("m3").putExtra("gcm_notification_single", "true"));
		assertEquals(3, notifications().size());
		assertEquals("m2", shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent()
				.getStringExtra("gcm_campaign_id"));
		assertEquals("m3", shadowOf(notifications().getNotification(17987).contentIntent).getSavedIntent()
				.getStringExtra("gcm_campaign_id"));
	}

	@Test
	public void hookHelpersCheckThePlatformAndTagTheAppsIntent() {
		Bundle pushExtras = push("c9").getExtras();
		assertTrue(PushGCMReceiverHook.isFromMoEngagePlatform(pushExtras));
		assertFalse(PushGCMReceiverHook.isFromMoEngagePlatform(new Bundle()));

		// Tagging adds the click extras to an intent for a component; an ACTION_VIEW intent with a
		// URI is left untagged.
		Intent tagged = PushGCMReceiverHook.setMoEngageTagsToIntent(new Intent(app, MoEInboxActivity.class), pushExtras);
		assertEquals("true", tagged.getStringExtra("NOTIFICATION_RECEIVED_MOE"));
		assertEquals("c9", tagged.getStringExtra("gcm_campaign_id"));

		Intent web = PushGCMReceiverHook.setMoEngageTagsToIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example")), pushExtras);
		assertFalse(web.hasExtra("NOTIFICATION_RECEIVED_MOE"));
	}
}
