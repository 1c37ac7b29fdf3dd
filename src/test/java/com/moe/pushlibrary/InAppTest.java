/*
 * Checks when stored or fetched in-app campaigns turn into dialogs as an activity resumes, and
 * what their widgets and buttons do. message() turns the campaign JSON from campaign() into a
 * MoEInappMessage, and store() writes it to the library's store; campaigns can also be served by
 * the platform server for fetching. resume() runs one start, resume, pause and stop cycle and
 * returns the message text shown. Within a test the store keeps shown counts, show times and
 * clicked flags from earlier calls, so each resume depends on the steps before it and their order
 * matters.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.example.app.ExampleActivity;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEConstants;
import com.moe.pushlibrary.utils.MoEUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class InAppTest extends LibraryTestBase {

	/**
	 * Reads only the five fields the show rules use: cid, params, ttl, max times and delay. If any
	 * of them is missing, getString, getLong or getInt throws a JSONException.
	 */
	private MoEInappMessage message(JSONObject campaign) throws Exception {
		MoEInappMessage message = new MoEInappMessage();
		message.setCid(campaign.getString("cid"));
		message.setParams(campaign.getJSONObject("params"));
		message.setTtl(campaign.getLong("msgttl"));
		message.setMax_times(campaign.getInt("msg_max_times"));
		message.setDelay_in_secs(campaign.getInt("msg_delay_in_secs"));
		return message;
	}

	private void store(JSONObject campaign) throws Exception {
		// Goes through the singleton helper that startLibraryState resets before each test, so
		// stored campaigns do not carry over between tests.
		MOESqliteHelper.getHelper(app).addInAppMsg(message(campaign));
	}

	/** An app's start and resume, on a new helper; @return the in-app message shown, else null */
	private String resume(Activity on) {
		// Keeps the dialog that existed before the cycle, so a dialog left over from an earlier
		// call is not taken for a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		MoEHelper helper = MoEHelper.getInstance(on);
		helper.onStart(on);
		helper.onResume(on);
		settle();
		Dialog shown = ShadowDialog.getLatestDialog();
		// Returns null when no new dialog appeared, when it was already dismissed, or when it is
		// an AlertDialog, the kind the notification coupon path uses. Only in-app dialogs are read
		// through their MOEmessageText view.
		String text = shown == before || !shown.isShowing() || shown instanceof AlertDialog ? null
				: ((TextView) shown.findViewById(R.id.MOEmessageText)).getText().toString();
		// Pausing dismisses the in-app dialog (LifecycleTest checks this), and stopping leaves the
		// activity ready for the next resume() cycle.
		helper.onPause(on);
		helper.onStop(on);
		return text;
	}

	private Activity started(Intent intent) {
		Activity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		settle();
		// Marking the in-app list as just updated keeps the next resume from fetching from the
		// server, so only campaigns put in the store are shown.
		MoEUtils.setLastInappUpdateTime(System.currentTimeMillis(), app);
		return activity;
	}

	@Test
	public void afterANotificationClickTheCouponOrOkDialogShowsOnce() {
		// These extras make the activity look as if a notification asking for a dialog with a
		// coupon was clicked. The test expects the alert text and the coupon separated by a blank
		// line.
		Activity coupon = started(new Intent().putExtra("NOTIFICATION_RECEIVED_MOE", "true")
				.putExtra("gcm_show_dialog", "true").putExtra("gcm_alert", "10% off")
				.putExtra("gcm_coupon_code", "SAVE10"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("10% off\n\nSAVE10", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("SAVE10", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		// A later resume must not reopen the dialog: the latest alert dialog stays the same
		// object, because onStart removes the notification extras after using them.
		resume(coupon);
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// Without a coupon code the dialog shows only the alert text.
		started(new Intent().putExtra("NOTIFICATION_RECEIVED_MOE", "true").putExtra("gcm_show_dialog", "true")
				.putExtra("gcm_alert", "Welcome back"));
		assertEquals("Welcome back", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void inAppsAreFetchedWhenOlderThan15MinutesElseCheckedFromTheStore() throws Exception {
		// The server answers the in-app fetch with this campaign. Because nothing has been fetched
		// yet, the first resume sends last_updated as 0.
		server.addCampaign(campaign("fetched", "message_1_button", "fetched"), 1, null);
		initialized(app);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("fetched", resume(screen));
		assertEquals("0", server.requests("/v1/inAppCampaigns").get(0).params.get("last_updated"));
		assertTrue(MoEUtils.getLastInAppupdate(app) > 0);

		// With the delay between in-apps at zero, the stored campaign can show right away. The
		// first resume set a recent fetch time, so no second request is made and the store is read
		// instead.
		MoEHelper.setInAppDelayDurationInMins(app, 0);
		store(campaign("stored", "message_1_button", "stored"));
		assertEquals("stored", resume(screen));
		assertEquals(1, server.requests("/v1/inAppCampaigns").size());
	}

	@Test
	public void theDialogShowsItsWidgetsAndTheActionButtonOpensItsTarget() throws Exception {
		JSONObject campaign = campaign("rich", "header_message_1_button", "rich");
		JSONObject params = campaign.getJSONObject("params").put("gcm_coupon_code", "SAVE20");
		JSONArray widgets = params.getJSONArray("widgets");
		// Colors are hex strings; the test expects #FF0000 to become Color.RED, #0000FF Color.BLUE
		// and #00FF00 Color.GREEN.
		widgets.put(new JSONObject().put("type", "text").put("name", "MOEheaderText").put("text", "Big sale")
				.put("color", "#FF0000"));
		// deep_linking names the activity class to open, and each kvpairs entry becomes an extra
		// on the intent that opens it, here item=42.
		widgets.put(new JSONObject().put("type", "button").put("name", "MOEactionButton").put("text", "Buy")
				.put("color", "#FFFFFF").put("bgcolor", "#0000FF").put("deep_linking", new JSONObject()
						.put("screenName", ExampleActivity.class.getName())
						.put("kvpairs", new JSONObject().put("item", "42"))));
		widgets.put(new JSONObject().put("type", "dialog").put("name", "MOEviewHolder").put("bgcolor", "#00FF00"));
		Activity screen = started(new Intent());
		store(campaign);
		// The first show happens inside resume(). The cycle below shows the campaign again, so its
		// shown count becomes 2.
		assertEquals("rich", resume(screen));

		MoEHelper helper = MoEHelper.getInstance(screen);
		helper.onStart(screen);
		// The delay is cleared between onStart and onResume, so the second show is allowed even
		// though the first show time is recent.
		MoEHelper.setInAppDelayDurationInMins(app, 0);
		helper.onResume(screen);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView header = (TextView) dialog.findViewById(R.id.MOEheaderText);
		assertEquals("Big sale", header.getText().toString());
		assertEquals(Color.RED, header.getCurrentTextColor());
		Button action = (Button) dialog.findViewById(R.id.MOEactionButton);
		assertEquals("Buy", action.getText().toString());
		assertEquals(Color.BLUE, ((ColorDrawable) action.getBackground()).getColor());
		assertEquals(Color.GREEN, ((ColorDrawable) dialog.findViewById(R.id.MOEviewHolder).getBackground()).getColor());
		assertEquals(2, MOESqliteHelper.getHelper(app).getInappMsg().get(0).getShown_count());
		assertTrue(MoEUtils.getInAppShownLastTime(app, "rich") > 0);
		assertTrue(queuedEvents().contains("IN_APP_SHOWN {\"gcm_campaign_id\":\"rich\"}"));

		// Clicking the action button dismisses the dialog, queues a click event, drops the
		// campaign from the stored list, copies the coupon and starts the target activity with the
		// kvpairs as extras.
		action.performClick();
		assertFalse(dialog.isShowing());
		assertTrue(queuedEvents().contains("IN_APP_CLICKED {\"gcm_campaign_id\":\"rich\"}"));
		// Clicked campaigns are no longer returned, so getInappMsg gives null once none remain.
		assertNull(MOESqliteHelper.getHelper(app).getInappMsg());
		assertEquals("SAVE20", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("42", opened.getStringExtra("item"));
	}

	@Test
	public void closeWebUrlNoTargetImageAndUnknownTemplates() throws Exception {
		Activity screen = started(new Intent());
		MoEHelper.setInAppDelayDurationInMins(app, 0);
		JSONObject web = campaign("web", "message_1_button", "web");
		web.getJSONObject("params").getJSONArray("widgets").put(new JSONObject().put("type", "button")
				.put("name", "MOEactionButton").put("deep_linking", new JSONObject().put("web_url", "https://shop.example")));
		store(web);
		MoEHelper helper = MoEHelper.getInstance(screen);
		helper.onStart(screen);
		helper.onResume(screen);
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.MOEactionButton).performClick();
		assertEquals(Uri.parse("https://shop.example"), shadowOf(screen).getNextStartedActivity().getData());
		helper.onStop(screen);

		JSONObject noTarget = campaign("none", "message_1_button", "none");
		// An empty deep_linking object has no target. The click only dismisses the dialog; the
		// campaign stays stored and no click event is queued.
		noTarget.getJSONObject("params").getJSONArray("widgets").put(new JSONObject().put("type", "button")
				.put("name", "MOEactionButton").put("deep_linking", new JSONObject()));
		store(noTarget);
		helper = MoEHelper.getInstance(screen);
		helper.onStart(screen);
		helper.onResume(screen);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.MOEactionButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("none", MOESqliteHelper.getHelper(app).getInappMsg().get(0).getCid());
		assertFalse(queuedEvents().contains("IN_APP_CLICKED {\"gcm_campaign_id\":\"none\"}"));
		helper.onStop(screen);

		// Marking "none" as clicked removes it from the list, so the image campaign is the one
		// shown next.
		MOESqliteHelper.getHelper(app).setInappClicked("none");
		// A 40x20 PNG is served by the platform server, and its width is checked once the image
		// has loaded.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.addFile("/offer.png", png.toByteArray());
		JSONObject picture = campaign("picture", "image_message_1_button", "picture");
		picture.getJSONObject("params").getJSONArray("widgets").put(new JSONObject().put("type", "image")
				.put("name", "MOEimage").put("imageUrl", server.url("/offer.png")));
		store(picture);
		helper = MoEHelper.getInstance(screen);
		helper.onStart(screen);
		helper.onResume(screen);
		// Idling only the main looper shows the dialog before the queued download runs, so the
		// default drawable is visible. settle() then runs the download, and the 40-pixel-wide
		// bitmap replaces it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		ImageView imageView = (ImageView) dialog.findViewById(R.id.MOEimage);
		assertEquals(R.drawable.moe_image_default, shadowOf(imageView.getDrawable()).getCreatedFromResId());
		settle();
		assertEquals(40, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());

		// The close button dismisses the dialog and queues a close-clicked event for the campaign.
		dialog.findViewById(R.id.moeCloseButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(queuedEvents().contains("IN_APP_CLOSE_CLICKED {\"gcm_campaign_id\":\"picture\"}"));
		helper.onStop(screen);

		MOESqliteHelper.getHelper(app).setInappClicked("picture");
		// A template the library does not know is not shown, so resume() returns null.
		store(campaign("unknown", "banner", "unknown"));
		assertNull(resume(screen));
	}

	@Test
	public void theShowRules() throws Exception {
		Activity screen = started(new Intent());
		store(campaign("x", "message_1_button", "x"));
		// A push click from just now blocks in-apps. After the click time is reset to zero, x
		// shows once, and the resume right after it is held back by the default delay between
		// in-apps.
		MoEUtils.setLastPushClickedAtTime(System.currentTimeMillis(), app);
		assertNull(resume(screen));
		MoEUtils.setLastPushClickedAtTime(0, app);
		assertEquals("x", resume(screen));
		assertNull(resume(screen));

		MoEHelper.setInAppDelayDurationInMins(app, 0);
		// The test expects the library to have replaced this -1 with 0 by the time x has been
		// shown.
		MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = -1;
		assertEquals("x", resume(screen));
		assertEquals(0, MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS);

		// x has now been shown twice, so storing it with a maximum of 2 leaves it unable to show.
		JSONObject twice = campaign("x", "message_1_button", "x").put("msg_max_times", 2);
		store(twice);
		assertNull(resume(screen));

		// y requires 60 seconds between shows and is marked as shown now, so it is held back.
		store(campaign("y", "message_1_button", "y").put("msg_delay_in_secs", 60));
		MoEUtils.setInAppShownAtTime(System.currentTimeMillis(), app, "y");
		assertNull(resume(screen));

		// msgttl is an absolute time in milliseconds (campaign() sets now plus one day), so one
		// millisecond in the past means z has expired.
		MOESqliteHelper.getHelper(app).addInAppMsg(message(campaign("z", "message_1_button", "z")
				.put("msgttl", System.currentTimeMillis() - 1)));
		assertNull(resume(screen));

		JSONObject elsewhere = campaign("w", "message_1_button", "w");
		// showOnlyIn in the action button's deep_linking limits the campaign to the named
		// activity. This screen is an ExampleActivity, so other.Screen is refused and
		// ExampleActivity's own name is accepted.
		elsewhere.getJSONObject("params").getJSONArray("widgets").put(new JSONObject().put("type", "button")
				.put("name", "MOEactionButton").put("deep_linking", new JSONObject().put("showOnlyIn", "other.Screen")));
		store(elsewhere);
		assertNull(resume(screen));
		// Index 1 is the button added above; index 0 is campaign()'s message text widget.
		elsewhere.getJSONObject("params").getJSONArray("widgets").getJSONObject(1).getJSONObject("deep_linking")
				.put("showOnlyIn", ExampleActivity.class.getName());
		store(elsewhere);
		assertEquals("w", resume(screen));

		// Once clicked, a campaign is not shown again.
		MOESqliteHelper.getHelper(app).setInappClicked("w");
		assertNull(resume(screen));
	}
}
