/*
 * Shows the calls an app makes into MoEHelper, with ExampleAppRun building and driving this
 * activity through its life. onCreate has to come first: it fills the helper field and stores the
 * ids before Register. Every later callback then passes this activity to the helper.
 */
package com.example.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.moe.pushlibrary.MoEHelper;

/**
 * An app's activity, doing the app's part: one helper, initialized and registered for push in
 * onCreate, told of each step of the activity's life.
 */
public class ExampleActivity extends Activity {

	static final String SENDER_ID = "example-sender";
	static final String APP_ID = "example-app";

	private MoEHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = MoEHelper.getInstance(this);
		// Must come before Register and before any call to the server, because it saves the app id
		// that RestClient's versioned constructor checks for.
		helper.initialize(SENDER_ID, APP_ID);
		helper.Register(android.R.drawable.stat_notify_chat);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		helper.onNewIntent(this, intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		helper.onStop(this);
	}
}
