/*
 * Registers the device with GCM when Play services are present and no registration ID is stored,
 * preferring the stored sender ID over the SENDER_ID extra. Registration runs in an AsyncTask,
 * which stores the new ID and then sends it to the server. On SERVICE_NOT_AVAILABLE it schedules
 * an alarm that rebroadcasts to this receiver after a delay that doubles with a saved counter.
 * That broadcast re-runs onReceive with all its checks.
 */
package com.moe.pushlibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.io.IOException;

public class PushGcmRegister extends BroadcastReceiver {

	/**
	 * Set on each onReceive call and only used within it.
	 */
	private Context mContext;
	private static final String TAG = "MoE:PushGcmRegister";
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;

	public void onReceive(Context context, Intent intent) {
		if (DEBUG)
			Log.d(TAG, "PushGCMRegister triggered");

		String senderId = intent.getStringExtra("SENDER_ID");

		mContext = context;
		if (MoEUtils.checkPlayServices(mContext)) {

			if (DEBUG)
				Log.d(TAG, "Has Play services");

			// The stored sender ID takes precedence over the extra
			String storedSenderId = MoEUtils.getSenderId(mContext);
			if (storedSenderId != null)
				senderId = storedSenderId;

			// Neither a stored nor a passed sender ID exists, so there is nothing to register
			// with.
			if (senderId == null) {
				if (DEBUG)
					Log.d(TAG, "No Sender ID passed as extra");

				return;
			}

			// Only register if there is no stored registration ID yet
			final String regid = MoEUtils.getRegistrationId(mContext);

			if (regid.equals("")) {
				if (DEBUG)
					Log.d(TAG,
							"Registering for GCM, we don't have any existing registration info");
				registerGCM(mContext, senderId);
			}
		}
	}

	static void registerGCM(final Context context, final String senderId) {

		// gcm.register blocks on the network, so it runs off the main thread, and onReceive
		// returns before registration finishes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				if (DEBUG)
					Log.d(TAG, "Registering with Google Cloud Messaging");
				String msg = "";
				try {

					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					String regid = gcm.register(senderId);
					msg = "Device registered, registration ID=" + regid;

					// Stored locally first, then sent to the server; a later onReceive finds a
					// non-empty ID and skips registering.
					MoEUtils.storeRegistrationId(context, regid);
					ServerCommunication.registerGCM(regid, context);

				} catch (IOException ex) {
					if (MoEHelper.APP_DEBUG)
					 Log.e(TAG, "registerGCM", ex);
					msg = "Error :" + ex.getMessage();

					// Only this failure schedules a retry; other IOExceptions end the attempt.
					if (ex.getMessage().equals("SERVICE_NOT_AVAILABLE")) {
						if (DEBUG)
							Log.d(TAG, "Exponential back off triggered");
						callAfterExponentialBackOff(context);
					}
				}
				if (DEBUG)
					Log.d(TAG, msg);
				return null;
			}
		}.execute();
	}

	private static void callAfterExponentialBackOff(Context context) {
		// Schedule another registration attempt
		int counter = MoEUtils.getCurrentExponentialCounter(context);

		final int MAX_ATTEMPTS = 5;
		// A counter of 0 waits 2 seconds, 1 waits 4, up to 5 waiting 64; above 5 nothing more is
		// scheduled.
		if (counter > MAX_ATTEMPTS) {
			// Give up
			return;
		}
		int next_delay = (int) Math.pow(2, counter + 1);

		Intent myIntent = new Intent(context, PushGcmRegister.class);
		myIntent.putExtra("SENDER_ID", MoEUtils.getSenderId(context));

		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// setting the alarm replaces any retry still pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Convert next_delay in seconds to milliseconds
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ next_delay * 1000, pendingIntent);

		// Saved only after the alarm is set, which doubles the delay for the next retry.
		MoEUtils.SaveCurrentExponentialCounter(context, counter + 1);
	}
}
