/*
 * Turns request intents into controller calls on a background service: onHandleIntent picks
 * exactly one MoEController action by which marker key is present in the intent's extras, checked
 * in a fixed order. The receiver hook starts it with startWakefulService for notification display,
 * received tracking and GCM registration, and the branches for those keys release the wake lock
 * with completeWakefulIntent afterwards. Any exception is caught, logged in debug builds and
 * followed by a wake lock release.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.utils.MoEHelperUtils;

/**
 * MoE worker service handles all async operations with the all other components
 * like broadcast receiver etc.
 *
 */
public class MoEWorker extends IntentService {
    public final static int REQ_CODE_SEND_DATA = 123;
    /**
     * These constants are extra keys; only their presence selects a branch, and the shown senders
     * store true under them.
     */
    public final static String EXTRA_SERVICE_TYPE_NOTIFY = "DEAL_WITH_NOTIFICATION";
    public final static String EX_TRACK_NOTIFICATION_RECEIVED = "DEAL_WITH_NOTIFI_TRACKING";
    public final static String EX_TRACK_NOTIFICATION_OPENED = "DEAL_WITH_NOTIFI_OPEN";
    public final static String EXTRA_SERVICE_TYPE_APP_UPDATE = "DEAL_WITH_APP_UPDATE";
    public final static String EXTRA_SERVICE_TYPE_GCM_REG_UPDATE = "DEAL_WITH_GCM_UPDATE";
    public final static String EXTRA_SERVICE_TYPE_LOGOUT = "DEAL_WITH_LOGOUT";
    public final static String EXTRA_SERVICE_TYPE_SEND_DATA = "DEAL_WITH_SENDING_DATA";
    public final static String EXTRA_SERVICE_TYPE_GCM_REGISTER_OR_ADD = "DEAL_WITH_GCM_REG_OR_DEVICE_ADD";

    /**
     * The name is passed to IntentService, which uses it for its worker thread; requests are
     * handled one at a time on that thread.
     */
    public MoEWorker() {
        super("MoEWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches the service request based on the extra key present

        try {
            // An intent with no extras yields null here, so the first containsKey throws; the
            // catch below then still releases the wake lock.
            Bundle extras = intent.getExtras();

            if (MoEHelper.APP_DEBUG)
                MoEHelperUtils.dumpIntentExtras(extras);

            // Order decides when several keys are present: a GCM payload tagged with the notify
            // key is shown even if it also carries a tracking key.
            if (extras.containsKey(EXTRA_SERVICE_TYPE_NOTIFY)) {
                // Service is resosnible to dispatch the gcm notification
                // received first
                if (MoEHelper.APP_DEBUG)
                    Log.d(MoEHelper.TAG,
                            "MoEWorker:handleNotification:GCM payload received");
                MoEController.handleShowNotification(getApplicationContext(), intent);
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } else if (extras.containsKey(EX_TRACK_NOTIFICATION_RECEIVED)) {
                // Track received notifications
                MoEController.trackNotification(intent.getExtras(),
                        getApplicationContext());
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } else if (extras.containsKey(EX_TRACK_NOTIFICATION_OPENED)) {
                MoEController.trackNotificationClicks(getApplicationContext(),
                        intent);
            } else if (extras.containsKey(EXTRA_SERVICE_TYPE_APP_UPDATE)) {
                // Service should handle app update stat
                MoEController.handleAppUpdateEvent(getApplicationContext());
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } else if (extras.containsKey(EXTRA_SERVICE_TYPE_GCM_REG_UPDATE)) {
                // Handle gcm registration event
                MoEController.handleGcmRegistrationEvent(
                        getApplicationContext(),
                        intent.getStringExtra("registration_id"));
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } else if (extras.containsKey(EXTRA_SERVICE_TYPE_LOGOUT)) {
                // Handle logout event
                MoEController.handleLogout(getApplicationContext());
            } else if (extras.containsKey(EXTRA_SERVICE_TYPE_SEND_DATA)) {
                // Handle sending interaction data
                MoEController.sendInteractionData(getApplicationContext());
            }
            //Handle Device register or add
            else if (extras.containsKey(EXTRA_SERVICE_TYPE_GCM_REGISTER_OR_ADD)) {
                MoEController.registerOrAddDevice(getApplicationContext());
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } else {
                if (MoEHelper.APP_DEBUG)
                    Log.e(MoEHelper.TAG, "Did not understand request");
            }
        } catch (Exception e) {
            // For a null intent, getExtras throws and lands here; the null check below keeps the
            // wake lock release from throwing a second time.
            if (MoEHelper.APP_DEBUG)
                Log.e(MoEHelper.TAG, "MoEWorker: onHandleIntent", e);
            // A request that failed still releases the wake lock it was started with.
            if (intent != null)
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

}
