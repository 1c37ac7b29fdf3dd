/*
 * On each broadcast it schedules a wake-up alarm one second ahead that broadcasts to
 * PushGcmRegister with the stored sender id, then resets the saved exponential counter to zero.
 */
package com.moe.pushlibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.moe.pushlibrary.utils.MoEUtils;

public class PushUpdateReceiver extends BroadcastReceiver {

	public PushUpdateReceiver() {}

	/**
	 * Once app is updated, send registration again
	 */
	@Override
	public void onReceive(Context con, Intent intent) {
		Intent myIntent = new Intent(con, PushGcmRegister.class);
		myIntent.putExtra("SENDER_ID", MoEUtils.getSenderId(con));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated broadcasts
		// refresh its extras and replace the pending alarm rather than stacking alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) con
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 1000, pendingIntent);
		MoEUtils.SaveCurrentExponentialCounter(con, 0);
	}
}
