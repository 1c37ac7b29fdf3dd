package com.moe.pushlibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.moe.imageLib.ImageCache;
import com.moe.imageLib.ImageFetcher;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEConstants;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.RestClient;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>MoEHelper</h1> The Class MoEHelper, this is responsible for all the
 * interfaces with the SDK
 * 
 */
public class MoEHelper {
	private Context mContext;
	/**
	 * How notifications are shown on push
	 */
	public static enum NOTIFICATION_TYPE {
		SINGLE, MULTIPLE;
	}

	private MOESqliteHelper dbHelper;

	public static final String TAG = "MoE:MoEHelper";

	/** enables debug logging of the SDK */
	public static boolean APP_DEBUG = false;
	private String mSenderId;

	/**
	 * Instantiates the helper object for communication with the SDK
	 * 
	 * @param con
	 *            Application context object
	 */
	public MoEHelper(Context con) {
		this.mContext = con;
		dbHelper = MOESqliteHelper.getHelper(mContext);
		mSenderId = MoEUtils.getSenderId(con);
		// -1 means the value has not been loaded in this process. It is static, so it is read from
		// storage only by the first helper, and later helpers reuse it.
		if (MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS == -1) {
			MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = MoEUtils
					.getInAppDelayDuration(con);
		}
		if (APP_DEBUG) {
			Log.d(TAG, "Using MoEngage SDK version:420");
		}
	}

	/**
	 * Set the duration within which the in app should be displayed.
	 * @param context The Application context object
	 * @param duration The duration
	 */
	public static void setInAppDelayDurationInMins(Context context, int duration) {
		// This updates both the in-memory static and the stored value, because the constructor
		// reloads only while the static is still -1.
		MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = duration;
		MoEUtils.setInAppDelayDuration(context, duration);
	}

	/**
	 * Method to get an instance of the Moengage SDK
	 * @param con The Application context object
	 * @return	 * The MoEHelper instance
	 */
	public static MoEHelper getInstance(Context con) {
		// Every call builds a new helper, so dialog and receiver state is per instance. Only
		// currActivity and the static flags are shared.
		return new MoEHelper(con);
	}

	/**
	 * Method to initialize the Moengage SDK
	 * @param sender_id The sender id
	 * @param app_unique_id The unique app id
	 */
	public void initialize(String sender_id, String app_unique_id) {
		initialize(sender_id, app_unique_id, null);
	}

	public static boolean migrationCompleted = false;

	/**
	 * Overloaded method to initialize the Moengage SDK
	 * @param sender_id The sender id
	 * @param app_unique_id The unique id
	 * @param hasOffersId The id from Hasoffers
	 * Initialize the SDK, this API will register the app install
	 */
	public void initialize(String sender_id, String app_unique_id,
			String hasOffersId) {
		mSenderId = sender_id;
		// Static flag, so the old-preferences migration runs at most once per process regardless
		// of how many helpers call initialize.
		if (!migrationCompleted) {
			MoEUtils.upgradeFromOldSharedPrefIfRequired(mContext);
			migrationCompleted = true;
		}

		MoEUtils.saveAppDetails(sender_id, app_unique_id, hasOffersId,
				mContext);
		// The install is registered only while the SDK is not marked initialized.
		if (!MoEUtils.isInitialized(mContext)) {
			InstallReceiver.registerInstall(mContext);
			// initialise
			// do not do it in UI thread
			if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						String uid = ServerCommunication.initialize(mContext);
						// Only a non-empty id from the server marks the SDK initialized. On
						// failure, the next initialize call registers and retries again.
						if (!TextUtils.isEmpty(uid)) {
							MoEUtils.saveUniqueId(uid, mContext);
							MoEUtils.setIsInitialized(true, mContext);
						}
						return null;
					}
				}.execute((Void) null);
			} else {
				// Other API versions need no server round trip and are marked initialized at once.
				MoEUtils.setIsInitialized(true, mContext);
			}
		}
		
	
		
	}

	/**
	 * Method to register mobile push, API.
	 * @param drawableId The resource of the icon you want to show in notification
	 */
	public void Register(int drawableId) {
		Register(drawableId, null);
		// The single-argument form always lets the SDK obtain the token. This warning fires only
		// when the app has chosen to supply tokens itself.
		if (MoEUtils.isSkipGCMRegistration(mContext)) {
			Log.e(TAG,
					"You have set the SDK to skip GCM registration.. you should pass the GCM token as well"
							+ " USE THE overridden method of register");
		}
	}

	/**
	 * API to enable the functionality of getting the GCM token programmatically.
	 * @param context The Application context
	 * @param enable this Boolean
	 */
	public static void enableGCMRegistration(Context context, boolean enable) {
		// Stored inverted: enabling registration clears the skip flag.
		MoEUtils.setSkipGCMRegistration(context, !enable);
	}

	/**
	 * Overloaded API to register for mobile push.
	 * @param drawableId The resource of the icon you want to show in notification
	 * @param gcmToken The GCM token from Google
	 */
	public void Register(int drawableId, final String gcmToken) {
		if (APP_DEBUG) {
			Log.d(TAG, "register called");
		}
		MoEUtils.setNotificationIcon(drawableId, mContext);

		// Without a sender id, only the notification icon is saved.
		if (mSenderId == null) {
			return;
		}

		if (TextUtils.isEmpty(gcmToken)) {
			if (APP_DEBUG) {
				Log.e(TAG, "SDK will take care of GCM registration");
			}
			String regId = MoEUtils.getRegistrationId(mContext);
			if (TextUtils.isEmpty(regId)) {
				if (APP_DEBUG) {
					Log.d(TAG, "Scheduling a broadcast for registering for GCM");
				}
				Intent myIntent = new Intent(mContext, PushGcmRegister.class);
				myIntent.putExtra("SENDER_ID", mSenderId);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated
				// calls replace the pending alarm instead of adding another. It fires 1000 ms from
				// now.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						mContext, 0, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) mContext
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + 1000, pendingIntent);
				// resetting counter
				MoEUtils.SaveCurrentExponentialCounter(mContext, 0);
			} else {
				if (APP_DEBUG) {
					Log.d(TAG, "Already registered");
				}
			}
		} else {
			if (APP_DEBUG) {
				Log.e(TAG,
						"Received GCM token from APP, save it and informing Platform regarding the same");
			}

			// The token is stored locally first. The server is told on a background thread, and
			// its result is not checked here.
			MoEUtils.storeRegistrationId(mContext, gcmToken);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ServerCommunication.registerGCM(gcmToken, mContext);
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Option to by pass the MO-Engage mobile push callback to another service.
	 * @param serviceClassName Service name
	 */
	public void ByPassPushesTo(String serviceClassName) {
		if (APP_DEBUG) {
			Log.d(TAG, "by passing push notifications to: " + serviceClassName);
		}
		MoEUtils.passNotification(serviceClassName, mContext);
	}

	/**
	 * Reference to ONLY register to all the Activity events to the SDK
	 * @param activity The activity instance
	 * @param intent The intent used
	 */
	public void onNewIntent(Activity activity, Intent intent) {
		doOnStartProcess(activity, intent);
	}

	/**
	 * Method for all the Activity start events
	 * @param activity The activity instance which started
	 * @param intent This intent of the activity
	 */
	private void doOnStartProcess(Activity activity, Intent intent) {
		if (activity != null) {
			// currActivity is static, so it is shared by every helper instance and tracks the most
			// recently started activity.
			currActivity = activity.getClass().getName();
		}
		try {
			checkGAIDUpdate();
			if (APP_DEBUG) {
				Log.d(TAG, "Activity started");
			}
			boolean fromInbox = false;
			// track all the events
			JSONObject activityJson = new JSONObject();
			activityJson.put("ACTIVITY_NAME", activity.getClass().getName());
			trackEvent("EVENT_ACTION_ACTIVITY_START", activityJson);

			Bundle extras = activity.getIntent().getExtras();
			// An explicit intent (from onNewIntent) takes precedence over the extras the activity
			// was started with.
			if (intent != null) {
				extras = intent.getExtras();
			}

			if (APP_DEBUG)
				MoEHelperUtils.dumpIntentExtras(extras, TAG);
			// first check if its from inbox or not
			// now check if its from push
			if (null != extras) {
				if (!extras.isEmpty()) {
					if (extras.containsKey("from")) {
						// Launches marked as coming from the inbox are not counted as notification
						// clicks.
						if (extras.getString("from").equals("inbox")) {
							fromInbox = true;
						}
					}
					if (extras.containsKey("NOTIFICATION_RECEIVED_MOE")
							&& !fromInbox) {
						// coming here from the notification hence should check for notification
						// launch
						MoEUtils.setPushReceived(true, mContext);
						Log.d(TAG, "Activity launch source is Notification");

						String geoId = null;
						String uniqueId = null;
						if (extras.containsKey("gcm_geo_id")) {
							geoId = extras.getString("gcm_geo_id");
							uniqueId = extras
									.getString("gcm_uniqueId");
						}

						JSONObject newJSON = new JSONObject();
						newJSON.put("gcm_campaign_id",
								extras.getString("gcm_campaign_id"));
						if (geoId != null) {
							newJSON.put("gcm_geo_id", geoId);
						}
						if (uniqueId != null) {
							newJSON.put("gcm_uniqueId", uniqueId);
						}
						trackEvent("NOTIFICATION_CLICKED_MOE", newJSON);

						if (dbHelper != null
								&& extras.containsKey("MOE_MSG_RECEIVED_TIME")) {
							Log.d(TAG, "Updating message to read status");
							dbHelper.setMSGClicked(extras
									.getLong("MOE_MSG_RECEIVED_TIME"));
						}
						// This click time opens the window in which shouldShowInapp suppresses
						// in-apps.
						MoEUtils.setLastPushClickedAtTime(
								System.currentTimeMillis(), mContext);
						// The marker is removed from the activity's own intent so a later onStart
						// with that intent does not count the click twice.
						activity.getIntent().removeExtra(
								"NOTIFICATION_RECEIVED_MOE");
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException", e);
		}
		// Expired rows are purged on every start, including when building the event JSON failed.
		dbHelper.deleteAllExpired();
	}

	/**
	 * Reference to ONLY register to all the Activity start events to the SDK
	 * @param activity The activity instance
	 */
	public void onStart(Activity activity) {

		doOnStartProcess(activity, null);

		// These registrations are paired with the unregistrations in onStop.
		// LocalBroadcastManager.getInstance returns the same process-wide manager for either
		// context.
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(showInAppReceiver, inAppFilter);
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(checkInAppReceiver, checkInAppFilter);
	}

	IntentFilter inAppFilter = new IntentFilter("com.moe.pushlibrary.showinapp");
	InAppReceiver showInAppReceiver = new InAppReceiver();

	/**
	 * Shows in-apps broadcast by checkInAppMessage and showSmartInApp.
	 */
	private class InAppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			boolean isForInstall = false;
			if (intent.hasExtra("installCampaign")) {
				isForInstall = true;
			}
			boolean showInAppHere = true;
			// A message restricted to one screen is dropped when another activity is current. It
			// is still shown when no activity is recorded.
			if (data.containsKey("showOnlyIn")) {
				String showOnlyIn = data.getString("showOnlyIn");
				// if current activity is not the same as show only in its cancelled
				if (currActivity != null && !currActivity.equals(showOnlyIn)) {
					showInAppHere = false;
				}
			}
			if (showInAppHere) {
				MoEInappMessage payload = data
						.getParcelable("inappPayload");
				createDialogForInApp(payload, isForInstall);
			}
		}
	}

	IntentFilter checkInAppFilter = new IntentFilter(
			"com.moe.pushlibrary.checkinapp");
	CheckInApp checkInAppReceiver = new CheckInApp();

	/**
	 * Either checks stored in-apps directly or fetches from the server first, depending on the
	 * tryToShowInApp extra.
	 */
	private class CheckInApp extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isForInstall = false;
			if (intent.hasExtra("installCampaign")) {
				isForInstall = true;
			}
			if (intent.hasExtra("tryToShowInApp")) {
				checkInAppMessage(currActivity, isForInstall);
			} else if ((System.currentTimeMillis() - MoEUtils
					.getLastInAppupdate(mContext)) > 15000L) {
				callInApp(currActivity, isForInstall);
			}
		}

	}

	/**
	 * Reference to ONLY register to all the Activity stop events to the SDK
	 * @param activity The activity instance which is stopped
	 */
	public void onStop(Activity activity) {
		// Clearing the shared name means InAppReceiver no longer restricts by screen until the
		// next start.
		currActivity = null;

		if (APP_DEBUG)
			Log.d(TAG, "Activity Stopped");
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				showInAppReceiver);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				checkInAppReceiver);
		// activity stopped hence recorded
		JSONObject activityJson = new JSONObject();
		try {
			activityJson.put("ACTIVITY_NAME", activity.getClass().getName());
			trackEvent("EVENT_ACTION_ACTIVITY_STOP", activityJson);
		} catch (JSONException e) {
			Log.e(TAG, "onStop", e);
		}
		// Views are sent on every stop, after the stop event is recorded.
		MoEUtils.sendViews(activity);
	}

	/**
	 * Reference to ONLY register to all the Activity resume events to the SDK
	 * @param activity The activity instance which is resumed
	 */
	public void onResume(Activity activity) {
		showDialogAfterPushClick(activity);
		// Data older than IN_APP_UPDATE_DELAY_IN_MINS is refetched first, and newer data is checked
		// locally only.
		if ((System.currentTimeMillis() - MoEUtils.getLastInAppupdate(mContext)) > MoEConstants.IN_APP_UPDATE_DELAY_IN_MINS * 60 * 1000L) {
			callInApp(activity.getClass().getName(), false);
		} else {
			checkInAppMessage(activity.getClass().getName(), false);
		}
	}

	/**
	 * Method that checks if you need to update the GAID to the server
	 */
	private void checkGAIDUpdate() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (APP_DEBUG)
					Log.d(TAG, "Trying to fetch GAID");
				String gaid = MoEUtils.getGAdId(mContext.getApplicationContext());
				String stored_gaid = MoEUtils.getStoredGAID(mContext
						.getApplicationContext());
				// An empty stored value means none was sent yet. Otherwise the id is sent only
				// when it changed.
				if (stored_gaid.equals("") || !gaid.equals(stored_gaid)) {
					setUserAttribute("MOE_GAID", gaid);
					MoEUtils.storeGAID(mContext, gaid);
				}

				int isLat = MoEUtils.getisLAT(mContext.getApplicationContext());
				int stored_isLat = MoEUtils.getStoredISLAT(mContext);
				// A stored value of 2 forces a send, as does any change from the stored value.
				if (stored_isLat == 2 || isLat != stored_isLat) {
					setUserAttribute("MOE_ISLAT",
							Integer.toString(isLat));
					MoEUtils.storeISLAT(mContext, isLat);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Method to show the dialog after push is clicked and the app opens
	 * @param activity The activity which is open after push click
	 */
	private void showDialogAfterPushClick(Activity activity) {
		boolean isPushReceived = MoEUtils.isPushReceived(mContext);
		if (isPushReceived) {
			// The flag is cleared before anything else, so the dialog appears at most once per
			// notification click.
			MoEUtils.setPushReceived(false, mContext);
			Bundle extras = activity.getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("gcm_show_dialog")) {
					// Only the string "true" enables the dialog. A coupon code selects the coupon
					// variant.
					if (extras.getString("gcm_show_dialog")
							.equals("true")) {
						if (extras
								.containsKey("gcm_coupon_code")) {
							MoEUtils.showCouponDialog(
									extras.getString("gcm_alert"),
									extras.getString("gcm_coupon_code"),
									mContext);
						} else {
							MoEUtils.showNormalDialogWithOk(
									extras.getString("gcm_alert"),
									mContext);
						}
					}
				}
			}
		}
	}

	/**
	 * MethodTo get the inapps from the server
	 * @param activityName The activity name
	 * @param isForInstall Is for installation of not
	 */
	private void callInApp(final String activityName,
			final boolean isForInstall) {
		new AsyncTask<Void, Void, ArrayList<MoEInappMessage>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ArrayList<MoEInappMessage> doInBackground(Void... params) {
				Log.i(TAG, "calling campaigns");
				return ServerCommunication.getInApps(mContext,
						MoEUtils.getLastInAppupdate(mContext));
			}

			@Override
			protected void onPostExecute(ArrayList<MoEInappMessage> campaigns) {
				// When the fetch fails, the update time is left unchanged so the next resume
				// fetches again. Local messages are still checked.
				if (campaigns != null) {
					for (MoEInappMessage inappMessage : campaigns) {
						dbHelper.addInAppMsg(inappMessage);
					}
					Log.i(TAG, "campaign is not null");
					MoEUtils.setLastInappUpdateTime(System.currentTimeMillis(),
							mContext);
				}
				// try in app
				checkInAppMessage(activityName, isForInstall);
			}
		}.execute();
	}

	/**
	 * Reference to ONLY register to all the Activity paused events to the SDK
	 * @param activity The activity instance which is paused
	 */
	public void onPause(Activity activity) {
		if (APP_DEBUG)
			Log.d(TAG, "ACTIVITY paused");
		// Dismissing on pause avoids leaving the dialog attached to a paused activity.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Track evens for sending to the server
	 * @param action The event name
	 * @param attrs Other attributes for the event action
	 */
	public void trackEvent(String action, JSONObject attrs) {
		if (APP_DEBUG)
			Log.d(TAG, "tracking event : " + action);
		MoEevent event = new MoEevent(action, attrs,
				Long.toString(System.currentTimeMillis()), MoEUtils.getDate());
		/** now check for smart trigger */
		checkForSmartAction(action, event);
		dbHelper.addEvent(event);
	}

	/**
	 * Check for smart trigger 
	 * @param action The action
	 * @param event The event object to be sent to the server
	 */
	private void checkForSmartAction(final String action, final MoEevent event) {
		/**
		 * check if this tracking should rather be sent to the server right away
		 */
		String list = MoEUtils.getSmartTriggerList(mContext);
		if (TextUtils.isEmpty(list)) {
			// no action required
			return;
		} else {
			if (APP_DEBUG)
				Log.d(TAG, "New smart trigger list: " + list);
			boolean found = false;
			// The trigger list is ';'-separated and matched exactly. For example, "A;B" matches
			// action "B" but not "b" or "AB".
			String[] trigger_events = list.split(";");
			for (String evt : trigger_events) {
				if (action.equals(evt)) {
					found = true;
					break;
				}
			}
			if (found) {
				Log.d(TAG, "Smart trigger found for: " + action);
				// now send it async
				new AsyncTask<Void, Void, ArrayList<MoEInappMessage>>() {

					@Override
					protected ArrayList<MoEInappMessage> doInBackground(
							Void... params) {
						// Fetched campaigns are stored and the fetch time updated on the
						// background thread, before onPostExecute runs.
						ArrayList<MoEInappMessage> campaigns = ServerCommunication
								.logSmartEvents(action, mContext, event);
						if (campaigns != null) {
							for (MoEInappMessage inappMessage : campaigns) {
								dbHelper.addInAppMsg(inappMessage);
							}
							Log.i(TAG, "campaign is not null");
							MoEUtils.setLastInappUpdateTime(
									System.currentTimeMillis(), mContext);
						}
						return campaigns;
					}

					@Override
					protected void onPostExecute(
							ArrayList<MoEInappMessage> result) {
						super.onPostExecute(result);
						// Only the first returned message is shown. It goes straight to the show
						// broadcast without the shouldShowInapp checks or a showOnlyIn extra.
						if (result != null && result.size() >= 1) {
							// show the first returned in app message
							showSmartInApp(result.get(0));
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as string
	 */
	public void setUserAttribute(String userAttribute, String attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}

		try {
			if (attributeValue == null) {
				// A null value is sent as an empty string. Only the birthday attribute is
				// URL-encoded.
				attributeValue = "";
			} else {
				if ("USER_ATTRIBUTE_USER_BDAY".equals(userAttribute)) {
					attributeValue = URLEncoder.encode(attributeValue, "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "setUserAttribute", e1);
		}

		JSONObject userJson = new JSONObject();
		try {
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Overloaded API to set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as int
	 */
	public void setUserAttribute(String userAttribute, int attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		JSONObject userJson = new JSONObject();
		try {
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Overloaded API to set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as long
	 */
	public void setUserAttribute(String userAttribute, long attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		JSONObject userJson = new JSONObject();
		try {
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Overloaded API to set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as boolean
	 */
	public void setUserAttribute(String userAttribute, boolean attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		JSONObject userJson = new JSONObject();
		try {
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Overloaded API to set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as double
	 */
	public void setUserAttribute(String userAttribute, double attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		JSONObject userJson = new JSONObject();
		try {
			// JSONObject.put rejects NaN and infinite values with JSONException, so such an
			// attribute is logged and dropped.
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Overloaded API to set user attribute
	 * @param userAttribute The attribute name
	 * @param attributeValue The attribute value as float
	 */
	public void setUserAttribute(String userAttribute, float attributeValue) {
		if (userAttribute == null) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		JSONObject userJson = new JSONObject();
		try {
			// NaN and infinite floats are rejected by JSONObject.put the same way and dropped.
			userJson.put(userAttribute, attributeValue);
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Method to set several user attributes at once
	 * @param attributeMap HashMap of the attributes and attribute values
	 */
	public void setUserAttribute(HashMap<String, Object> attributeMap) {
		// A null or empty map is a no-op.
		if (attributeMap == null || attributeMap.isEmpty()) {
			if (APP_DEBUG)
				Log.d(TAG, "User attribute value cannot be null");
			return;
		}
		Set<String> keySet = attributeMap.keySet();
		JSONObject userJson = new JSONObject();
		try {
			for (String key : keySet) {
				// One bad entry throws before setUserAttributeInternal is reached, so the whole
				// batch is dropped.
				userJson.put(key, attributeMap.get(key));
			}
			setUserAttributeInternal(userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserAttribute", e);
		}
	}

	/**
	 * Method to set user attributes internally
	 * @param userJson JSONobject data
	 */
	private void setUserAttributeInternal(JSONObject userJson) {
		if (APP_DEBUG)
			Log.d(TAG, "setting user attribute: " + userJson.toString());
		trackEvent("EVENT_ACTION_USER_ATTRIBUTE", userJson);
	}

	/**
	 * Set the user location
	 * @param lat Latitude
	 * @param lng Longitude
	 */
	public void setUserLocation(double lat, double lng) {
		JSONObject userJson = new JSONObject();
		try {
			// Sent as "lat,lng". For example, 12.5 and 77.25 give "12.5,77.25".
			String location = Double.toString(lat) + "," + Double.toString(lng);
			userJson.put("USER_ATTRIBUTE_USER_LOCATION", location);
			trackEvent("EVENT_ACTION_USER_ATTRIBUTE", userJson);
		} catch (JSONException e) {
			Log.e(TAG, "setUserLocation", e);
		}
	}

	/**
	 * set the geofence for this location
	 * @param lat Latitude
	 * @param lng Longitude
	 * @param con The Application Context object
	 */
	public void setGeoFencesAroundLatLng(final double lat, final double lng,
			Context con) {
		if (!MoEUtils.checkPlayServices(con)) {
			Log.e(TAG,
					"Play services not installed so skipping setting geo fences");
			return;
		}

		final Context appContext = con.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ArrayList<Geofence> fences = ServerCommunication.getGeoFences(
						lat, lng, appContext);
				boolean removeFences = true;
				String geoList = MoEUtils.getGeoIDList(appContext);
				if (APP_DEBUG) {
					Log.d(TAG, "Existing fences: " + geoList);
				}
				List<String> oldGeoFenceList = null;
				if (TextUtils.isEmpty(geoList)) {
					removeFences = false;
				} else {
					oldGeoFenceList = new ArrayList<String>();
					// Saved ids are ';'-joined. A single id has no separator and becomes a
					// one-element list.
					if (geoList.contains(";")) {
						String[] geoIds = geoList.split(";");
						oldGeoFenceList = Arrays.asList(geoIds);
					} else {
						oldGeoFenceList = new ArrayList<String>();
						oldGeoFenceList.add(geoList);
					}
				}
				boolean noFencesFound = false;
				if (fences == null || fences.isEmpty()) {
					if (APP_DEBUG) {
						Log.d(TAG, "No new geo fences found");
					}
					noFencesFound = true;
				}
				// With nothing to remove and nothing to add, no Google API client is built.
				if (removeFences == false && noFencesFound) {
					if (APP_DEBUG) {
						Log.d(TAG,
								"Nothing needs to be done no existing or new geo fences found");
					}
					return null;
				}
				// reaching here implies either there are fences to remove or
				// some to add
				if (APP_DEBUG) {
					Log.d(TAG,
							"Preparing Google API Client to add/remove geo fences");
				}
				GoogleApiClient googleApiClient = new GoogleApiClient.Builder(
						appContext).addApi(LocationServices.API).build();
				// Waits (off the UI thread) until the client is connected or has failed. If it
				// failed, both removing and adding are skipped, and only a debug log records it.
				googleApiClient.blockingConnect();
				try {
					// All previously saved fences are removed before the new set is added, so the
					// registered set is replaced rather than merged.
					if (removeFences) {
						if (APP_DEBUG) {
							Log.d(TAG, "Removing all existing geo fences");
						}

						if (googleApiClient.isConnected()) {

							try {
								LocationServices.GeofencingApi
										.removeGeofences(googleApiClient,
												oldGeoFenceList);

							} catch (SecurityException e) {
								Log.e(TAG, "setGeoFencesAroundLatLng", e);
							}

						} else {
							if (APP_DEBUG) {
								Log.d(TAG,
										"Google api client not connected, could not remove geo fence");
							}
						}
					}
					if (noFencesFound) {
						// Returning here still runs the finally block, so the client is always
						// disconnected.
						return null;
					}

					// add other geo fences
					// save the saved ids
					StringBuilder geoIDBuilder = new StringBuilder();
					int size = fences.size();
					for (int index = 0; index < size; index++) {
						Geofence fence = fences.get(index);
						geoIDBuilder.append(fence.getRequestId());
						if (index < size - 1) {
							// this is not last, so it will have a ; later
							geoIDBuilder.append(";");
						}
					}
					// The new ids are saved before adding is attempted, so the saved list changes
					// even when the client is not connected or adding throws. Example: fences with
					// ids a, b and c are saved as "a;b;c".
					MoEUtils.saveGeoIDList(appContext, geoIDBuilder.toString());
					// now setup adding the geo fences
					// Construct the PendingIntent to handle GeofenceService
					Intent intent = new Intent(appContext,
							GeofenceIntentService.class);
					// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for every
					// fence set.
					PendingIntent geoPending = PendingIntent.getService(
							appContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
					builder.addGeofences(fences);

					if (googleApiClient.isConnected()) {

						try {
							LocationServices.GeofencingApi.addGeofences(
									googleApiClient, builder.build(),
									geoPending);
							if (APP_DEBUG) {
								Log.d(TAG, "Successfully added geo fences");
							}
						} catch (SecurityException e) {
							Log.e(TAG, "setGeoFencesAroundLatLng", e);
						}
					} else {
						if (APP_DEBUG) {
							Log.d(TAG,
									"Google api client not connected, could not add new geo fence");
						}
					}
				} finally {
					googleApiClient.disconnect();
				}
				return null;
			}
		}.execute();
	}

	private Dialog mDialog;

	public static String currActivity;

	public static void setNotificationTone(Context context, int resourceId) {
		if (resourceId <= 0) {
			return;
		}
		Uri notificationUri = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + resourceId);
		MoEUtils.setNotificationTone(context, notificationUri.toString());
	}

	public static void setNotificationType(Context context,
			NOTIFICATION_TYPE type) {
		MoEUtils.setNotificationType(context, type);
	}

	public int getUnreadMessagesCount() {
		return dbHelper.getUnreadMessagesCount();
	}

	private void showSmartInApp(MoEInappMessage inappMessage) {
		if (APP_DEBUG) {
			Log.d(TAG, "Sending broadcast to show smart in app");
		}
		Intent resultsIntent = new Intent("com.moe.pushlibrary.showinapp");
		resultsIntent.putExtra("inappPayload", inappMessage);
		LocalBroadcastManager.getInstance(mContext.getApplicationContext())
				.sendBroadcast(resultsIntent);
	}

	private void checkInAppMessage(final String activityName,
			final boolean isForInstall) {
		boolean showing = false;
		List<MoEInappMessage> messages = dbHelper.getInappMsg();
		if (messages == null) {
			return;
		}
		// Messages are tried in database order, and only the first one passing shouldShowInapp is
		// broadcast.
		for (MoEInappMessage inappMessage : messages) {
			if (inappMessage != null) {
				if (shouldShowInapp(inappMessage, activityName)) {
					if (APP_DEBUG) {
						Log.d(TAG, "Sending broadcast to show in app");
					}

					Intent resultsIntent = new Intent(
							"com.moe.pushlibrary.showinapp");
					resultsIntent.putExtra("inappPayload",
							inappMessage);
					if (isForInstall) {
						resultsIntent.putExtra("installCampaign", true);
					}

					String showOnlyIn = extractShowOnlyInActivity(inappMessage);
					if (!TextUtils.isEmpty(showOnlyIn)) {
						// The restriction travels with the broadcast so InAppReceiver can recheck
						// it against the screen current at delivery.
						resultsIntent.putExtra("showOnlyIn", showOnlyIn);
					}
					LocalBroadcastManager.getInstance(
							mContext.getApplicationContext()).sendBroadcast(
							resultsIntent);

					showing = true;
					break;
				}
			}
		}

		if (APP_DEBUG && showing == false) {
			Log.d(TAG, "No Need to show In App");
		}
	}

	private void createDialogForInApp(final MoEInappMessage inappMessage,
			boolean isForInstall) {
		if (APP_DEBUG) {
			Log.d(TAG, "Creating dialog for inapp ");
		}

		// Only one in-app dialog per helper instance at a time. A second request while one is
		// showing is dropped, not queued.
		if (mDialog != null && mDialog.isShowing()) {
			Log.d(TAG, "Already showing an in app campaign");
			return;
		}

		JSONObject inappObject;
		try {
			inappObject = inappMessage.getParams();
			mDialog = new Dialog(mContext);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = mDialog.getWindow();
			LayoutInflater inf = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View dialog_view;
			String template_name = inappObject.getString("template_name");
			int templateId = 0;
			// Only these three template names are supported. Any other name shows nothing.
			if (template_name.equals("header_message_1_button")) {
				templateId = R.layout.moe_header_message_button;
			} else if (template_name.equals("message_1_button")) {
				templateId = R.layout.moe_message_button;
			} else if (template_name.equals("image_message_1_button")) {
				templateId = R.layout.moe_image_message_button;
			} else {
				Log.i(TAG, "no template found for the name");
				return;
			}
			try {
				dialog_view = inf.inflate(templateId, null);
			} catch(Exception e) {
				Log.i(TAG, "inflating exception " + e.toString());
				return;
			}
			View closeButton = dialog_view.findViewById(R.id.moeCloseButton);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						JSONObject newJson = new JSONObject();
						try {
							newJson.put("gcm_campaign_id",
									inappMessage.getCid());
						} catch (JSONException e) {
							Log.i(TAG, "json exception " + e.toString());
						}
						trackEvent("IN_APP_CLOSE_CLICKED", newJson);
						// Closing tracks the event but does not mark the message clicked, so it
						// may appear again within its limits.
						mDialog.dismiss();
					}
				});
			}

			JSONArray conf_array = inappObject.getJSONArray("widgets");
			int length = conf_array.length();
			// The first widget that fails to configure aborts the dialog, so it is never shown.
			for (int i = 0; i < length; i++) {
				if (!confView(dialog_view, (JSONObject) conf_array.get(i),
						inappMessage.getCid(), inappMessage)) {
					return;
				}
			}
			mDialog.setContentView(dialog_view);
			window.setLayout(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(new ColorDrawable(
					android.graphics.Color.TRANSPARENT));

			try {
				// Show count and per-campaign time are recorded only after show() succeeds. Any
				// exception from here on is swallowed.
				mDialog.show();
				// inapp shown
				dbHelper.setInappShown(inappMessage.getCid(),
						inappMessage.getShown_count());
				// Install campaigns do not record a per-campaign shown time, so their
				// delay_in_secs gap does not apply to later checks.
				if (!isForInstall) {
					MoEUtils.setInAppShownAtTime(System.currentTimeMillis(),
							mContext, inappMessage.getCid());// save the in app
																// shown time
																// only for non
																// installed
				}
				JSONObject newJson = new JSONObject();
				newJson.put("gcm_campaign_id",
						inappMessage.getCid());
				trackEvent("IN_APP_SHOWN", newJson);
			} catch (Exception e) {
				// failures while showing the dialog are ignored
				return;
			}
		} catch (JSONException e) {
			return;
		}
	}

	/**
	 * Returns the first showOnlyIn found under any widget's deep_linking. Returns null when params
	 * or widgets are missing or the JSON is malformed.
	 */
	private String extractShowOnlyInActivity(MoEInappMessage message) {
		JSONObject inappObject = message.getParams();
		if (inappObject == null) {
			return null;
		} else {
			try {
				if (inappObject.has("widgets")) {
					JSONArray conf_array = inappObject.getJSONArray("widgets");
					int length = conf_array.length();
					for (int i = 0; i < length; i++) {
						JSONObject widget = conf_array.getJSONObject(i);
						if (widget.has("deep_linking")) {
							JSONObject deepLinkingObject = widget
									.getJSONObject("deep_linking");
							if (deepLinkingObject.has("showOnlyIn")) {
								return deepLinkingObject.getString("showOnlyIn");
							}
						}
					}
					return null;
				} else {
					Log.e(TAG, "No Widgets array found");
				}
			} catch (JSONException e) {
				Log.e(TAG, "extractShowOnlyInActivity", e);
			}
		}
		return null;
	}

	private boolean shouldShowInapp(MoEInappMessage inappMessage,
			String activityName) {

		// The minute setting is converted to milliseconds. For example, 5 minutes gives 5 * 60 *
		// 1000 = 300000 ms. In-apps stay suppressed for that long after the last notification
		// click.
		if ((System.currentTimeMillis() - MoEUtils
				.getLastPushClickedTime(mContext)) < (MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS * 60 * 1000)) {
			if (APP_DEBUG) {
				Log.d(TAG,
						"shouldShowInapp:push received recently so no in app");
			}
			return false;
		}

		if (inappMessage.isClicked()) {
			if (APP_DEBUG) {
				Log.d(TAG, "shouldShowInapp:in app is clicked");
			}
			return false;
		}
		// The ttl is compared with the wall clock, so it is an absolute epoch time in
		// milliseconds, not a duration.
		if (System.currentTimeMillis() > inappMessage.getTtl()) {
			if (APP_DEBUG) {
				Log.d(TAG, "shouldShowInapp:in app message expired");
			}
			return false;
		}
		// A message that has reached its limit is skipped. For example, max_times 3 with
		// shown_count 3 is not shown again.
		if (inappMessage.getMax_times() <= inappMessage.getShown_count()) {
			if (APP_DEBUG) {
				Log.d(TAG, "shouldShowInapp:in app messages max times exceeded");
			}
			return false;
		}
		// The delay is per campaign and given in seconds. For example, delay_in_secs 30 requires
		// 30000 ms since this campaign was last shown.
		if ((System.currentTimeMillis() - MoEUtils.getInAppShownLastTime(
				mContext, inappMessage.getCid())) < (inappMessage
				.getDelay_in_secs() * 1000)) {
			if (APP_DEBUG) {
				Log.d(TAG,
						"shouldShowInapp:in app message from same campaign was shown recently");
			}
			return false;
		}
		// This shares the push-click window length but measures from the last in-app shown in any
		// campaign.
		if ((System.currentTimeMillis() - MoEUtils.getLastInAppShownTime(mContext)) < (MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS * 60 * 1000)) {
			// common in app delay check
			if (APP_DEBUG) {
				Log.d(TAG, "shouldShowInapp:in app messages shown recently");
			}
			return false;
		}
		String showOnlyIn = extractShowOnlyInActivity(inappMessage);
		// With no activity name, the screen restriction is not applied here. InAppReceiver filters
		// again against currActivity.
		if (activityName != null && !TextUtils.isEmpty(showOnlyIn)) {
			if (!(activityName.equals(showOnlyIn))) {
				if (APP_DEBUG) {
					Log.d(TAG, "shouldShowInapp:Is not to be shown in this screen");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies one widget's settings to the inflated view. Returns false on malformed JSON or a
	 * screen mismatch, which aborts the dialog.
	 */
	@SuppressWarnings("deprecation")
	private boolean confView(View parent, JSONObject confObject, String cid,
			final MoEInappMessage inappMessage) {
		try {

			String conf_type = confObject.getString("type");

			if (conf_type.equals("text")) {
				String name = confObject.getString("name");
				int rId = 0;
				if (name.equals("MOEheaderText")) {
					rId = R.id.MOEheaderText;
				} else if (name.equals("MOEmessageText")) {
					rId = R.id.MOEmessageText;
				}

				TextView tv1 = parent.findViewById(rId);
				if (confObject.has("color")) {
					String textColor = confObject.getString("color");
					tv1.setTextColor(Color.parseColor(textColor));
				}
				if (confObject.has("text")) {
					String text = confObject.getString("text");
					tv1.setText(text);
				}
			} else if (conf_type.equals("button")) {
				String name = confObject.getString("name");
				int rId = 0;
				if (name.equals("MOEactionButton")) {
					rId = R.id.MOEactionButton;
				}

				TextView tv1 = parent.findViewById(rId);
				if (confObject.has("color")) {
					String textColor = confObject.getString("color");
					tv1.setTextColor(Color.parseColor(textColor));
				}
				if (confObject.has("text")) {
					String text = confObject.getString("text");
					tv1.setText(text);
				}
				if (confObject.has("bgcolor")) {
					String textColor = confObject.getString("bgcolor");
					tv1.setBackgroundColor(Color.parseColor(textColor));
				}

				if (confObject.has("deep_linking")) {
					JSONObject deepLinkingObject = confObject
							.getJSONObject("deep_linking");
					if (deepLinkingObject.has("showOnlyIn")) {
						String showScreen = deepLinkingObject
								.getString("showOnlyIn");
						if (!TextUtils.isEmpty(showScreen)) {
							// This cast requires the helper to have been created with an Activity
							// context. A mismatch with the current screen makes confView return
							// false, which aborts the whole dialog.
							if (!showScreen.equals(((Activity) mContext)
									.getClass().getName())) {
								return false;
							}
						}
					}
					Intent redirectIntent = null;
					// screenName takes precedence over web_url. If the class cannot be loaded,
					// redirectIntent stays null, and the button then only dismisses the dialog.
					if (deepLinkingObject.has("screenName")) {
						Bundle newExtras = null;
						if (deepLinkingObject.has("kvpairs")) {
							JSONObject aJsonObject = deepLinkingObject
									.getJSONObject("kvpairs");
							newExtras = MoEUtils
									.convertJSONObjecttoBundle(aJsonObject);
						}

						String activityName = deepLinkingObject
								.getString("screenName");
						if (APP_DEBUG) {
							Log.d(TAG, "Looking for class: " + activityName);
						}
						try {
							redirectIntent = new Intent(mContext,
									Class.forName(activityName));
							if (newExtras != null) {
								redirectIntent.putExtras(newExtras);
							}
						} catch (ClassNotFoundException e) {
							Log.e(TAG, "activity not found for: "
									+ activityName, e);
						}
					} else if (deepLinkingObject.has("web_url")) {
						redirectIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(deepLinkingObject
										.getString("web_url")));
					}
					tv1.setTag(inappMessage);
					setClickListener(redirectIntent, tv1, mContext);
				}
			} else if (conf_type.equals("dialog")) {
				String name = confObject.getString("name");
				int rId = 0;
				if (name.equals("MOEviewHolder")) {
					rId = R.id.MOEviewHolder;
				}

				View v1 = parent.findViewById(rId);
				if (confObject.has("bgcolor")) {
					String bgColor = confObject.getString("bgcolor");
					v1.setBackgroundColor(Color.parseColor(bgColor));
				}
			} else if (conf_type.equals("image")) {
				String name = confObject.getString("name");
				int rId = 0;
				if (name.equals("MOEimage")) {
					rId = R.id.MOEimage;
				}
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
						mContext, "moe_images");
				// The image memory cache is limited to a quarter (0.25) of the memory available to
				// it.
				cacheParams.setMemCacheSizePercent(0.25f);

				ImageFetcher imageFetcher = new ImageFetcher(mContext, 1600);
				imageFetcher.addImageCache(cacheParams);
				imageFetcher.setLoadingImage(R.drawable.moe_image_default);
				imageFetcher.loadImage(confObject.get("imageUrl"),
						parent.findViewById(rId));
			}
		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	private void setClickListener(final Intent intent, View v, final Context con) {
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag is set to the message only when a deep_linking object exists. Untagged
				// views ignore clicks.
				if (v.getTag() == null) {
					return;
				}
				// A button with no target only dismisses the dialog. No click is tracked and the
				// message is not marked clicked.
				if (intent == null) {
					// button clicked but no further action
					mDialog.dismiss();
					return;
				}
				MoEInappMessage newMessage = (MoEInappMessage) v.getTag();
				JSONObject msg_details = newMessage.getParams();
				try {

					// A coupon code in the message params is copied to the clipboard before the
					// target is opened.
					if (msg_details.has("gcm_coupon_code")) {
						// copy to clipboard
						MoEUtils.copyCouponCodeToClipboard(con,
								msg_details.getString("gcm_coupon_code"));
					}
					JSONObject newJson = new JSONObject();
					newJson.put("gcm_campaign_id",
							newMessage.getCid());
					// Marking the message clicked makes isClicked() true, so shouldShowInapp
					// rejects it from then on. Closing via the close button does not do this.
					dbHelper.setInappClicked(newMessage.getCid());
					trackEvent("IN_APP_CLICKED", newJson);
				} catch (JSONException e) {
					Log.e(TAG, "campaign id click failed", e);
				}
				// The dialog is dismissed before the target activity is started.
				mDialog.dismiss();
				con.startActivity(intent);
			}
		});
	}
}
