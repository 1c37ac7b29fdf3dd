/*
 * Bound Android service that takes numbered commands through a Messenger and turns each into a
 * background job: storing events, registering the device, fetching and choosing in-app messages,
 * recording clicks and asking for geo-fences. IncomingHandler passes each Message to
 * handleIncomingMessages, which picks one AsyncCallbacks instance and runs it through MoEAsyncTask
 * with the application context. Callbacks that find an in-app to show, or that finish
 * registration, send a local broadcast on the result receiver action with an extra_result_code.
 * Flags for registration, server sync and install stop duplicate jobs from starting. The current
 * activity name and some of these flags are cleared when an activity stop finds ACTIVITY_COUNT at
 * zero.
 */
package com.moe.pushlibrary.internal;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.MoEHelperUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state shared by the message handler and the callbacks: mCurrentActivityName,
 * REGISTRATION_STATE, mServerSyncInProgress and mInstallInProgress belong to the instance, while
 * the GAID check flag and DATA_SYNC_STATE are static and so are shared by every instance.
 */
public class MoEService extends Service {
    /*
     * static handler, only incoming messages are handled
     */
    private static class IncomingHandler extends Handler {
        /**
         * Weak, so the handler and the Messenger that wraps it do not keep the service reachable;
         * once the referent is cleared, incoming messages are dropped.
         */
        private final WeakReference<MoEService> mService;

        public IncomingHandler(MoEService service) {
            mService = new WeakReference<MoEService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MoEService currService = mService.get();
            // A null referent means the service is gone, so the message is ignored instead of
            // failing.
            if (null != currService) {
                currService.handleIncomingMessages(msg);
            }
        }
    }

    /**
     * Private methods
     */

    private void setUserAttributeInternal(String attr, String value, Context context) {
        // A user attribute is stored as an ordinary event named EVENT_ACTION_USER_ATTRIBUTE whose
        // JSON holds one pair, for example the key MOE_GAID with the advertising id as its value.
        // If building the JSON fails, the attribute is only logged and not stored.
        JSONObject userJson = new JSONObject();
        try {
            userJson.put(attr, value);
            trackEventInternal("EVENT_ACTION_USER_ATTRIBUTE", userJson, context);
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEService:setUserAttribute", e);
        }
    }

    /*
     * This method checks for the GAID changes and updates the value in the server code
     */
    private void checkGoogleAdvertisementIDAndUpdate(Context context) {
        // Cleared before any early return, so a missing Play Services or unreadable ad info still
        // ends the check until resetStates sets the flag again.
        mNeedToCheckForGAIDChange = false;
        if (!MoEUtils.checkPlayServices(context)) {
            if (DEBUG)
                Log.e(MoEHelper.TAG, "Google Play Services is NOT Available");
            return;
        }
        String stored_gaid = MoEUtils.getStoredGAID(context);
        int stored_isLat = MoEUtils.getStoredISLAT(context);
        MoEUtils.AdvertisingInfo adInfo = MoEUtils.getAdvertisementInfo(context);
        if (null == adInfo) {
            // Advertising info could not be read
            return;
        }
        // The GAID is sent only when the value just read is non-empty and either nothing was
        // stored yet or it differs from the stored one. A blank id read from the device therefore
        // never replaces a stored one. stored_gaid must be non-null here, because equals is called
        // on it.
        if (!TextUtils.isEmpty(adInfo.gaid) && (stored_gaid.equals("") || !adInfo.gaid.equals(stored_gaid))) {
            // There is a change in the google advertisement id
            setUserAttributeInternal("MOE_GAID", adInfo.gaid, context);
            // Stored only after the attribute event is queued, so the next comparison is made
            // against the value that was just sent.
            MoEUtils.storeGAID(context, adInfo.gaid);
        }
        // The limit-ad-tracking value is sent when it differs from the stored int, or whenever the
        // stored value is 2. It is sent as a string, for example 1 becomes "1", and the same int
        // is then stored for the next comparison.
        if (stored_isLat == 2 || adInfo.limitAdTracking != stored_isLat) {
            // There is a change in the isLat
            setUserAttributeInternal("PREF_KEY_MOE_ISLAT", Integer.toString(adInfo.limitAdTracking), context);
            MoEUtils.storeISLAT(context, adInfo.limitAdTracking);
        }
    }

    /**
     * Builds the start or stop event: the event name is the given state string, and the JSON
     * carries the activity name under ACTIVITY_NAME.
     */
    private void trackActivityStates(String activityState, String activityName, Context context) {
        JSONObject activityJson = new JSONObject();
        try {
            activityJson.put("ACTIVITY_NAME", activityName);
            trackEventInternal(activityState, activityJson, context);
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEService:trackActivityStates", e);
        }
    }

    /**
     * Stamps the event with the current epoch milliseconds as a string and with
     * MoEUtils.getDate(). It then writes the event straight to the local store through MoEDAO,
     * without going through the handler.
     */
    private void trackEventInternal(String event, JSONObject object, Context context) {
        Event ev = new Event(event, object, Long.toString(System.currentTimeMillis()), MoEUtils.getDate());
        MoEDAO.getInstance(context).addEvent(ev, context);
    }

    /**
     * Called only after an activity stop finds the count at zero. It forgets the current activity,
     * so regular in-apps are not chosen until the next start. It re-arms the GAID check for the
     * next activity start and clears the sync flag so a new MSG_SYNC_INAPP is accepted.
     * REGISTRATION_STATE and mInstallInProgress are left untouched.
     */
    private void resetStates() {
        mCurrentActivityName = null;
        mNeedToCheckForGAIDChange = true;
        mServerSyncInProgress = false;
    }

    /**
     * Read once when the class loads. It gates most logging, but the sync-in-progress error, the
     * unknown-message log and the JSON error logs are written regardless.
     */
    private static boolean DEBUG = MoEHelper.APP_DEBUG;
    private String mCurrentActivityName = null;
    /**
     * Progress values for REGISTRATION_STATE and DATA_SYNC_STATE.
     */
    static final int STATE_NOT_DONE = 0;
    static final int STATE_IN_PROGRESS = 1;
    static final int STATE_COMPLETED = 2;
    static int DATA_SYNC_STATE = STATE_NOT_DONE;

    /**
     * Only STATE_IN_PROGRESS blocks a new registration. Once it is STATE_COMPLETED, whether the
     * call succeeded or failed, another MSG_REGISTER_GCM starts a fresh attempt.
     */
    private int REGISTRATION_STATE = STATE_NOT_DONE;
    /**
     * Static, so it is shared by all instances. It stays true until the first activity start that
     * runs the check, and only resetStates sets it back to true.
     */
    static boolean mNeedToCheckForGAIDChange = true;
    /**
     * Raised when a server in-app fetch starts, and cleared by callbackGetInApps.onTaskCompleted
     * or by resetStates. While it is raised, MSG_SYNC_INAPP and MSG_CHECK_INAPP do not start new
     * work.
     */
    private boolean mServerSyncInProgress = false;

    /**
     * Values of Message.what read by handleIncomingMessages. For each code the sender must put in
     * msg.obj the type that its case casts to: Event, InAppMessage, String, GeoLocation, or
     * nothing.
     */
    static final int MSG_REGISTER_GCM = 1;
    static final int MSG_DEVICE_ADD = 2;
    static final int MSG_TRACK_EVENT = 3;
    static final int MSG_INAPP_SHOWN = 4;
    static final int MSG_SYNC_INAPP = 5;
    static final int MSG_AUTO_TRIGGER = 6;
    static final int MSG_ACTIVITY_START = 7;
    static final int MSG_ACTIVITY_STOP = 8;
    static final int MSG_NOTIFICATION_CLICKED = 9;
    static final int MSG_SEND_INTERACTION_DATA = 10;
    static final int MSG_CHECK_INAPP = 11;
    static final int MSG_GET_GEO_FENCES = 12;
    static final int MSG_SEND_INSTALL_EVENT = 13;
    static final int MSG_SET_INAPP_CLICKED = 14;
    static final int MSG_INBOX_ITEM_CLICKED = 15;

    /**
     * Walks every stored in-app. Each nudge causes one local broadcast, an add when
     * shouldShowNudge accepts it and a remove otherwise. Among the other in-apps, only the first
     * that shouldShowInapp accepts for the current activity is returned. Example: for [nudge A,
     * in-app B eligible, in-app C eligible], A is broadcast and B is returned. It returns null for
     * a null or empty list, or when no activity is current.
     */
    private InAppMessage parseAndReturnInAppToShow(ArrayList<InAppMessage> inapps, Context context) {
        if (null == inapps) {
            return null;
        }
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEService: Number of in app messages found : " + inapps.size());
        }
        InAppMessage inappToShow = null;
        for (InAppMessage inappMessage : inapps) {
            if (inappMessage.isNudge()) {
                // Nudges are judged even when mCurrentActivityName is null, because the null check
                // below applies only to regular in-apps.
                if (MoEUtils.shouldShowNudge(inappMessage, mCurrentActivityName)) {
                    // show nudge
                    Intent nudgeIntent = new Intent("com.moengage.widget.nudge.REGISTER_INAPP");
                    nudgeIntent.putExtra("payload_inapp", inappMessage);
                    nudgeIntent.putExtra("NUDGE_ADD", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(nudgeIntent);
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService: parseAndReturnInAppToShow found nudge sending broadcast for : "
                                + inappMessage.cid);
                    }
                } else {
                    // nudge needs to be removed otherwise
                    Intent nudgeIntent = new Intent("com.moengage.widget.nudge.REGISTER_INAPP");
                    nudgeIntent.putExtra("payload_inapp", inappMessage);
                    nudgeIntent.putExtra("NUDGE_REMOVE", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(nudgeIntent);
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService: parseAndReturnInAppToShow REMOVING nudge sending broadcast for : "
                                        + inappMessage.cid);
                    }
                }
            } else {
                if (null != inappMessage && null != mCurrentActivityName) {
                    if (MoEUtils.shouldShowInapp(inappMessage, context, mCurrentActivityName)) {
                        // Keep the first in app that can be shown
                        if (null == inappToShow) {
                            if (DEBUG) {
                                Log.d(MoEHelper.TAG, "MoEService:parseAndReturnInAppToShow--> Found in app message to show");
                            }
                            inappToShow = inappMessage;
                        }
                    }
                }
            }
        }
        return inappToShow;
    };

    /**
     * Created along with the service. The IncomingHandler binds to the looper of the thread that
     * constructs the service, so handleIncomingMessages and the flags it reads run on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Called when binding to the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEService:bindService called with mCount=" + MoEHelper.ACTIVITY_COUNT);
        }
        // Every client gets the same binder, so all clients feed one handler and share one set of
        // flags.
        return mMessenger.getBinder();
    }

    /**
     * Message handler for incoming messages from the Service consumer
     * 
     * @param msg
     */
    private void handleIncomingMessages(Message msg) {
        // Each case casts msg.obj to the type its callback expects, and a wrong type throws
        // ClassCastException here. Most cases hand off to MoEAsyncTask at once; only registration,
        // server sync, in-app check and install are guarded by flags.
        switch (msg.what) {
            case MSG_REGISTER_GCM:
                // The state is set before the task starts, so a second registration message that
                // arrives while the first is running is refused.
                if (REGISTRATION_STATE != STATE_IN_PROGRESS) {
                    REGISTRATION_STATE = STATE_IN_PROGRESS;
                    if (DEBUG)
                        Log.d(MoEHelper.TAG, "MoEService: GCM registration " + msg.what);
                    new MoEAsyncTask<Void, Boolean>(callbackGCMRegistration, null, getApplicationContext())
                            .executeTask();
                } else {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService: GCM registration device has already been registered");
                    }
                }
                break;
            case MSG_DEVICE_ADD:
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: simply register device: " + msg.what);
                }
                // No guard here: every MSG_DEVICE_ADD starts its own add-device call.
                new MoEAsyncTask<Void, Boolean>(callbackDeviceAdd, null, getApplicationContext()).executeTask();
                break;
            case MSG_TRACK_EVENT:
                Event event = (Event) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: track event: " + event.getEventAsJSON()); 
                }
                new MoEAsyncTask<Event, Void>(callbackTrackEvent, event, getApplicationContext()).executeTask();
                break;
            case MSG_INAPP_SHOWN:
                InAppMessage inapp = (InAppMessage) msg.obj;
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: in app shown: " + inapp.cid);
                new MoEAsyncTask<InAppMessage, Void>(callbackInAppShown, inapp, getApplicationContext()).executeTask();
                break;
            case MSG_SYNC_INAPP:
                // Returns instead of breaking; the error log here is written even when DEBUG is
                // off.
                if (mServerSyncInProgress) {
                    Log.e(MoEHelper.TAG, "MoEService: Server sync is already in progress");
                    return;
                }
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: sync in app messages event");
                new MoEAsyncTask<Void, InAppMessage>(callbackGetInApps, null, getApplicationContext())
                        .executeTask();
                // Raised once the task has been handed off; only callbackGetInApps.onTaskCompleted
                // or resetStates lower it.
                mServerSyncInProgress = true;
                break;
            case MSG_AUTO_TRIGGER:
                Event ev = (Event) msg.obj;
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: autro trigger event: " + ev.mAction);
                new MoEAsyncTask<Event, InAppMessage>(callbackAutoTriggerEvent, ev, getApplicationContext())
                        .executeTask();
                break;
            case MSG_ACTIVITY_START:
                // Saved before the task starts, so later in-app selection uses the activity that
                // is now in front.
                mCurrentActivityName = (String) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG,
                            "MoEService: performing task related to activity start mCount: " + MoEHelper.ACTIVITY_COUNT
                                    + " mCurrentActivityName: " + mCurrentActivityName);
                }
                new MoEAsyncTask<String, Void>(callbackActivityStart, mCurrentActivityName, getApplicationContext())
                        .executeTask();
                break;
            case MSG_ACTIVITY_STOP:
                String stoppedActivity = (String) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG,
                            "MoEService: activity stopped, mCount: " + MoEHelper.ACTIVITY_COUNT + " stoppedActivity: "
                                    + stoppedActivity);
                }
                new MoEAsyncTask<String, Void>(callbackActivityStop, stoppedActivity, getApplicationContext())
                        .executeTask();
                break;
            case MSG_NOTIFICATION_CLICKED:
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: perfomring task related to notification clicked");
                // The payload is a decimal string, for example "42" parses to 42L. A non-numeric
                // string throws NumberFormatException here.
                Long gtime = Long.parseLong((String) msg.obj);
                new MoEAsyncTask<Long, Void>(callbackMessageClicked, gtime, getApplicationContext())
                        .executeTask();
                break;
            case MSG_SEND_INTERACTION_DATA:
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: Sending interaction data because the controller asked me to");
                new MoEAsyncTask<Void, Boolean>(callbackSendInteractionData, null, getApplicationContext())
                        .executeTask();
                break;
            case MSG_CHECK_INAPP:
                // Checking stored in-apps is skipped while a server fetch runs, because that fetch
                // ends by choosing an in-app from the refreshed store itself.
                if (!mServerSyncInProgress) {
                    if (DEBUG)
                        Log.d(MoEHelper.TAG, "MoEService: Checking in app messages to show");
                    new MoEAsyncTask<Void, InAppMessage>(callbackCheckInApp, null, getApplicationContext())
                            .executeTask();
                } else {
                    if (DEBUG)
                        Log.d(MoEHelper.TAG, "MoEService: Server sync in progress");
                }
                break;
            case MSG_GET_GEO_FENCES:
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: Get geo fences for the supplied geo location");
                GeoLocation location = (GeoLocation) msg.obj;
                new MoEAsyncTask<GeoLocation, Void>(callbackGetGeoFences, location, getApplicationContext())
                        .executeTask();
                break;
            case MSG_SEND_INSTALL_EVENT:
                // Lets only one install call run at a time; callbackFirstRun clears the flag when
                // it completes.
                if (!mInstallInProgress) {
                    if (DEBUG)
                        Log.d(MoEHelper.TAG, "MoEService: Install triggerred");
                    mInstallInProgress = true;
                    new MoEAsyncTask<Void, InAppMessage>(callbackFirstRun, null, getApplicationContext())
                            .executeTask();
                }
                break;
            case MSG_SET_INAPP_CLICKED:
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: Inapp message clicked");
                }
                InAppMessage clickedInApp = (InAppMessage) msg.obj;
                new MoEAsyncTask<InAppMessage, Void>(callBackInAppClicked, clickedInApp, getApplicationContext())
                        .executeTask();
                break;
            case MSG_INBOX_ITEM_CLICKED:
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: Ubox item clicked");
                }
                // The payload is JSON text; callbackInboxItemClicked reads gcm_campaign_id and _id
                // from it.
                String load = (String) msg.obj;
                new MoEAsyncTask<String, Void>(callbackInboxItemClicked, load, getApplicationContext())
                        .executeTask();
                break;    
            default:
                Log.d(MoEHelper.TAG, "Unknown messages");
                break;
        }
    }

    /**
     * CALLBACKS
     */
    MoEAsyncTask.AsyncCallbacks<Event, Void> callbackTrackEvent = new MoEAsyncTask.AsyncCallbacks<Event, Void>() {

        @Override
        public Void doInBackground(Context c, Event data) {
            // The event is stored first. If its attributes contain USER_ATTRIBUTE_UNIQUE_ID,
            // interaction data is sent at once by calling the other callback's doInBackground
            // directly, so that callback's onTaskCompleted is not run on this path.
            MoEDAO.getInstance(c).addEvent(data, c);
            JSONObject attrs = data.mAttrs;
            if (null != attrs && attrs.has("USER_ATTRIBUTE_UNIQUE_ID")) {
                callbackSendInteractionData.doInBackground(c, null);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void result) {

        }
    };

    MoEAsyncTask.AsyncCallbacks<Event, InAppMessage> callbackAutoTriggerEvent = new MoEAsyncTask.AsyncCallbacks<Event, InAppMessage>() {

        @Override
        public InAppMessage doInBackground(Context context, Event data) {
            // The event is stored locally before the server is asked whether it triggers a smart
            // in-app. The returned message, or null, is passed on to onTaskCompleted.
            MoEDAO.getInstance(context).addEvent(data, context);
            return APIManager.logASmartEvent(context, data);
        }

        @Override
        public void onTaskCompleted(Context c, InAppMessage response) {
            if (null == response)
                return;
            // Marked smart so that a later click does not update a stored in-app row. It is sent
            // with extra_result_code 1.
            response.isSmart = true;
            Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
            resultIntent.putExtra("extra_result_code", 1);
            resultIntent.putExtra("show_inapp", response);
            if (DEBUG)
                Log.d(MoEHelper.TAG, "MoEService:callbackAutoTriggerEvent--> Sending in app to Controller for showing");
            LocalBroadcastManager.getInstance(c).sendBroadcast(resultIntent);
        }

    };

    MoEAsyncTask.AsyncCallbacks<String, Void> callbackActivityStart = new MoEAsyncTask.AsyncCallbacks<String, Void>() {
        @Override
        public Void doInBackground(Context c, String data) {
            // A null or empty name skips the start event but still lets the GAID check below run.
            if (!TextUtils.isEmpty(data)) {
                trackActivityStates("EVENT_ACTION_ACTIVITY_START", data, c);
            }

            // Runs once per reset cycle. It removes expired local data, compares and sends the
            // GAID and limit-ad-tracking values, and queues any pending install referrer as a user
            // attribute. The referrer is then removed so it is sent only once.
            if (mNeedToCheckForGAIDChange) {
                MoEDAO.getInstance(c).removeExpiredData(c);
                checkGoogleAdvertisementIDAndUpdate(c);
                String installReferrer = MoEHelperUtils.getInstallReferrer(c);
                if (!TextUtils.isEmpty(installReferrer)) {
                    setUserAttributeInternal("INSTALL_REFERRER_MOE", installReferrer, c);
                    MoEHelperUtils.removeInstallReferrer(c);
                }
            } else {
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackActivityStart--> No Need to check GAID");
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void result) {

        }

    };

    MoEAsyncTask.AsyncCallbacks<String, Void> callbackActivityStop = new MoEAsyncTask.AsyncCallbacks<String, Void>() {
        @Override
        public Void doInBackground(Context c, String data) {
            // The stop event is always recorded. Only when ACTIVITY_COUNT reads zero at this point
            // is interaction data sent inline, scheduled sending cancelled and the service state
            // reset.
            trackActivityStates("EVENT_ACTION_ACTIVITY_STOP", data, c);
            if (MoEHelper.ACTIVITY_COUNT == 0) {
                callbackSendInteractionData.doInBackground(c, null);
                MoEController.cancelDataSending(c);
                resetStates();
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void result) {

        }
    };

    MoEAsyncTask.AsyncCallbacks<Void, InAppMessage> callbackCheckInApp = new MoEAsyncTask.AsyncCallbacks<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context c, Void data) {
            // Reads the stored in-apps, passing the false flag through unchanged, and chooses one
            // with the same rules used after a server fetch.
            ArrayList<InAppMessage> inapps = MoEDAO.getInstance(c).getAllStoredInApps(c, false);
            return parseAndReturnInAppToShow(inapps, c);
        }

        @Override
        public void onTaskCompleted(Context c, InAppMessage result) {
            if (null != result) {
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                // Uses the same result code 2 as callbackGetInApps, so the receiver treats an
                // in-app chosen from the store and one chosen after a fetch alike.
                resultIntent.putExtra("extra_result_code", 2);
                resultIntent.putExtra("show_inapp", result);
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackCheckInApp--> Sending in app to Controller for showing");
                LocalBroadcastManager.getInstance(c).sendBroadcast(resultIntent);
            } else {
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackCheckInApp--> No Inapp message to be shown");
            }
        }
    };

    private boolean mInstallInProgress = false;

    /*
     * Get in apps from the server.
     */
    MoEAsyncTask.AsyncCallbacks<Void, InAppMessage> callbackGetInApps = new MoEAsyncTask.AsyncCallbacks<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context c, Void data) {
            // The last update timestamp is read before the fetch and passed to
            // fetchInAppCampaigns.
            long last_update_timestamp = MoEUtils.getLastInAppupdate(c);
            boolean hasLocationPermission = MoEUtils.hasPermission(c, "android.permission.ACCESS_FINE_LOCATION")
                    || MoEUtils.hasPermission(c, "android.permission.ACCESS_COARSE_LOCATION");
            // With either location permission, geo-fences are requested for a GeoLocation at 0, 0
            // before in-apps are fetched.
            if (hasLocationPermission) {
                // get geo-fences
                GeoLocation geoLocation = new GeoLocation(0, 0);
                APIManager.getGeoFences(c, geoLocation);
            }
            boolean hasInAppsInServer = APIManager.fetchInAppCampaigns(c, last_update_timestamp);
            // The update time is saved only when fetchInAppCampaigns returns true. Otherwise the
            // stored list is not read and nothing is shown.
            if (hasInAppsInServer) {
                // set the last update time setting
                MoEUtils.setLastInappUpdateTime(System.currentTimeMillis(), c);
                // get all the inapps
                ArrayList<InAppMessage> inapps = MoEDAO.getInstance(c).getAllStoredInApps(c, false);
                return parseAndReturnInAppToShow(inapps, c);
            } else {
                return null;
            }
        }

        @Override
        public void onTaskCompleted(Context c, InAppMessage inapp) {

            if (null != inapp) {
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", 2);
                resultIntent.putExtra("show_inapp", inapp);
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackGetInApps--> Sending in app to Controller for showing");
                LocalBroadcastManager.getInstance(c).sendBroadcast(resultIntent);
            } else {
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: callbackGetInApps-> Found no in app message to be shown");
            }
            // Cleared whether or not an in-app was found, so the next MSG_SYNC_INAPP can start a
            // fetch.
            mServerSyncInProgress = false;
        }

    };

    MoEAsyncTask.AsyncCallbacks<Void, Boolean> callbackSendInteractionData = new MoEAsyncTask.AsyncCallbacks<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context c, Void data) {
            // A pending install referrer is queued as a user attribute and removed before the
            // send, so it goes out with this batch.
            String installReferrer = MoEHelperUtils.getInstallReferrer(c);
            if (!TextUtils.isEmpty(installReferrer)) {
                setUserAttributeInternal("INSTALL_REFERRER_MOE", installReferrer, c);
                MoEHelperUtils.removeInstallReferrer(c);
            }
            // The Boolean from sendInteractionData reaches onTaskCompleted only when this callback
            // runs as its own task, not when another callback calls doInBackground directly.
            return MoEController.sendInteractionData(c);
        }

        @Override
        public void onTaskCompleted(Context c, Boolean result) {
            if (null != result && result == Boolean.TRUE) {
                // Scheduled sending is cancelled only after a send that returned true; on false or
                // null it stays scheduled.
                MoEController.cancelDataSending(c);
            }
        }
    };

    // Notification clicked callback
    MoEAsyncTask.AsyncCallbacks<Long, Void> callbackMessageClicked = new MoEAsyncTask.AsyncCallbacks<Long, Void>() {
        @Override
        public Void doInBackground(Context c, Long data) {
            // Marks the stored message with this time as clicked; the time comes from the string
            // in MSG_NOTIFICATION_CLICKED.
            MoEDAO.getInstance(c).setMessageClickedByTime(data, c);
            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void result) {

        }
    };

    MoEAsyncTask.AsyncCallbacks<InAppMessage, Void> callBackInAppClicked = new MoEAsyncTask.AsyncCallbacks<InAppMessage, Void>() {

        @Override
        public Void doInBackground(Context c, InAppMessage data) {

            // The click is recorded as an IN_APP_CLICKED event carrying the campaign id. If the
            // JSON fails, the row update below still runs.
            JSONObject newJson = new JSONObject();
            try {
                newJson.put("gcm_campaign_id", data.cid);
                trackEventInternal("IN_APP_CLICKED", newJson, c);
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEService:callBackInAppClicked", e);
            }

            // Smart in-apps, those flagged by the auto-trigger and install callbacks, are not
            // marked in the store. Only other in-apps have their row updated by _id.
            if (!data.isSmart) {
                MoEDAO.getInstance(c).setInappClicked(data._id, c);
            }

            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void result) {

        }
    };

    // GCM callback interface
    MoEAsyncTask.AsyncCallbacks<Void, Boolean> callbackGCMRegistration = new MoEAsyncTask.AsyncCallbacks<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context c, Void senderId) {
            boolean isSuccessful = APIManager.getAndUpdateGCMRegistration(c);
            return isSuccessful;
        }

        @Override
        public void onTaskCompleted(Context c, Boolean result) {
            // On success, the device is marked registered, the scheduled-registration flag is
            // cleared, the retry counter is reset to 1, and result code 4 is broadcast. On
            // failure, another registration call is scheduled and the device is marked
            // unregistered.
            if (null != result && result == Boolean.TRUE) {
                MoEUtils.setDeviceRegistered(c, true);
                MoEUtils.setRegistrationScheduled(MoEService.this.getApplicationContext(), false);
                MoEUtils.saveCurrentExponentialCounter(c, 1);
                // if successful, tell the controller to flush its queue
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", 4);
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackGCMRegistration--> flush queue");
                LocalBroadcastManager.getInstance(c).sendBroadcast(resultIntent);
            } else {
                MoEController.scheduleDeviceRegistrationCall(c);
                MoEUtils.setDeviceRegistered(c, false);
            }
            // Set in both branches, so a later MSG_REGISTER_GCM may try again.
            REGISTRATION_STATE = STATE_COMPLETED;
        }
    };

    // Device add callback
    MoEAsyncTask.AsyncCallbacks<Void, Boolean> callbackDeviceAdd = new MoEAsyncTask.AsyncCallbacks<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context c, Void data) {
            // Without a stored push id, no request is made and false is returned, so
            // onTaskCompleted schedules another registration call.
            String pushId = MoEUtils.getPushId(c);
            if (TextUtils.isEmpty(pushId)) {
                return false;
            } else {
                // On success, the device is marked registered and the retry counter reset here in
                // the background step. onTaskCompleted only broadcasts result code 4.
                boolean isSuccessful = APIManager.addDevice(c);
                if (isSuccessful) {
                    MoEUtils.setDeviceRegistered(c, true);
                    MoEUtils.saveCurrentExponentialCounter(c, 1);
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public void onTaskCompleted(Context c, Boolean result) {
            if (null != result && result == Boolean.TRUE) {
                // if successful, tell the controller to flush its queue
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", 4);
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackGCMRegistration--> flush queue");
                LocalBroadcastManager.getInstance(c).sendBroadcast(resultIntent);
            } else {
                MoEController.scheduleDeviceRegistrationCall(c);
                MoEUtils.setDeviceRegistered(c, false);
            }
        }
    };

    // Callback to update in app count
    MoEAsyncTask.AsyncCallbacks<InAppMessage, Void> callbackInAppShown = new MoEAsyncTask.AsyncCallbacks<InAppMessage, Void>() {
        @Override
        public Void doInBackground(Context c, InAppMessage data) {
            // Updates the stored row by _id with the shown_count carried in the message; the
            // result is only logged.
            boolean ret = MoEDAO.getInstance(c).setInappShown(data._id, data.shown_count, c);
            if (DEBUG)
                Log.d(MoEHelper.TAG, "MoEServices:callbackInAppShown:In App message was updated: " + ret);
            return null;
        }

        @Override
        public void onTaskCompleted(Context c, Void response) {
            // DO NOTHING
        }

    };


    MoEAsyncTask.AsyncCallbacks<GeoLocation, Void> callbackGetGeoFences = new MoEAsyncTask.AsyncCallbacks<GeoLocation, Void>() {

        @Override
        public Void doInBackground(Context context, GeoLocation data) {
            // Asks for geo-fences for the location exactly as it came in the message.
            APIManager.getGeoFences(context, data);
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {

        }
    };

    // Install event callback
    MoEAsyncTask.AsyncCallbacks<Void, InAppMessage> callbackFirstRun = new MoEAsyncTask.AsyncCallbacks<Void, InAppMessage>() {

        @Override
        public InAppMessage doInBackground(Context context, Void data) {
            InAppMessage install = APIManager.logInstallEvent(context);
            return install;
        }

        @Override
        public void onTaskCompleted(Context context, InAppMessage receivedInApp) {
            // Cleared before the result is checked, so the next MSG_SEND_INSTALL_EVENT can start
            // another call after a null result.
            mInstallInProgress = false;
            if (null != receivedInApp) {
                // Marked smart like auto-trigger results and sent with extra_result_code 3.
                receivedInApp.isSmart = true;
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", 3);
                resultIntent.putExtra("show_inapp", receivedInApp);
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService:callbackFirstRun--> Sending in app to Controller for showing");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            } else {
                if (DEBUG)
                    Log.d(MoEHelper.TAG, "MoEService: callbackFirstRun --> Found no in app message to be shown");
            }
        }
    };

    MoEAsyncTask.AsyncCallbacks<String, Void> callbackInboxItemClicked = new MoEAsyncTask.AsyncCallbacks<String, Void>() {

        @Override
        public Void doInBackground(Context context, String data) {
            try {
                // The payload must contain gcm_campaign_id and _id. A missing key throws
                // JSONException and skips every later step. For example, a missing _id still
                // leaves the click event recorded, but neither inbox table is updated.
                JSONObject jsonMsg = new JSONObject(data);
                // set the event item_clicked occured for this item
                JSONObject trackJson = new JSONObject();
                String cid = jsonMsg.getString("gcm_campaign_id");
                trackJson.put("gcm_campaign_id", cid);
                // log the click event in server
                trackEventInternal("EVENT_ACTION_INBOX_LIST_ITEM_CLICK", trackJson, context);
                // set the item clicked in the inbox DB
                String _id = jsonMsg.getString("_id");
                // _id is used twice: parsed as a long for the message table and appended as text
                // to the unified inbox URI, so both rows are expected to share that id.
                MoEDAO.getInstance(context).setMessageClicked(Long.parseLong(_id), context);
                // mark clicked in the unified inbox
                ContentValues values = new ContentValues();
                // msgclicked is set to 1 on the row named by the content URI with _id appended; no
                // selection is passed, so the path alone picks the row.
                values.put("msgclicked", 1);
                context.getContentResolver()
                        .update(MoEDataContract.UnifiedInboxEntity.getContentUri(context).buildUpon().appendPath(_id).build(), values,
                                null, null);
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEService: callbackInboxItemClicked --> Could not read from payload", e);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {

        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG)
            Log.d(MoEHelper.TAG, "MoEService:Unbinding service");
        // Only logs; none of the flags or the current activity name are reset on unbind.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Log.d(MoEHelper.TAG, "MoEService: service destroyed");
        // Only logs before the default teardown; tasks already started are not cancelled here.
        super.onDestroy();
    }
}
