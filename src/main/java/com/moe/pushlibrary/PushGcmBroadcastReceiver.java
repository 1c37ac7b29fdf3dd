/*
 * After PushGCMReceiverHook.onReceiveHook returns for a broadcast, the receiver sets RESULT_OK as
 * the broadcast's result code, whatever the hook did.
 */
package com.moe.pushlibrary;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM broadcasts and hands them to PushGCMReceiverHook.
 */
public class PushGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushGCMReceiverHook.onReceiveHook(context, intent);
        setResultCode(android.app.Activity.RESULT_OK);        
    }
}
