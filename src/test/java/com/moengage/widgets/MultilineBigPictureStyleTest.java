/*
 * Checks that the standard view of MultilineBigPictureStyle lets the notification text span
 * exactly four lines. The style is first attached to a Notification.Builder. getStandardView is
 * then given the platform's base template layout, looked up by name. The resulting RemoteViews are
 * applied into a throwaway FrameLayout, and the platform's text field is read from the result.
 */
package com.moengage.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Notification;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultilineBigPictureStyleTest {

	@Test
	public void theStandardViewWrapsTheTextOverFourLines() {
		Application app = RuntimeEnvironment.getApplication();
		MultilineBigPictureStyle style = new MultilineBigPictureStyle();
		// setStyle links the style to this builder, whose title and text feed the standard view;
		// the builder itself is not kept.
		new Notification.Builder(app).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("Sale").setContentText("A long text that goes on over more than one line")
				.setStyle(style);
		// The layout is internal to the platform, so it is found by name; getIdentifier returns 0
		// when no such resource exists.
		int layout = Resources.getSystem().getIdentifier("notification_template_material_base", "layout", "android");

		TextView text = (TextView) style.getStandardView(layout).apply(app, new FrameLayout(app))
				.findViewById(Resources.getSystem().getIdentifier("text", "id", "android"));
		assertFalse(text.isSingleLine());
		assertEquals(4, text.getMaxLines());
		assertEquals(4, text.getMinLines());
	}
}
