package com.moe.pushlibrary.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.delight.pushlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoEInboxActivityTest {

	@Test
	public void withoutMessagesShowsTheEmptyBox() {
		MoEInboxActivity activity = Robolectric.buildActivity(MoEInboxActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.MOEInboxList).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyBox).getVisibility());
		assertEquals("Inbox", activity.getActionBar().getTitle());
	}
}
