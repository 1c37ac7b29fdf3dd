/*
 * Keeps the library's persistent state in one private preferences file, through pairs of getters
 * and setters. Every setter commits synchronously, so the value is on disk before the call
 * returns. A getter returns a fixed default (null, "", 0, false or a constant) for a key never
 * written. Values kept in the app's default preferences stay invisible to these getters until
 * upgradeFromOldSharedPrefIfRequired moves them. The rest wraps device services: the Play services
 * check, the advertising id, build info, the clipboard, dialogs, and the alarm that has SendReport
 * send queued events.
 */
package com.moe.pushlibrary.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.SendReport;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over the library's own SharedPreferences, and the few device services the
 * library uses.
 */
public class MoEUtils {

	private static final String TAG = "MoE:MoEUtils";
	/**
	 * Every accessor reaches state through prefs(), so all of it lives in this one file.
	 */
	private static final String PREF_NAME = "pref_moe";

	private static final String PREF_KEY_SKIP_GCM_REGISTRATION = "skip_gcm_registration";
	private static final String PREF_KEY_SMART_ACTIONS = "smart_actions";
	/**
	 * Appended to a campaign id to make one key per campaign, so campaign "abc" is stored under
	 * "abc_MOE_IN_APP_TIME".
	 */
	private static final String PREF_KEY_IN_APP_TIME_SUFFIX = "_MOE_IN_APP_TIME";
	private static final String PREF_KEY_IN_APP_TIME_DIFF = "inapp_delay_dur";
	private static final String PREF_KEY_LAST_CAMPAIGN_ID = "MOE_LAST_CAMPAIGN_ID";
	private static final String PREF_KEY_LAST_NOTIFICATION_ID = "PREF_LAST_NOTIFICATION_ID";
	private static final String PREF_KEY_NOTIFICATION_TONE = "PREF_NOTIFICATION_TONE";
	private static final String PREF_KEY_NOTIFICATION_TYPE = "PREF_NOTIFICATION_TYPE";

	/** Values an older release kept in the app's default preferences. */
	private static final String[] OLD_PREF_KEYS = { MoEConstants.SENDER_ID,
			MoEConstants.APP_MOE_ID, MoEConstants.HAS_OFFERS_ID,
			MoEConstants.PROPERTY_REG_ID, MoEConstants.INSTALL_REFERRER_MOE,
			MoEConstants.APP_INITIALIZED_MOE, MoEConstants.APP_UNIQUE_ID_MOE,
			MoEConstants.MOE_NOTIFICATION_ICON, MoEConstants.EXPONENTIAL_CONSTANT_MOE };

	/**
	 * MODE_PRIVATE keeps the file to this app's uid. Android holds one instance per file name in a
	 * process, so calling this on each access does not reread the file.
	 */
	private static SharedPreferences prefs(Context con) {
		return con.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Moves the values an older release kept in the app's default preferences into the library's
	 * own. Moved values are removed there, so a later call finds nothing to move.
	 */
	public static void upgradeFromOldSharedPrefIfRequired(Context con) {
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor oldEditor = old.edit();
		SharedPreferences.Editor editor = prefs(con).edit();
		// Takes one snapshot of the old values so each type check below sees the stored type.
		Map<String, ?> oldValues = old.getAll();
		for (String key : OLD_PREF_KEYS) {
			Object value = oldValues.get(key);
			// Only String, Boolean and Integer values are copied. Any other type, or a key that is
			// absent, reaches continue and is left untouched in the old file.
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else {
				continue;
			}
			// Removal is staged only for keys that were actually copied.
			oldEditor.remove(key);
		}
		// The new file is committed before the old one. If the process dies between the two
		// commits, the values sit in both files, and the next call copies them again instead of
		// losing them.
		editor.commit();
		oldEditor.commit();
	}

	public static void saveAppDetails(String senderId, String appId, String hasOffersId,
			Context con) {
		// Writes all three ids in one commit, so a reader never sees a mix of old and new ones.
		prefs(con).edit().putString(MoEConstants.SENDER_ID, senderId)
				.putString(MoEConstants.APP_MOE_ID, appId)
				.putString(MoEConstants.HAS_OFFERS_ID, hasOffersId).commit();
	}

	public static String getSenderId(Context con) {
		return prefs(con).getString(MoEConstants.SENDER_ID, null);
	}

	public static String getAppMoeId(Context con) {
		return prefs(con).getString(MoEConstants.APP_MOE_ID, null);
	}

	public static String getHasOffersId(Context con) {
		return prefs(con).getString(MoEConstants.HAS_OFFERS_ID, null);
	}

	/**
	 * False until setIsInitialized(true) has been stored, whatever saveAppDetails wrote.
	 */
	public static boolean isInitialized(Context con) {
		return prefs(con).getBoolean(MoEConstants.APP_INITIALIZED_MOE, false);
	}

	public static void setIsInitialized(boolean initialized, Context con) {
		prefs(con).edit().putBoolean(MoEConstants.APP_INITIALIZED_MOE, initialized).commit();
	}

	public static void saveUniqueId(String uid, Context con) {
		prefs(con).edit().putString(MoEConstants.APP_UNIQUE_ID_MOE, uid).commit();
	}

	public static String getUniqueId(Context con) {
		return prefs(con).getString(MoEConstants.APP_UNIQUE_ID_MOE, null);
	}

	public static void saveInstallReferrer(String referrer, Context con) {
		prefs(con).edit().putString(MoEConstants.INSTALL_REFERRER_MOE, referrer).commit();
	}

	public static String getInstallReferrer(Context con) {
		return prefs(con).getString(MoEConstants.INSTALL_REFERRER_MOE, null);
	}

	/**
	 * @return the stored GCM token, "" when there is none
	 */
	public static String getRegistrationId(Context con) {
		// RestClient sends this as gcmId or push_id, so a device with no token sends an empty
		// value.
		return prefs(con).getString(MoEConstants.PROPERTY_REG_ID, "");
	}

	public static void storeRegistrationId(Context con, String regId) {
		prefs(con).edit().putString(MoEConstants.PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isSkipGCMRegistration(Context con) {
		return prefs(con).getBoolean(PREF_KEY_SKIP_GCM_REGISTRATION, false);
	}

	public static void setSkipGCMRegistration(Context con, boolean skip) {
		prefs(con).edit().putBoolean(PREF_KEY_SKIP_GCM_REGISTRATION, skip).commit();
	}

	public static void setNotificationIcon(int drawableId, Context con) {
		prefs(con).edit().putInt(MoEConstants.MOE_NOTIFICATION_ICON, drawableId).commit();
	}

	public static int getNotificationIcon(Context con) {
		return prefs(con).getInt(MoEConstants.MOE_NOTIFICATION_ICON, 0);
	}

	public static int getCurrentExponentialCounter(Context con) {
		return prefs(con).getInt(MoEConstants.EXPONENTIAL_CONSTANT_MOE, 0);
	}

	public static void SaveCurrentExponentialCounter(Context con, int counter) {
		prefs(con).edit().putInt(MoEConstants.EXPONENTIAL_CONSTANT_MOE, counter).commit();
	}

	public static boolean isPushReceived(Context con) {
		return prefs(con).getBoolean(MoEConstants.MOE_IS_PUSH_RECEIVED, false);
	}

	public static void setPushReceived(boolean received, Context con) {
		prefs(con).edit().putBoolean(MoEConstants.MOE_IS_PUSH_RECEIVED, received).commit();
	}

	public static void setNotificationReceived(Context con, boolean received) {
		prefs(con).edit().putBoolean(MoEConstants.NOTIFICATION_RECEIVED_MOE, received).commit();
	}

	public static String getLastPushCampaignId(Context con) {
		return prefs(con).getString(PREF_KEY_LAST_CAMPAIGN_ID, "");
	}

	public static void setLastPushCampaignId(String campaignId, Context con) {
		prefs(con).edit().putString(PREF_KEY_LAST_CAMPAIGN_ID, campaignId).commit();
	}

	/**
	 * 0 means no click has been recorded.
	 */
	public static long getLastPushClickedTime(Context con) {
		return prefs(con).getLong(MoEConstants.MOE_LAST_PUSH_CLICK_TIME, 0);
	}

	public static void setLastPushClickedAtTime(long time, Context con) {
		prefs(con).edit().putLong(MoEConstants.MOE_LAST_PUSH_CLICK_TIME, time).commit();
	}

	public static long getLastInAppupdate(Context con) {
		return prefs(con).getLong(MoEConstants.MOE_LAST_IN_APP_UPDATE_TIME, 0);
	}

	public static void setLastInappUpdateTime(long time, Context con) {
		prefs(con).edit().putLong(MoEConstants.MOE_LAST_IN_APP_UPDATE_TIME, time).commit();
	}

	/**
	 * Records when the campaign was shown, and that an in-app was shown at all.
	 */
	public static void setInAppShownAtTime(long time, Context con, String campaignId) {
		// Both keys go in one commit, so after a show the campaign's own time and
		// MOE_LAST_IN_APP_SHOWN_TIME hold the same value.
		prefs(con).edit().putLong(campaignId + PREF_KEY_IN_APP_TIME_SUFFIX, time)
				.putLong(MoEConstants.MOE_LAST_IN_APP_SHOWN_TIME, time).commit();
	}

	public static long getInAppShownLastTime(Context con, String campaignId) {
		// The caller must pass the same id string used when storing. A null id is concatenated as
		// "null", giving the key "null_MOE_IN_APP_TIME".
		return prefs(con).getLong(campaignId + PREF_KEY_IN_APP_TIME_SUFFIX, 0);
	}

	public static long getLastInAppShownTime(Context con) {
		return prefs(con).getLong(MoEConstants.MOE_LAST_IN_APP_SHOWN_TIME, 0);
	}

	public static int getInAppDelayDuration(Context con) {
		// Falls back to MoEConstants.IN_APP_UPDATE_DELAY_IN_MINS until setInAppDelayDuration
		// stores a value.
		return prefs(con).getInt(PREF_KEY_IN_APP_TIME_DIFF, MoEConstants.IN_APP_UPDATE_DELAY_IN_MINS);
	}

	public static void setInAppDelayDuration(Context con, int duration) {
		prefs(con).edit().putInt(PREF_KEY_IN_APP_TIME_DIFF, duration).commit();
	}

	public static String getSmartTriggerList(Context con) {
		// The whole list is kept as one string, null until first saved.
		return prefs(con).getString(PREF_KEY_SMART_ACTIONS, null);
	}

	public static void saveSmartTriggerList(Context con, String events) {
		prefs(con).edit().putString(PREF_KEY_SMART_ACTIONS, events).commit();
	}

	public static String getGeoIDList(Context con) {
		// The ids are kept as one string; GeofenceTest expects them joined with ';', as in "a;b".
		return prefs(con).getString(MoEConstants.MOE_LOCATION_KEYS, null);
	}

	public static void saveGeoIDList(Context con, String geoIds) {
		prefs(con).edit().putString(MoEConstants.MOE_LOCATION_KEYS, geoIds).commit();
	}

	public static String getStoredGAID(Context con) {
		// This is the last value stored by storeGAID; getGAdId asks Play services afresh.
		return prefs(con).getString(MoEConstants.MOE_GAID, "");
	}

	public static void storeGAID(Context con, String gaid) {
		prefs(con).edit().putString(MoEConstants.MOE_GAID, gaid).commit();
	}

	/**
	 * @return the stored limit-ad-tracking flag, 2 while none was stored
	 */
	public static int getStoredISLAT(Context con) {
		// 2 lies outside the 0 and 1 that getisLAT returns, so a caller can tell that no value was
		// stored from either answer.
		return prefs(con).getInt(MoEConstants.MOE_ISLAT, 2);
	}

	public static void storeISLAT(Context con, int isLat) {
		prefs(con).edit().putInt(MoEConstants.MOE_ISLAT, isLat).commit();
	}

	public static void passNotification(String serviceClassName, Context con) {
		// The name and the flag are written together. A null or empty name stores false, so
		// shouldPassNotification turns off; any other name turns it on.
		prefs(con).edit().putString(MoEConstants.MOE_PASS_SERVICE_NAME, serviceClassName)
				.putBoolean(MoEConstants.MOE_SHOULD_PASS_NOTIFICATION,
						!TextUtils.isEmpty(serviceClassName)).commit();
	}

	public static boolean shouldPassNotification(Context con) {
		return prefs(con).getBoolean(MoEConstants.MOE_SHOULD_PASS_NOTIFICATION, false);
	}

	public static String getPassServiceName(Context con) {
		return prefs(con).getString(MoEConstants.MOE_PASS_SERVICE_NAME, null);
	}

	public static void setNotificationTone(Context con, String tone) {
		prefs(con).edit().putString(PREF_KEY_NOTIFICATION_TONE, tone).commit();
	}

	/**
	 * @return the tone the app set, null when none
	 */
	public static Uri getNotificationTone(Context con) {
		String tone = prefs(con).getString(PREF_KEY_NOTIFICATION_TONE, null);
		return tone == null ? null : Uri.parse(tone);
	}

	public static void setNotificationType(Context con, MoEHelper.NOTIFICATION_TYPE type) {
		// The enum's name is stored; a null type throws before anything is written.
		prefs(con).edit().putString(PREF_KEY_NOTIFICATION_TYPE, type.name()).commit();
	}

	public static MoEHelper.NOTIFICATION_TYPE getNotificationType(Context con) {
		// Read back by name with SINGLE as the default. A stored name matching no constant makes
		// valueOf throw IllegalArgumentException.
		return MoEHelper.NOTIFICATION_TYPE.valueOf(prefs(con).getString(
				PREF_KEY_NOTIFICATION_TYPE, MoEHelper.NOTIFICATION_TYPE.SINGLE.name()));
	}

	public static int getLastNotificationID(Context con) {
		return prefs(con).getInt(PREF_KEY_LAST_NOTIFICATION_ID, 0);
	}

	public static void setLastNotificationID(Context con, int notificationId) {
		prefs(con).edit().putInt(PREF_KEY_LAST_NOTIFICATION_ID, notificationId).commit();
	}

	public static boolean checkPlayServices(Context con) {
		// Only ConnectionResult.SUCCESS counts; a missing, outdated or disabled Play services
		// package gives false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(con) == ConnectionResult.SUCCESS;
	}

	/**
	 * @return the Google advertising id, "" when it cannot be read. Call off the UI thread.
	 */
	public static String getGAdId(Context con) {
		try {
			// On the main thread getAdvertisingIdInfo throws, which lands in the catch and gives
			// "". A null id is mapped to "" as well.
			String id = AdvertisingIdClient.getAdvertisingIdInfo(con).getId();
			return id == null ? "" : id;
		} catch (Exception e) {
			Log.e(TAG, "getGAdId", e);
			return "";
		}
	}

	/**
	 * @return 1 when the user limits ad tracking, else 0. Call off the UI thread.
	 */
	public static int getisLAT(Context con) {
		try {
			// A failure returns 0, the same value as tracking allowed.
			return AdvertisingIdClient.getAdvertisingIdInfo(con).isLimitAdTrackingEnabled() ? 1 : 0;
		} catch (Exception e) {
			Log.e(TAG, "getisLAT", e);
			return 0;
		}
	}

	public static JSONObject deviceInfo() {
		JSONObject info = new JSONObject();
		// If a put fails, the keys added before it stay and the partial object is still returned.
		try {
			info.put("MODEL", Build.MODEL);
			info.put("MANUFACTURER", Build.MANUFACTURER);
			info.put("BRAND", Build.BRAND);
			info.put("PRODUCT", Build.PRODUCT);
			info.put("DEVICE", Build.DEVICE);
			info.put("OS_VERSION", Build.VERSION.RELEASE);
			// The API level goes in as a number; every other field is a string.
			info.put("OS_API_LEVEL", Build.VERSION.SDK_INT);
		} catch (JSONException e) {
			Log.e(TAG, "deviceInfo", e);
		}
		return info;
	}

	/**
	 * @return the local date and time as day:month:year:hour:minute:second
	 */
	public static String getDate() {
		Calendar now = Calendar.getInstance();
		// Fields are not zero-padded, so minute 7 prints as "7". The month is taken from
		// MoEConstants.MONTH_NUMBERS at Calendar's zero-based MONTH index.
		return now.get(Calendar.DAY_OF_MONTH) + ":"
				+ MoEConstants.MONTH_NUMBERS[now.get(Calendar.MONTH)] + ":"
				+ now.get(Calendar.YEAR) + ":" + now.get(Calendar.HOUR_OF_DAY) + ":"
				+ now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND);
	}

	public static String convertBundletoJSONString(Bundle extras) {
		JSONObject json = new JSONObject();
		try {
			// extras must be non-null, since keySet is called on it directly.
			for (String key : extras.keySet()) {
				// wrap turns collections and arrays into JSON arrays and a null value into
				// JSONObject.NULL. A value it cannot convert comes back null, and put then leaves
				// that key out.
				json.put(key, JSONObject.wrap(extras.get(key)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "convertBundletoJSONString", e);
		}
		return json.toString();
	}

	/**
	 * Each value is put as a string.
	 */
	public static Bundle convertJSONObjecttoBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value becomes text: a number 5 arrives as "5", and a nested object as its JSON
			// text.
			bundle.putString(key, json.optString(key));
		}
		return bundle;
	}

	public static void copyCouponCodeToClipboard(Context con, String couponCode) {
		ClipboardManager clipboard = (ClipboardManager) con
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is copied before tracking, so the code is on the clipboard even if the event
		// fails.
		clipboard.setPrimaryClip(ClipData.newPlainText("coupon code", couponCode));
		JSONObject attrs = new JSONObject();
		try {
			attrs.put(MoEConstants.COUPON_CODE, couponCode);
		} catch (JSONException e) {
			Log.e(TAG, "copyCouponCodeToClipboard", e);
		}
		// If building the attributes failed, the event is still tracked with an empty object.
		MoEHelper.getInstance(con).trackEvent(MoEConstants.EVENT_ACTION_COUPON_CODE_COPY, attrs);
	}

	/**
	 * Shows the message with its coupon code; the copy button puts the code on the clipboard.
	 */
	public static void showCouponDialog(String message, final String couponCode,
			final Context con) {
		// The context must be able to host a window, such as an Activity. The code follows a blank
		// line, and only the Copy button is offered.
		new AlertDialog.Builder(con).setMessage(message + "\n\n" + couponCode)
				.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						copyCouponCodeToClipboard(con, couponCode);
						dialog.dismiss();
					}
				}).show();
	}

	public static void showNormalDialogWithOk(String message, Context con) {
		new AlertDialog.Builder(con).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Has SendReport send the queued events, REPORT_DELAY_IN_SECS from now. Repeated calls
	 * replace the pending alarm.
	 */
	public static void sendViews(Context con) {
		// Request code 0 and an Intent without extras name the same PendingIntent each time.
		// FLAG_UPDATE_CURRENT reuses it, so AlarmManager.set replaces the pending alarm instead of
		// adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
				new Intent(con, SendReport.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		// The delay is in seconds, hence the * 1000 to reach wall-clock milliseconds. From API 19
		// on, set is inexact, so delivery may come later.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ MoEConstants.REPORT_DELAY_IN_SECS * 1000, pendingIntent);
	}
}
