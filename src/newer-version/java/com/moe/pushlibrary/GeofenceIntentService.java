/*
 * Receives geofence transition intents, decodes them into a GeofencingEvent, and reports each
 * triggering fence to MoEController.registerGeofenceHit with the transition type. IntentService
 * runs onHandleIntent on its worker thread, one intent at a time. Null events, events with errors
 * and transition types other than enter, exit or dwell are logged and dropped without registering
 * anything.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.moe.pushlibrary.internal.MoEController;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Registers geo fence hits for the triggering geo fences of a transition.
 */
public class GeofenceIntentService extends IntentService {

    /**
     * Application debug mode
     */
    private static final boolean DEBUG = MoEHelper.APP_DEBUG;


    public GeofenceIntentService() {
        // The name passed to IntentService names its worker thread.
        super("geo-fence-transitions-service");

    }


    /**
     * Handle intents with geo fence transitions data
     *
     * @param intent Intent with geo fence transition metadata
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A null event has no transition data, so the intent is logged and dropped.
        if (null == geofencingEvent) {
            Log.e(MoEHelper.TAG, "GeofenceIntentService:Null geo fence transition event");
            return;
        }

        // On an error event, only the error code's readable string is logged; the transition type
        // and fences are never read.
        if (geofencingEvent.hasError()) {
            Log.e(MoEHelper.TAG, "GeofenceIntentService:"
                    + "Received geo fence transition intent with error"
                    + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "GeofenceIntentService:Received geo fence transition intent");
        }
        // The same transition type is passed with every fence hit taken from this event.
        final int geoTransitionType = geofencingEvent.getGeofenceTransition();
        switch (geoTransitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // A null or empty fence list registers nothing and falls through to the break
                // below.
                if (null != triggeringGeofences && !triggeringGeofences.isEmpty()) {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "GeofenceIntentService:"
                                + "Received geo fences count: " + triggeringGeofences.size());
                    }

                    for (Geofence fence : triggeringGeofences) {
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG, "GeofenceIntentService:"
                                    + "Registering geo fencing hit for GeoId: "
                                    + fence.getRequestId());
                        }

                        // The boolean result alone decides the loop's path; for fences A, B and C
                        // where B fails, A and B are attempted but C never is.
                        boolean success = MoEController.registerGeofenceHit(
                                fence.getRequestId(), geoTransitionType, getApplicationContext());

                        if (success) {
                            continue;
                        }
                        // stop registering the remaining fences after the first failure
                        Log.e(MoEHelper.TAG, "GeofenceIntentService:Failed response");
                        break;
                    }
                }
                // Without this break, handled transitions would fall into the default case and log
                // a spurious error.
                break;
            default:
                Log.e(MoEHelper.TAG, "GeofenceIntentService:"
                        + "Transition type was not in our interest: " + geoTransitionType);

        }
    }

}
