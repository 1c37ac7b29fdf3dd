package com.moe.pushlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.utils.MoEHelperUtils;

/**
 * This class processes any gcm message sent to the app from MoeServer push
 * service and triggers a call to render a notification if the message was sent
 * by moengage platform.
 *
 */
public final class PushGCMReceiverHook {

    private final static boolean DEBUG = MoEHelper.APP_DEBUG;

    private PushGCMReceiverHook() {

    }

    /**
     * This class evaluates the Intent that was received from Google GCM based
     * service. If it was sent by the MoEngage server, then it should return
     * true. If its not an message from MoEngage platform it should return false
     *
     * @param reciverContext c2dm receiver context
     * @param intent         which has the extra parameters
     * @return if the extras indicated that it was sent by moengage or not
     */

    public static boolean onReceiveHook(Context reciverContext, Intent intent) {
        // Both checks throw before any work is done, so a null argument never reaches the dispatch
        // below.
        if (DEBUG)
            Log.d(MoEHelper.TAG,
                    "PushGCMReceiverHook:Start processing GCM intent");
        if (null == reciverContext)
            throw new IllegalArgumentException("Context instance cannot be null");

        if (null == intent)
            throw new IllegalArgumentException("Intent instance cannot be null");

        if (DEBUG)
            MoEHelperUtils.dumpIntentExtras(intent);

        String intentAction = intent.getAction();
        //Return variable set to false by default
        boolean returnFlag = false;
        // The MoEngage check comes before the registration check, so an intent whose extras say
        // push_from=moengage is treated as a notification whatever its action.
        if (isFromMoEngagePlatform(intent)) {
            //Set return variable as true
            returnFlag = true;
            if (DEBUG)
                Log.d(MoEHelper.TAG,
                        "PushGCMReceiverHook:onReceiveHook:handling notification");
            // The received GCM intent itself is redirected: it gets the notify flag and the worker
            // component, so the worker sees every original extra. The caller's intent is modified.
            ComponentName comp = new ComponentName(
                    reciverContext.getPackageName(), MoEWorker.class.getName());
            intent.putExtra(MoEWorker.EXTRA_SERVICE_TYPE_NOTIFY, true);
            WakefulBroadcastReceiver.startWakefulService(reciverContext,
                    (intent.setComponent(comp)));
        }
        //GCM DEVICE REG
        else if (!TextUtils.isEmpty(intentAction)
                && "com.google.android.c2dm.intent.REGISTRATION".equals(intentAction)) {
            //Handle Flow of GCM registration
            returnFlag = true;
            if (DEBUG)
                Log.d(MoEHelper.TAG, "PushGCMReceiverHook:onReceiveHook:registering GCM");
            String regId = intent.getStringExtra("registration_id");
            // A registration broadcast without a registration_id still returns true but starts no
            // work.
            if (null != regId) {
                Intent handleGMCRegIntent = new Intent(reciverContext, MoEWorker.class);
                handleGMCRegIntent.putExtra(MoEWorker.EXTRA_SERVICE_TYPE_GCM_REG_UPDATE, true);
                //Handle GCM registration
                handleGMCRegIntent.putExtra("registration_id", regId);
                WakefulBroadcastReceiver.startWakefulService(reciverContext, handleGMCRegIntent);
            }
        }
        if (DEBUG)
            Log.d(MoEHelper.TAG, "PushGCMReceiverHook:onReceiveHook:MoEngage GCM intent processed");
        // True means this library took the intent (MoEngage push or GCM registration). False means
        // the caller should handle it.
        return returnFlag;
    }


    /**
     * Use this method to manually track you self handled notifications. This
     * method sets the current contexts notification and track it The intent
     * passed in this method should be same as the one was expected when the
     * notification was accessed
     *
     * @param notificationContext which has the payload
     * @param msgBundle           bundle
     */
    public static void trackSelfHandledNotifications(
            final Context notificationContext, Intent msgBundle) {
        // A null msgBundle throws here. Null extras are passed on and end as a logged false, so
        // nothing is tracked.
        Bundle extras = msgBundle.getExtras();
        trackSelfHandledNotifications(notificationContext, extras);
    }

    public static void trackSelfHandledNotifications(
            final Context notificationContext, Bundle extras) {
        if (DEBUG)
            Log.d(MoEHelper.TAG,
                    "PushGCMReceiverHook:trackSelfHandledNotifications:tracking self handled notifications");

        if (isFromMoEngagePlatform(extras)) {
            // The flag is written into the given bundle itself, which is then copied into the
            // worker intent. The worker routes the request by this key.
            extras.putBoolean(MoEWorker.EX_TRACK_NOTIFICATION_RECEIVED, true);
            Intent handleClickIntent = new Intent(
                    notificationContext.getApplicationContext(),
                    MoEWorker.class);
            handleClickIntent.putExtras(extras);
            WakefulBroadcastReceiver.startWakefulService(notificationContext
                    .getApplicationContext(), handleClickIntent);
        }
    }

    /**
     * Check if the message is originated from Moengage server
     *
     * @param intent bundle
     */
    public static boolean isFromMoEngagePlatform(Intent intent) {
        Bundle extras = intent.getExtras();
        return isFromMoEngagePlatform(extras);
    }

    /**
     * Null extras return false and are logged even in release builds.
     */
    public static boolean isFromMoEngagePlatform(Bundle extras) {
        if (null == extras) {
            Log.e(MoEHelper.TAG, "PushGCMReceiverHook:No Intent extra available");
            return false;
        }

        // Only the exact, case-sensitive value "moengage" counts.
        if (extras.containsKey("push_from")
                && extras.getString("push_from").equals("moengage")) {
            //NOTIFICATION FROM MOENGAGE DASHBOARD
            return true;
        }
        //NOT A NOTIFICATION FROM MOENGAGE DASHBOARD.
        return false;
    }

    /**
     * Use this method to tag the gcm intent if not rendered by library.
     * Set this on the pending intent before passing onto the notification
     * builder.
     *
     * @return intent populated with the gcm intent extras for tracking
     */
    public static Intent setMoEngageTagsToIntent(final Intent theFinalIntent,
                                                 final Bundle gcmIntentExtra) {
        if (DEBUG)
            Log.d(MoEHelper.TAG,
                    "PushGCMReceiverHook:setMoEngageTagsToIntent:setting moe tags to intent for tracking");
        // Anything not from MoEngage, including null extras, gets the intent back unchanged.
        if (!PushGCMReceiverHook.isFromMoEngagePlatform(gcmIntentExtra)) {
            Log.e(MoEHelper.TAG,
                    "PushGCMReceiverHook:setMoEngageTagsToIntent:The notification was not sent from MoEngage Platform");
            return theFinalIntent;
        }
        //Validation Checks
        if (null == gcmIntentExtra) {
            Log.e(MoEHelper.TAG,
                    "PushGCMReceiverHook:setMoEngageTagsToIntent:GCM Intent extra payload was not passed, silently rejecting it");
            return theFinalIntent;
        }
        String action = theFinalIntent.getAction();
        // ACTION_VIEW intents come back untouched. Only intents with another action or no action
        // are passed on for tagging.
        if (null != action && (action.equals(Intent.ACTION_VIEW))) {
            Log.e(MoEHelper.TAG,
                    "PushGCMReceiverHook:setMoEngageTagsToIntent:We cannot track if the notification opens a URL in browser");
            return theFinalIntent;
        }
        return MoEController.getPopulatedIntent(theFinalIntent,
                gcmIntentExtra);
    }
}
