/*
 * Static entry points that route GCM broadcasts. Intents whose extras carry push_from equal to
 * "moengage" are redirected to PushGCMIntentService under a wakeful start. Intents with a
 * registration_id have their token stored and sent to the server on a background thread when it
 * changed. Two helpers let apps that build their own notifications reuse the payload: one queues a
 * tracking-only pass through the same service, and one copies the campaign keys into the app's
 * click intent. isFromMoEngagePlatform is the shared test that every path applies first.
 */
package com.moe.pushlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

/**
 * Static helpers for handling and tracking GCM intents sent from the MoEngage platform.
 */
public final class PushGCMReceiverHook {
	/**
	 * The logging tag
	 */
	private static final String TAG = "MoE:PushGCMReceiverHook";
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;

	/**
	 * This class should be not be instantiated
	 * 
	 */
	private PushGCMReceiverHook() {
	}

	/**
	 * This method should be called from BroadcastReceiver#onReceive from the calling app
	 * 
	 * @param context
	 *            of the calling activity
	 * @param intent
	 *            Broadcast Intent received as callback on the calling activity
	 */
	public static void onReceiveHook(Context context, Intent intent) {
		 // Both values are dereferenced below, so null input is logged and ignored.
		 if (context == null || intent == null) {
			 Log.d(TAG, "Either context or intent is null");
			 return;
		 }
		
		if (DEBUG) {
			Log.d(TAG, "Start processing GCM intent");
			MoEHelperUtils.dumpIntentExtras(intent.getExtras(), TAG);
		}
		if (isFromMoEngagePlatform(intent)) {
			// The received intent itself is retargeted with setComponent to PushGCMIntentService
			// in the app's own package, so the service gets the original extras.
			// startWakefulService holds a wake lock while the service starts.
			ComponentName comp = new ComponentName(context.getPackageName(), PushGCMIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
		} else if (intent.hasExtra("registration_id")) {
			// When the app supplies the GCM token itself, registration broadcasts are ignored
			// entirely.
			if (MoEUtils.isSkipGCMRegistration(context)) 
			{
				if (DEBUG)
					Log.d(TAG, "MoEngage SDK depends on APP to set GCM Token skipping GCM registration intent");
				return;
			}
			String newRegId = intent.getStringExtra("registration_id");
			final String oldId = MoEUtils.getRegistrationId(context);
			// Storing and uploading happen only when the token changed. For example, a stored "A"
			// with an incoming "A" does nothing, while a stored null, on first registration, is
			// always stored and sent.
			if (oldId == null || !oldId.equals(newRegId)) {
				MoEUtils.storeRegistrationId(context, newRegId);
				if (DEBUG)
					Log.d(TAG, "Updating the new GCM Token");
				updateGCMToken(context, newRegId);
			}
		} else {
			Log.e(TAG, "GCM Intent not received from MoEngage Dashboard.. so ignoring");
		}

		if (DEBUG)
			Log.d(TAG, "MoEngage GCM intent processed");

	}

	/**
	 * The receiver hook may run on the main thread, so the network call to registerGCM is moved to
	 * an AsyncTask; its result is not checked.
	 */
	private static void updateGCMToken(final Context context, final String regId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ServerCommunication.registerGCM(regId, context);
				return null;
			}
		}.execute();
	}

	/**
	 * Tracks the Notification for the payload specified in target intent. It
	 * calls the MoEngage tracking for this
	 * 
	 * @param context
	 *            - Context
	 * @param intent
	 *            - The intent with the gcm payload
	 */
	public static void trackSelfHandledNotifications(Context context, Intent intent) {
		trackSelfHandledNotifications(context, intent.getExtras());
	}

	/**
	 * Payloads without the MoEngage marker are ignored, so no service is started.
	 */
	public static void trackSelfHandledNotifications(Context context, Bundle extras) {
		if (isFromMoEngagePlatform(extras)) {
			// The just_track flag is written into the caller's own Bundle, which is then copied
			// into a new explicit intent for PushGCMIntentService. The application context is used
			// for both the intent and the wakeful start.
			extras.putBoolean("just_track", true);
			Intent intent = new Intent(context.getApplicationContext(), PushGCMIntentService.class);
			intent.putExtras(extras);
			WakefulBroadcastReceiver.startWakefulService(context.getApplicationContext(), intent);
		}
	}

	/**
	 * Method to verify if a notification is sent by Target Platform
	 * 
	 * @param intent
	 *            - The intent that was received
	 * @return true if sent from target platform else false
	 */
	public static boolean isFromMoEngagePlatform(Intent intent) {
		return isFromMoEngagePlatform(intent.getExtras());
	}

	/**
	 * A missing Bundle counts as not from the platform, so every caller treats null extras as a
	 * foreign message.
	 */
	public static boolean isFromMoEngagePlatform(Bundle extras) {
		if (extras == null) {
			Log.e(TAG, "No Intent extra available");
			return false;
		}
		// Checking if the message was sent from target platform or not
		if (extras.containsKey("push_from") && extras.getString("push_from").equals("moengage"))
			return true;
		return false;
	}

	/**
	 * Pass the extras that were received in PushGCMIntentService#onHandleIntent in the following manner OR use this method
	 * 
	 * final Intent finalIntent = new
	 * Intent(getApplicationContext(),TestActivity.class); Intent i =
	 * PushGCMReceiverHook.setMoEngageTagsToIntent(finalIntent, extra);
	 * 
	 * PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
	 * yourNotification.setContentIntent(contentIntent); notificationManager.notify(17987, notification.build());
	 * 
	 * Apps that want to track open/dismiss events for their custom notification need to use
	 * PushGCMReceiverHook.setMoEngageTagsToIntent(yourNotificationIntent, extra); where yourNotificationIntent is the
	 * Intent that will be used by the App to call the Activity when user clicks on the notification.
	 * 
	 * @param destinationIntent
	 *            - The Intent that will be used by the caller App to initiate the activity when user clicks on notification
	 * @param gcmIntentExtras
	 *            - the extras that you received in PushGCMIntentService#onHandleIntent method
	 * @return the destinationIntent that was passed as the argument or the one modified based on the gcmIntentExtras
	 */
	public static Intent setMoEngageTagsToIntent(Intent destinationIntent, Bundle gcmIntentExtras) {
		if (!isFromMoEngagePlatform(gcmIntentExtras)) {
			Log.e(TAG, "The notification was not sent from MoEngage Platform");
			return destinationIntent;
		}

		if (gcmIntentExtras == null) {
			Log.e(TAG, "GCM Intent extra payload was not passed, silently rejecting it");
			return destinationIntent;
		}

		// If the intent to be used is a Web Intent, then we cannot track the
		// opens.. Because we do not know where it is open the page..
		String action = destinationIntent.getAction();
		// VIEW intents are returned without tracking extras, because the opened page cannot report
		// the open back.
		if (action != null && action.equals("android.intent.action.VIEW")) {
			Log.e(TAG, "We cannot track if the notification opens a URL in browser");
			return destinationIntent;
		}

		// Now finally we need to bring back the GCM Payload within the final
		// intent to be used.
		Bundle finalIntentBundle = destinationIntent.getExtras();
		// An intent with no extras gets a fresh Bundle. Existing extras are kept, and putExtras
		// merges the keys below over them, replacing any that share a name.
		if (finalIntentBundle == null) {
			finalIntentBundle = new Bundle();
		}
		// The timestamp records when the intent was tagged, in milliseconds since the epoch, not
		// when GCM delivered the message.
		finalIntentBundle.putLong("MOE_MSG_RECEIVED_TIME", System.currentTimeMillis());
		finalIntentBundle.putString("NOTIFICATION_RECEIVED_MOE", "true");
		// Keys absent from the GCM payload are copied as null values rather than skipped.
		finalIntentBundle.putString("gcm_campaign_id", gcmIntentExtras.getString("gcm_campaign_id"));
		// push_from is set again so the click intent itself passes isFromMoEngagePlatform.
		finalIntentBundle.putString("push_from", "moengage");
		finalIntentBundle.putString("gcm_activityName", gcmIntentExtras.getString("gcm_activityName"));
		finalIntentBundle.putString("gcm_geo_id", gcmIntentExtras.getString("gcm_geo_id"));
		finalIntentBundle.putString("gcm_uniqueId", gcmIntentExtras.getString("gcm_uniqueId"));

		destinationIntent.putExtras(finalIntentBundle);
		return destinationIntent;
	}
}
