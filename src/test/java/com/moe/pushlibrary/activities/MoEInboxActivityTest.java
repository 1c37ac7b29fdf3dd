/*
 * Exercises MoEInboxActivity against messages written directly into MOESqliteHelper. It covers the
 * empty state, newest-first ordering, the date label, bold text for unread messages, and what a
 * click opens, copies or records. store() builds each message Bundle from the gcm_ keys the inbox
 * reads, plus free key-value extras. After the clicks, the tracked events from getAllViews are
 * read back to check which campaign id each click logged.
 */
package com.moe.pushlibrary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.example.app.ExampleActivity;
import com.moe.pushlibrary.LibraryTestBase;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MoEInboxActivityTest extends LibraryTestBase {

	@Test
	public void withoutMessagesShowsTheEmptyBox() {
		MoEInboxActivity activity = Robolectric.buildActivity(MoEInboxActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.MOEInboxList).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyBox).getVisibility());
		assertEquals("Inbox", activity.getActionBar().getTitle());
	}

	/**
	 * Saves one message dated on the given day of the month and returns its time.
	 * GregorianCalendar counts months from zero, so index 2 is March, and day 9 shows as Mar 09.
	 * The campaign id is "c" plus the day, so day 9 gives c9. Extras go in as key, value pairs; an
	 * odd count makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private long store(int day, String alert, String... extras) {
		Bundle message = new Bundle();
		long time = new GregorianCalendar(2026, 2, day).getTimeInMillis();
		message.putLong("MOE_MSG_RECEIVED_TIME", time);
		message.putString("gcm_alert", alert);
		message.putString("gcm_campaign_id", "c" + day);
		for (int i = 0; i < extras.length; i += 2) {
			message.putString(extras[i], extras[i + 1]);
		}
		MOESqliteHelper.getHelper(app).addMSG(message);
		return time;
	}

	private TextView row(ListView list, int position, int id) {
		// Passing null as the convert view makes the adapter build a fresh row for that position,
		// so no recycled row is involved.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void listsMessagesNewestFirstAndOpensAClickedOne() {
		// The days are stored as 5, 9, 7, so newest-first order puts New arrivals in row 0, Broken
		// in row 1 and Web sale in row 2.
		store(5, "Web sale", "gcm_notificationType", "gcm_webNotification", "gcm_webUrl",
				"https://shop.example/sale", "gcm_coupon_code", "SAVE10");
		store(9, "New arrivals", "gcm_notificationType", "normal", "gcm_activityName",
				ExampleActivity.class.getName(), "item", "42");
		store(7, "Broken");
		assertEquals(3, MoEHelper.getInstance(app).getUnreadMessagesCount());

		ActivityController<MoEInboxActivity> controller = Robolectric.buildActivity(MoEInboxActivity.class).setup();
		MoEInboxActivity inbox = controller.get();
		ListView list = inbox.findViewById(R.id.MOEInboxList);
		assertEquals("New arrivals", row(list, 0, R.id.moe_message).getText().toString());
		assertEquals("Mar 09", row(list, 0, R.id.moe_date).getText().toString());
		assertEquals("Web sale", row(list, 2, R.id.moe_message).getText().toString());
		// All three messages are unread, so row 0 is drawn bold.
		assertEquals(Typeface.DEFAULT_BOLD, row(list, 0, R.id.moe_message).getTypeface());

		// A normal notification opens the named activity with the message's extras, plus from set
		// to inbox.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("inbox", opened.getStringExtra("from"));
		assertEquals("42", opened.getStringExtra("item"));
		// Pausing and resuming rebuilds the list; the clicked message is now read and drawn in the
		// default typeface.
		controller.pause().resume();
		list = inbox.findViewById(R.id.MOEInboxList);
		assertEquals(Typeface.DEFAULT, row(list, 0, R.id.moe_message).getTypeface());

		// The web notification in row 2 opens its URL with ACTION_VIEW and puts its coupon code on
		// the clipboard.
		shadowOf(list).performItemClick(2);
		opened = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://shop.example/sale"), opened.getData());
		assertEquals("SAVE10", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());

		// Broken has no type and no activity, so clicking it starts nothing, yet it still counts
		// as read, which brings the unread count to 0.
		shadowOf(list).performItemClick(1);
		assertEquals(null, shadowOf(inbox).getNextStartedActivity());
		assertEquals(0, MoEHelper.getInstance(app).getUnreadMessagesCount());
		StringBuilder clicks = new StringBuilder();
		for (MoEevent event : MOESqliteHelper.getHelper(app).getAllViews()) {
			if (event.getAction().equals("EVENT_ACTION_INBOX_LIST_ITEM_CLICK")) {
				clicks.append(event.getAttrs());
			}
		}
		// The click events follow click order, rows 0, 2 and then 1, which gives c9, c5, c7.
		assertEquals("{\"gcm_campaign_id\":\"c9\"}{\"gcm_campaign_id\":\"c5\"}{\"gcm_campaign_id\":\"c7\"}",
				clicks.toString());
		inbox.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(inbox.isFinishing());
	}
}
