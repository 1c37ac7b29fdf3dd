package com.moe.pushlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moe.pushlibrary.utils.MoEUtils;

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
}
