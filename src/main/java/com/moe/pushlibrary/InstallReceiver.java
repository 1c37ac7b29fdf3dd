package com.moe.pushlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

/**
 * Expects the broadcast to carry extras. The referrer is passed on as given, possibly null.
 */
public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the extras
		Bundle extras = intent.getExtras();

		// Get the individual parameters
		String strReferrer = extras.getString("referrer");

		// Save the referral params
		MoEUtils.saveInstallReferrer(strReferrer, context);
	}

	/**
	 * Registers the install with the platform off the UI thread: install campaigns are stored and
	 * shown, smart triggers saved and INSTALL tracked.
	 */
	static void registerInstall(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ServerCommunication.logInstallEvent(context);
				return null;
			}
		}.execute();
	}
}
