/*
 * Handles GCM intents on an IntentService worker thread. Payloads flagged just_track are only
 * stored and tracked. In-app payloads are saved as MoEInappMessage rows. Campaign payloads are
 * deduplicated, tracked, and then either forwarded to an app-named service or posted as a
 * notification. The database helper field is set at the start of each onHandleIntent call, before
 * saveInappMessage or trackNotification read it. sendNotification adds the received time and a
 * received flag to the bundle before tracking, so the stored copy, the forwarded extras and the
 * launch intent all carry them.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moe.imageLib.ImageCache;
import com.moe.imageLib.ImageFetcher;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

import org.json.JSONException;
import org.json.JSONObject;

public class PushGCMIntentService extends IntentService {

	private static final String TAG = "MoE:PushGCMIntentService";
	/**
	 * Read per instance from MoEHelper.APP_DEBUG; it only gates debug logging.
	 */
	private boolean DEBUG = MoEHelper.APP_DEBUG;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;
	private MOESqliteHelper dbHelper;

	public PushGCMIntentService() {
		super("PushGCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent == null) {
				// No intent available, this is not possible, but adding for
				// safety
				return;
			}

			Bundle extras = intent.getExtras();
			if (extras == null || extras.isEmpty()) {
				// Empty bundle received, rejecting it
				Log.d(TAG, "Empty bundle NO need to process");
				return;
			}
			dbHelper = MOESqliteHelper.getHelper(this);
			// This branch skips the GCM message-type check; the payload is stored and tracked, and
			// no notification is built here.
			if (intent.hasExtra("just_track")) {
				if (DEBUG)
					Log.d(TAG, "Notification is just being tracked, it is being handled by someone else");
				trackNotification(extras);
			} else {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

				String messageType = gcm.getMessageType(intent);
				// Send errors and server deletions are only logged; only MESSAGE_TYPE_MESSAGE
				// payloads reach the storage or notification code.
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					if (DEBUG)
						Log.d(TAG, "Error in sending message");
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					if (DEBUG)
						Log.d(TAG, "Server deleted some pending collapsible messages");

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					// Post notification of received message.
					if (extras.containsKey("inapp")) {
						// The inapp key wins over a campaign ID, so a payload carrying both is
						// saved as an in-app message and never shown as a notification.
						saveInappMessage(extras);
					} else {
						if (extras.containsKey("gcm_campaign_id"))
							sendNotification(extras);
						else
							Log.i(TAG, "No Campaign ID or not inapp messaging");
					}
				}
			}
		} finally {
			// Release the power lock, so phone can get back to sleep.
			if (DEBUG)
				Log.d(TAG, "Completed processing GCM Intent");
			// Runs on every path, including the early returns above, so the wakeful hold attached
			// to this intent is released however handling ends.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * This method handles the GCM Messages related to InApp Messaging
	 * 
	 * @param extras
	 *            - The GCM payload that was received
	 */
	private void saveInappMessage(Bundle extras) {
		if (DEBUG)
			Log.d(TAG, "InApp Messaging request received");
		try {
			MoEInappMessage msg = new MoEInappMessage();

			// set params
			if (extras.containsKey("cid")) {
				// params is only read when cid is present; a malformed params string is logged and
				// the cid is still set.
				try {
					msg.setParams(new JSONObject(extras.getString("params")));
				} catch (JSONException e) {
					Log.i(TAG, "json exception" + e.toString());
				}
				msg.setCid(extras.getString("cid"));
			}

			if (extras.containsKey("msgttl")) {
				// The numeric fields arrive as strings; a non-numeric value throws
				// NumberFormatException, which the outer catch logs, and the message is then not
				// saved.
				msg.setTtl(Long.valueOf(extras.getString("msgttl")));
			}

			if (extras.containsKey("msg_max_times")) {
				msg.setMax_times(Integer.valueOf(extras.getString("msg_max_times")));
			}

			if (extras.containsKey("msg_delay_in_secs")) {
				msg.setDelay_in_secs(Integer.valueOf(extras.getString("msg_delay_in_secs")));
			}
			if (msg != null)
				dbHelper.addInAppMsg(msg);
		} catch (Exception e) {
			Log.e(TAG, "Exception in push", e);
		}

	}

	/**
	 * Auto tracks the notification that was received, by storing it in the log
	 * table and making a MoEngage Track Call for Notification Received
	 * 
	 * @param gcmPayload
	 *            - The payload that was received from Notification
	 */
	private void trackNotification(Bundle gcmPayload) {
		// Stores the whole payload, including any fields sendNotification added, before the
		// tracking event is built.
		dbHelper.addMSG(gcmPayload);
		String gcm_campaign_id = gcmPayload.getString("gcm_campaign_id");
		String geoId = null;
		String geoUniqueId = null;
		// The unique ID is only read when a geo ID is present; either one is left out of the event
		// when null.
		if (gcmPayload.containsKey("gcm_geo_id")) {
			geoId = gcmPayload.getString("gcm_geo_id");
			geoUniqueId = gcmPayload.getString("gcm_uniqueId");
		}
		JSONObject trackObject = new JSONObject();
		try {
			trackObject.put("gcm_campaign_id", gcm_campaign_id);
			if (geoId != null) {
				trackObject.put("gcm_geo_id", geoId);
			}
			if (geoUniqueId != null) {
				trackObject.put("gcm_uniqueId", geoUniqueId);
			}
		} catch (JSONException e) {
			// Never Occurs
		}
		MoEHelper.getInstance(this).trackEvent("NOTIFICATION_RECEIVED_MOE", trackObject);
		MoEUtils.setNotificationReceived(this, true);	
		MoEUtils.sendViews(this);
	}

	/**
	 * Handles the logic to show/track a notification
	 * 
	 * @param gcmExtras
	 *            The payload that was received from GCM
	 */
	private void sendNotification(Bundle gcmExtras) {
		if (DEBUG)
			Log.d(TAG, "Processing GCM payload for notification");
		if (gcmExtras != null && gcmExtras.containsKey("gcm_campaign_id")) {
			String cur_push_campaign_id = gcmExtras.getString("gcm_campaign_id");
			String last_push_campaign_id = MoEUtils.getLastPushCampaignId(this);
			if (DEBUG)
				Log.d(TAG, "cur_push_campaign_id: " + cur_push_campaign_id + " last_push_campaign_id: " + last_push_campaign_id);
			// A campaign ID equal to the last stored one stops here, so a redelivered payload is
			// neither tracked nor shown; for example, two payloads in a row with campaign ID 42
			// post only the first.
			if (cur_push_campaign_id.equals(last_push_campaign_id)) {
				Log.e(TAG, "Last campaign ID and current campaign ID does not match");
				return;
			}
			// The ID is saved before the type checks below, so a payload that later returns early
			// still blocks a repeat of its campaign.
			MoEUtils.setLastPushCampaignId(gcmExtras.getString("gcm_campaign_id"), this);
		}
		// Stamped into the bundle before trackNotification stores it and before the bundle becomes
		// intent extras.
		gcmExtras.putLong("MOE_MSG_RECEIVED_TIME", System.currentTimeMillis());
		gcmExtras.putString("NOTIFICATION_RECEIVED_MOE", "true");
		if (DEBUG)
			Log.d(TAG, "Setting notification received attributes " + gcmExtras.toString());
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		String type = gcmExtras.getString("gcm_notificationType");
		if (type == null) {
			Log.e(TAG, "Notification Type is NULL");
			return;
		}
		Intent notificationIntent = null;
		// Web payloads open gcm_webUrl in whatever app handles ACTION_VIEW for it.
		if (type.equals("gcm_webNotification")) {
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gcmExtras.getString("gcm_webUrl")));
			trackNotification(gcmExtras);
			if (DEBUG)
				Log.d(TAG, "Web notification");
		} else if (type.equals("gcm_silentNotification")) {
			// Silent payloads only send an acknowledgement; they are neither tracked nor posted.
			ServerCommunication.sendAckBack(this);
			if (DEBUG)
				Log.d(TAG, "Silent notification");
			return;
		} else {
			// Tracking happens before the activity class is resolved, so a payload naming a
			// missing activity is still stored and tracked.
			trackNotification(gcmExtras);
			String activityName = gcmExtras.getString("gcm_activityName");
			try {
				notificationIntent = new Intent(this, Class.forName(activityName));
				if (DEBUG)
					Log.d(TAG, "setting extras" + gcmExtras);
				notificationIntent.putExtras(gcmExtras);
				// Unique action so each notification gets its own PendingIntent
				notificationIntent.setAction("" + System.currentTimeMillis());
			} catch (ClassNotFoundException cnfe) {
				Log.e(TAG, "Activity not found ", cnfe);
				return;
			}
		}
		// Tracking has already happened on both remaining paths. When the app asks for
		// notifications to be passed on, the payload goes to its named service instead of being
		// posted.
		if (MoEUtils.shouldPassNotification(this)) {
			if (DEBUG)
				Log.d(TAG, "Should pass notification");
			try {
				Intent passService = new Intent(this, Class.forName(MoEUtils.getPassServiceName(this)));
				passService.putExtras(gcmExtras);
				startService(passService);
				Log.d(TAG, "Passing on to app service");
			} catch (ClassNotFoundException cnfe) {
				Log.e(TAG, "error while passing information to app service", cnfe);
			}
			// Returns even when the service class is missing, so no notification is posted in that
			// case either.
			return;
		}

		Context appContext = this.getApplicationContext();
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent matching this intent, so a tap
		// delivers the current extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		boolean shouldPlaySound = !gcmExtras.containsKey("gcm_sound_disabled");
		// Default Notification Sound, can be over-ridden by the dashboard

		Uri soundUri = MoEUtils.getNotificationTone(appContext);
		// Precedence is the system default tone, then a non-empty custom raw resource, otherwise
		// the stored app tone; gcm_sound_disabled skips sound entirely.
		if (gcmExtras.containsKey("gcm_notification_tone_system"))
			soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		else if (gcmExtras.containsKey("gcm_notification_tone")) {
			String notification_tone = gcmExtras.getString("gcm_notification_tone");
			if (!TextUtils.isEmpty(notification_tone))
				soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + notification_tone);
			else {
				if (DEBUG)
					Log.d(TAG, "Notification tone is not required");
			}

		}

		MoEHelper.NOTIFICATION_TYPE notification_type = MoEUtils.getNotificationType(appContext);

		// Payload flags override the stored type, with single checked first if both are present.
		if (gcmExtras.containsKey("gcm_notification_single"))
			notification_type = MoEHelper.NOTIFICATION_TYPE.SINGLE;
		else if (gcmExtras.containsKey("gcm_notification_multiple"))
			notification_type = MoEHelper.NOTIFICATION_TYPE.MULTIPLE;

		// Single mode reuses this fixed ID, so each new notification replaces the previous one.
		// Multiple mode takes the stored counter and stores it plus one; for example, a stored 5
		// posts as ID 5 and leaves 6 for the next.
		int notificationID = 17987;
		if (MoEHelper.NOTIFICATION_TYPE.MULTIPLE == notification_type) {
			notificationID = MoEUtils.getLastNotificationID(appContext);
			MoEUtils.setLastNotificationID(appContext, notificationID + 1);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(MoEUtils.getNotificationIcon(this)).setContentTitle(gcmExtras.getString("gcm_title")).setContentText(gcmExtras.getString("gcm_alert")).setAutoCancel(true);
		if (shouldPlaySound)
			mBuilder.setSound(soundUri);
		if (gcmExtras.containsKey("gcm_image_url")) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "moe_images");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to
														// 25% of app memory
			ImageFetcher imageFetcher = new ImageFetcher(this, 789);
			imageFetcher.addImageCache(cacheParams);
			// The bitmap is fetched on this worker thread, so the notification is not posted until
			// processBitmap returns.
			Bitmap new_bitmap = imageFetcher.processBitmap(gcmExtras.getString("gcm_image_url"));
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(new_bitmap).setSummaryText(gcmExtras.getString("gcm_alert")));
		} else {
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(gcmExtras.getString("gcm_alert") + " "));
		}
		// The action button uses the drawable named icon, looked up by name, and fires the same
		// intent as tapping the notification.
		if (gcmExtras.containsKey("gcm_action_title"))
			mBuilder.addAction(getResources().getIdentifier("icon", "drawable", getPackageName()), gcmExtras.getString("gcm_action_title"), contentIntent);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notificationID, mBuilder.build());
		if (DEBUG)
			Log.d(TAG, "Notification posted");
	}
}
