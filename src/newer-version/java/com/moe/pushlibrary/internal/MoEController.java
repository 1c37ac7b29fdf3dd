/*
 * Connects app activities to a bound MoEService. The lifecycle calls onStart, onResume and onStop
 * bind the service, count started activities and send numbered Message codes through a Messenger.
 * Requests made before binding, or while logoutInProgress is set, become Runnables on a static
 * pending queue; they are replayed when onServiceConnected runs or a device-added broadcast
 * arrives. Service results return as local broadcasts carrying an in-app message, which the
 * InAppListener shows or which is held until the next onStart. Static methods turn push payloads
 * into notifications and inbox rows, write events to MoEDAO, upload events in batches of 100,
 * handle logout, and set AlarmManager jobs for MoEWorker, including a doubling registration
 * back-off.
 */
package com.moe.pushlibrary.internal;

import static com.moe.pushlibrary.MoEHelper.TAG;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moe.imageLib.ImageCache;
import com.moe.imageLib.ImageFetcher;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.MoEWorker;
import com.moe.pushlibrary.activities.PushTracker;
import com.moe.pushlibrary.exceptions.APIFailedException;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.models.PromotionalMessage;
import com.moe.pushlibrary.models.UnifiedInboxMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.MoEHelperUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class is core class which interacts with the {@link com.moe.pushlibrary.internal.MoEService} it will implicitly start the service and have
 * bindings with it.
 * It also logs the Lifecycle events.
 * </p>
 * 
 *
 */
public final class MoEController {
	/**
	 * Read once when the class is initialized; it gates most of the debug logging below.
	 */
	private final static boolean DEBUG = MoEHelper.APP_DEBUG;
	/**
	 * Set to true by onStart; mResultReceiver shows an in-app message only while this is true.
	 */
	private boolean mActivityVisible = false;
	private MoEHelper.InAppListener mInAppCallback;
	/**
	 * Incremented by each onStart and decremented by each onStop that is not a configuration
	 * change; when it falls to zero or below, onStop unbinds the service and unregisters
	 * mResultReceiver.
	 */
	private int mActivityCount = 0;
	/**
	 * Stops bindMoEService from calling bindService a second time while a bind is pending;
	 * onServiceConnected clears it.
	 */
	private boolean bindInProgress = false;
	/**
	 * Set by fetchInAppMessages; onResume sends the local check (code 11) instead of a fetch only
	 * after this is true.
	 */
	private boolean WAS_SERVER_SYNC_DONE = false;
	/**
	 * Filled in by the constructor; setGeoFencesAroundLatLng refuses to send geo-fence requests
	 * while it is false.
	 */
	private boolean HAS_GOOGLE_PLAY_SERVICES = false;
	/**
	 * Static, so it is shared by every controller; the constructor reads it from MoEUtils and
	 * register forces it to true.
	 */
	static boolean isPushEnabled = false;
	private MoEHelper.MoEContextWrapperBase contextWrapperBase;
	private ImageFetcher GLOBAL_IMAGE_REQUESTOR = null;

	/**
	 * Values the service puts under EXTRAS_RESULT_CODE. Codes 1 and 3 are shown without the
	 * per-screen check and with tracking off, code 2 goes through MoEUtils.shouldShowInapp, and
	 * code 4 only flushes the pending queue.
	 */
	static final int RESULT_CODE_SHOW_SMART_INAPP = 1;
	static final int RESULT_CODE_SHOW_GENERAL_INAPP = 2;
	static final int RESULT_CODE_SHOW_INSTALL_INAPP = 3;
	static final int RESULT_CODE_DEVICE_ADDED = 4;
	/**
	 * Static; the constructor sets it from the stored SDK config and initialize overwrites it with
	 * the value the caller passes.
	 */
	static String mSenderId;
    /**
     * Static and shared by every controller instance. Each entry calls sendMessage again with its
     * captured Message, so a replay that finds the service unbound or a logout running puts the
     * request back on the queue.
     */
    private static ConcurrentLinkedQueue<Runnable> pendingQueue = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * A snapshot taken by the constructor; it is not refreshed when registration later succeeds.
	 */
	static boolean IS_DEVICE_REGISTERED = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; sendMessage uses it only
     * while mBound is true.
     */
    private Messenger mService = null;
    boolean mBound;
    private String mCurrActivityName = null;
    /**
     * Bundle key under which the service's broadcast carries one of the RESULT_CODE_* values.
     */
    static final String EXTRAS_RESULT_CODE = "extra_result_code";

    /**
     * A null wrapper or a null app context returns before any field is set or a bind is started,
     * which leaves contextWrapperBase null.
     */
    public MoEController(MoEHelper.MoEContextWrapperBase contextWrapper, MoEHelper.InAppListener callback) {
        if (null == contextWrapper) {
			return;
		}
        Context ctx = contextWrapper.getAppContext();
        if (null == ctx) {
            return;
        }

        mInAppCallback = callback;
        contextWrapperBase = contextWrapper;

        // Binding is asynchronous: the connection arrives later in mConnection, so messages sent
        // before then go to the pending queue.
        bindMoEService();
        // Passing -1 loads the stored delay into MoEConstants only when the in-memory value is
        // still -1, so a value set earlier in the process is kept.
        updateInAppDelayDuration(ctx, -1);
        isPushEnabled = MoEUtils.isNotificationEnabled(ctx);
        if (MoEHelper.APP_DEBUG) {
            MoEUtils.checkForProperSDKIntegration(ctx);
        }
        MoEUtils.getSDKConfigFromManifest(ctx, false);
        mSenderId = MoEUtils.getSenderId(ctx);
        IS_DEVICE_REGISTERED = MoEUtils.isDeviceRegistered(ctx);
        HAS_GOOGLE_PLAY_SERVICES = MoEUtils.checkPlayServices(ctx);
	}

	public void setInAppListener(MoEHelper.InAppListener callback) {
		mInAppCallback = callback;
	}

	public void setAppBaseContextWrapper(MoEHelper.MoEContextWrapperBase ctx) {
		contextWrapperBase = ctx;
	}

    /**
     * -1 means "load, don't set". Any other value, including 0, is written both to MoEConstants
     * and to storage. For example, a call with 30 sets both to 30, and a later call with -1 keeps
     * 30 because the in-memory value is no longer -1.
     */
    public static void updateInAppDelayDuration(Context con, int delayDuration) {

        if (DEBUG) {
            Log.d(TAG, "MoEController: updateInAppDelayDuration to: " + delayDuration);
        }
        if (-1 != delayDuration) {
            MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = delayDuration;
            MoEUtils.setInAppDelayDuration(con, delayDuration);
        } else {
            if (MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS == -1) {
                MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = MoEUtils.getInAppDelayDuration(con);
            }
        }
	}

    /**
     * Hands serviceName to MoEUtils; showNotification later checks shouldPassNotification and
     * starts the class named by getPassServiceName instead of posting a notification itself.
     */
    public static void bypassPushNotifications(Context context, String serviceName) {
        MoEUtils.passNotification(serviceName, context);
	}

    /**
     * Runs from onServiceConnected, before the queue is flushed. When the app handles push
     * registration itself, it sends code 2 only if a push id is already stored. Otherwise it sends
     * code 1 only when the device is unregistered and no registration is scheduled.
     */
    private void checkAndAddDevice() {
        Context context = contextWrapperBase.getAppContext();

        if (MoEUtils.isSkipGCMRegistration(context)) {
            if (!TextUtils.isEmpty(MoEUtils.getPushId(context))) {
                sendMessage(Message.obtain(null, 2, null));
            } else {
                if (DEBUG) {
                    Log.e(TAG, "MoEController:GCM registration token is not available");
                }
            }
        } else {
            if (!MoEUtils.isDeviceRegistered(context)) {
                // device is not registered check if its scheduled or not

                if (!MoEUtils.isRegistrationScheduled(context)) {
                    // The scheduled flag is set before sending, so a later reconnect does not send
                    // code 1 again while one is pending. registerOrAddDevice and
                    // scheduleDeviceRegistrationCall clear the flag or keep it set.
                    MoEUtils.setRegistrationScheduled(context, true);
                    sendMessage(Message.obtain(null, 1, null));
                }
            }
        }
    }

    /**
     * Receives the bind result. onServiceConnected calls checkAndAddDevice before
     * processPendingQueue, so a registration request reaches the service ahead of the requests
     * queued while it was unbound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            bindInProgress = false;
            mService = new Messenger(service);
            mBound = true;
            if (DEBUG) {
                Log.d(TAG, "MoEController:Service connected");
            }

            // mBound is already true here, so the message checkAndAddDevice sends goes straight to
            // the service instead of to the queue.
            checkAndAddDevice();

            // Now flush pending tasks
            processPendingQueue();

        }

        // Clearing mBound makes later sendMessage calls queue their requests and ask
        // bindMoEService to bind again.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (DEBUG) {
                Log.d(TAG, "MoEController:Service disconnected");
            }
            mService = null;
            mBound = false;
        }
    };

    /**
	 * <p>
	 * Runs the queued requests as long as {@link com.moe.pushlibrary.internal.MoEService} is bound
	 * </p>
	 * @category Internal
	 */
    private void processPendingQueue() {
        // Polls while the service stays bound and stops at the first poll after mBound turns
        // false. The loop count comes from a size snapshot, so requests re-queued by a replay are
        // not looped over endlessly.
        if (!pendingQueue.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "MoEController:Found pending tasks, Total count: " + pendingQueue.size());
            }
            // Requests added to the queue after this snapshot, for example by a replayed Runnable,
            // wait for the next flush.
            int size = pendingQueue.size();
            while (size >= 0) {
                if (mBound) {
                    Runnable req = pendingQueue.poll();
                    size--;
                    if (null != req) {
                        req.run();
                    }
                } else {
                    break;
                }
            }
        }
	}

    /**
     * Holds the newest in-app message that arrived while in-apps were suppressed; onStart tries it
     * once and then clears it.
     */
    private InAppMessage missedInApp = null;
    /**
     * True for general in-apps, so onStart checks shouldShowInapp again against the new screen and
     * shows the message tracked. False for smart and install in-apps, which are shown untracked
     * without that check.
     */
    private boolean isSkippedInAppRegular = true;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered by onStop when the
     * activity count reaches zero, so results that arrive with no activity started are not
     * received.
     */
    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // InApp message results
            Bundle resultData = intent.getExtras();
            int resultCode = resultData.getInt(EXTRAS_RESULT_CODE);
            if (DEBUG) {
                Log.d(TAG, "MoEController:Received result from service");
            }

            // A device-added result carries no in-app message; the flush sends the requests that
            // waited on registration.
            if (resultCode == RESULT_CODE_DEVICE_ADDED) {
                if (DEBUG) {
                    Log.d(TAG, "MoEController: Flushing queue FOR DEVICE ADD COMPLETION");
                }
                processPendingQueue();
                return;
            }

            // The key can be present with a null value, which the service uses when it has no
            // in-app message to show.
            if (resultData.containsKey("show_inapp")) {
                InAppMessage inapp = (InAppMessage) resultData.get("show_inapp");
                if (null == inapp) {
                    if (DEBUG) {
                        Log.d(TAG, "MoEController: No InApp Message found");
                    }
                    return;
                }

                if (DEBUG) {
                    Log.d(TAG, "MoEController: InAppMessage: " + inapp.dump());
                }
                // A suppressed result replaces any message already parked in missedInApp, so only
                // the newest one is kept for onStart.
                if (suppressInApp) {
                    if (DEBUG) {
                        Log.d(TAG, "MoEController:In app is suppressed for this screen");
                    }
                    // if not shown now show next time
                    missedInApp = inapp;
                    // For example, resultCode 1 gives false and onStart shows the message
                    // untracked; resultCode 2 gives true and onStart checks the message again
                    // before showing it tracked.
                    isSkippedInAppRegular = !(resultCode == RESULT_CODE_SHOW_SMART_INAPP || resultCode == RESULT_CODE_SHOW_INSTALL_INAPP);
                    return;
                }

                boolean shouldShowInApp = true;
                boolean trackInApp = true;

                // Codes other than 1, 2 and 3 leave both flags true, so such a message is shown
                // tracked without the per-screen check.
                if (resultCode == RESULT_CODE_SHOW_SMART_INAPP || resultCode == RESULT_CODE_SHOW_INSTALL_INAPP) {
                    trackInApp = false;
                } else if (resultCode == RESULT_CODE_SHOW_GENERAL_INAPP) {
                    shouldShowInApp = MoEUtils.shouldShowInapp(inapp, context, mCurrActivityName);
                }
                if (DEBUG) {
                    Log.d(TAG, "MoEController: onReceiveResult:mActivityVisible: " + mActivityVisible
                            + " shouldShowInApp: " + shouldShowInApp);
                }
                // mInAppCallback is whichever listener the constructor or setInAppListener stored
                // last.
                if (mActivityVisible && shouldShowInApp) {
                    mInAppCallback.showInAppMessage(inapp, trackInApp);
                }
            } else {
                Log.wtf(TAG, "MoEController: Bundle should contain in app extras");
            }

        }
	};

	// for result communication from MoEService
	IntentFilter mResultFilter = new IntentFilter(ACTION_PROCESS_RESULT);
	private static final String INTENT_EXTRA_SHOW_INAPP = "payload";
	/**
	 * The action the service's broadcast must carry to match mResultFilter and reach
	 * mResultReceiver.
	 */
	static final String ACTION_PROCESS_RESULT = "com.moe.pushlibrary.internal.result.receiver";

    /**
	 * This function will put the {@link android.os.Message} in Android's message queue to communicate with
	 * {@link com.moe.pushlibrary.internal.MoEService}
	 * 
	 * @category Internal
	 */
    private void sendMessage(Message msgToSend) {
        // handleLogout sets flushRequired. The first sendMessage afterwards replays the requests
        // queued during logout before it handles its own message, so their order is kept.
        if (flushRequired) {
            flushRequired = false;
            processPendingQueue();
        }

        // While a logout runs, every request is queued even if the service is bound, so nothing
        // reaches the service while its tables are cleared.
        if (logoutInProgress) {
            addRequestToQueue(msgToSend);
            return;
        }

        // The unbound path starts a bind and queues the message for onServiceConnected to replay.
        // Code 1 is the exception: addRequestToQueue drops it.
        if (!mBound) {
            if (DEBUG) {
                Log.e(TAG, "MoEController:sendMessage --> Service not bound");
            }
            bindMoEService();
            addRequestToQueue(msgToSend);
        } else {
            if (DEBUG) {
                Log.e(TAG, "MoEController:sendMessage --> Dispatching task to worker: " + msgToSend.what);
            }
            // A RemoteException is only logged; the message is dropped, not queued again.
            try {
                mService.send(msgToSend);
            } catch (RemoteException e) {
                Log.e(TAG, "MoEController:sendMessage", e);
            }
        }
	}

    /**
     * Null messages are ignored. Code 1 is never queued, because once the service binds,
     * checkAndAddDevice decides on its own whether to send it.
     */
    private void addRequestToQueue(final Message msgToSend) {
        if (null == msgToSend) {
            return;
        }

        if (msgToSend.what == 1) {
            if (DEBUG) {
            Log.e(TAG, "MoEController:addRequestToQueue --> rejecting GCM registration request cause it is handled");
            }
            return;
        }

        if (DEBUG) {
            Log.e(TAG, "MoEController:addRequestToQueue --> Adding msg: " + msgToSend.what + " to queue; is logout in progess: "
                    + logoutInProgress);
        }
        // The Runnable keeps this same Message and calls sendMessage with it at replay time, so
        // the logout and binding checks are applied again at that point.
        pendingQueue.add(new Runnable() {

            @Override
            public void run() {
                sendMessage(msgToSend);
            }
        });
    }

    /**
	 * Checks for in app messages if available.
	 */
	public void checkForInAppMessages() {
        // The result comes back later through mResultReceiver, not as a return value.
        Message msg = Message.obtain(null, 11);
        sendMessage(msg);
	}

    /**
	 * <p>
	 * Initializes SDK if not already done.
	 * If already initialized it warns user that SDK is already initialized
	 * </p>
	 * 
	 * @param sender_id
	 * @param app_unique_id
	 * @param hasOffers_id
	 * @category Public
	 */
    @Deprecated
    public void initialize(String sender_id, String app_unique_id, String hasOffers_id) {
        // The sender id and app details are saved on every call, even after initialization; an
        // already set initialized flag only skips the final step.
        mSenderId = sender_id;
        Context context = contextWrapperBase.getAppContext();
        // save data
        MoEUtils.saveAppDetails(sender_id, app_unique_id, hasOffers_id, context);

		if (MoEUtils.isInitialized(context)) {
			if (DEBUG) {
				Log.d(TAG, "MoEController:Already initialized");
			}
            return;
		}

		if (DEBUG) {
			Log.d(TAG, "MoEController:SDK being initialized");
		}
        MoEUtils.setIsInitialized(true, context);

	}

	/**
	 * This method should be called from the first <b>*Activity*</b> of all your apps.
	 * 
	 * @param drawableId This drawable resource id will be used to send notification icon path to <b>*MoEService*</b>.
	 * 
	 * @category Public
	 */

    @Deprecated
    public void register(int drawableId) {
        // The flag and the notification icon are set before the sender-id check, so both are
        // stored even when registration is skipped.
        isPushEnabled = true;
        Context con = contextWrapperBase.getAppContext();
        MoEUtils.setNotificationIcon(drawableId, con);
        if (TextUtils.isEmpty(MoEUtils.getSenderId(con))) {
            Log.e(TAG, "MoEController:Sender ID is not available so skipping registration");
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "MoEController:asking service to register for GCM");
        }
        // If the service is unbound, addRequestToQueue drops this code 1; after binding,
        // checkAndAddDevice decides whether to send its own.
        Message msg = Message.obtain(null, 1, null);
        sendMessage(msg);
    }

    /**
	 * Handle on activity start.
	 */
	public void onStart(final Activity activity, Intent extraIntent) {
        // The null check comes first because the activity supplies both the context and the intent
        // used below.
        if (null == activity) {
            Log.e(TAG, "MoEController:onStart activity instance is null");
            return;
        }
        // A non-null extraIntent replaces the activity's own intent for the push-click checks
        // below.
        final Intent intent = null == extraIntent ? activity.getIntent() : extraIntent;

        // Set application context
        contextWrapperBase.setAppContext(activity.getApplicationContext());

        if (DEBUG) {
            Log.d(TAG, "MoEController:onStart ----");
            MoEHelperUtils.dumpIntentExtras(intent);
        }

        // registeredReceiver stops a second registration when several activities call onStart;
        // onStop clears it once the count reaches zero.
        if (!registeredReceiver) { // as there can be many user's calling onStart in a lifecycle
            Context ctx = activity.getApplicationContext();
            if (null != ctx) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity
                        .getApplicationContext());
                if (null != lbm) {
                    lbm.registerReceiver(mResultReceiver, mResultFilter);
                    registeredReceiver = true;
                }
            }
        }
        // Paired with the decrement in onStop; the count decides when onStop unbinds the service.
        mActivityCount++;

        mCurrActivityName = activity.getClass().getName();
        mActivityVisible = true;
        // Code 7 carries the activity class name in obj; onStop sends code 8 with the name stored
        // here.
        Message msg = Message.obtain(null, 7, 0, 0);
        msg.obj = mCurrActivityName;
        sendMessage(msg);

        // If any inapp was missed initially let us try to show it again
        Context context = activity.getApplicationContext();
        // A general message is checked again against the newly started screen and shown tracked; a
        // smart or install message is shown untracked. missedInApp is cleared in both cases, so a
        // held message gets one try.
        if (null != missedInApp) {
            // try to show if it can be shown!
            InAppMessage temp = missedInApp;
            if (isSkippedInAppRegular) {
                if (MoEUtils.shouldShowInapp(temp, context, mCurrActivityName)) {
                    mInAppCallback.showInAppMessage(temp, true);
                }
            } else {
                mInAppCallback.showInAppMessage(temp, false);
            }
            missedInApp = null;
        }
        final Context applicationContext = activity.getApplicationContext();
        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean isClickFromInbox = false;
                // The value "inbox" is the one handleInboxMessageClick puts under "from". Such
                // opens still set the push-received flag but skip click tracking below.
                if ((extras.containsKey("from"))) {
                    if (extras.getString("from").equals("inbox"))
                        isClickFromInbox = true;
                }
                // showNotification and getPopulatedIntent add this marker, so its presence means
                // the activity was opened from a push.
                if (extras.containsKey("NOTIFICATION_RECEIVED_MOE")) {

                    // This flag makes showDialogAfterPushClick, called from onResume, show the
                    // campaign dialog once.
                    MoEUtils.setPushReceived(true, applicationContext);
                    // proceed only if it is not from inbox
                    if (!isClickFromInbox) {
                        String geoId = null;
                        String uniqueId = null;

                        if (extras.containsKey("gcm_geo_id")) {

                            geoId = extras.getString("gcm_geo_id");

                        }

                        if (extras.containsKey("gcm_uniqueId")) {

                            uniqueId = extras.getString("gcm_uniqueId");

                        }
                        try {
                            JSONObject newJSON = new JSONObject();
                            newJSON.put("gcm_campaign_id", extras.getString("gcm_campaign_id"));

                            if (geoId != null) {
                                newJSON.put("gcm_geo_id", geoId);
                            }
                            if (uniqueId != null) {
                                newJSON.put("gcm_uniqueId", uniqueId);
                            }
                            // isAttribute is false, so a click action listed as a smart trigger
                            // also sends code 6.
                            MoEController.this.trackEvent("NOTIFICATION_CLICKED_MOE",
                                    newJSON, false);
                            MoEUtils.setLastPushClickedAtTime(System.currentTimeMillis(), applicationContext);

                            // The receive time stamped by showNotification is sent as a String in
                            // obj with code 9.
                            if (extras.containsKey("MOE_MSG_RECEIVED_TIME")) {
                                long gtime = extras.getLong("MOE_MSG_RECEIVED_TIME");
                                Message msgNotify = Message.obtain(null,
                                        9,
                                        String.valueOf(gtime));
                                sendMessage(msgNotify);

                            }

                            // Removing the marker from the activity's own intent keeps a later
                            // onStart with that intent from counting the click again.
                            activity.getIntent()
                                    .removeExtra("NOTIFICATION_RECEIVED_MOE");
                        } catch (JSONException e) {
                            Log.e(TAG, "MoEController:onStart", e);
                        }
                    }
                }
            }
        }

	}

    private void bindMoEService() {
        // Three guards prevent a second bind: already bound, no context wrapper, or a bind still
        // pending.
        if (mBound) {
            Log.d(TAG, "MoEController:Already bound to service");
            return;
        }
        if (null == contextWrapperBase) {
            Log.d(TAG, "MoEController:Context is null cannot bind service now.");
            return;
        }
        if (bindInProgress) {
            if (DEBUG) {
                Log.d(TAG, "MoEController:Service binding in progress");
            }
            return;
        }
        // Stays true until onServiceConnected, so calls in between only queue their requests.
        bindInProgress = true;
        Log.i(TAG, "MoEController:Binding MoEService");
        Intent intent = new Intent(contextWrapperBase.getAppContext(), MoEService.class);
        // BIND_AUTO_CREATE creates MoEService if it is not running; the result arrives in
        // mConnection.
        contextWrapperBase.getAppContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * @param activity Logs Activity On Stop Event
	 * @param isConfigurationChange
	 */
    public void onStop(final Activity activity, boolean isConfigurationChange) {
        // Returns before code 8 is sent and before the count changes, so the service stays bound
        // across the recreate.
        if (isConfigurationChange) {
            if (DEBUG) {
                Log.d(TAG, "Activity is changing configuration so not unbinding service");
            }
            return;
        }
        // Suppression is reset on each real stop, so it covers only the screen that turned it on.
        suppressInApp = false;
        Message msg = Message.obtain(null, 8, mCurrActivityName);
        sendMessage(msg);
        mActivityCount--;

        LocalBroadcastManager lbm = null;
        Context ctx = activity.getApplicationContext();
        if (null != ctx) {
            lbm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        }
        // When the last started activity stops, the service is unbound, a data sync is scheduled
        // 15 seconds ahead, and the receiver is unregistered. The static pending queue is kept for
        // the next bind.
        if (mActivityCount <= 0) {
            if (mBound) {
                Log.d(TAG, "MoEController:Unbinding MoEService");
                contextWrapperBase.getAppContext().unbindService(mConnection);
                mBound = false;
            }

            scheduleDataSending(activity.getApplicationContext());

            if (null != lbm) {
                lbm.unregisterReceiver(mResultReceiver);
            }
            registeredReceiver = false;

            if (DEBUG) {
                Log.d(TAG, "Pending QueueSize: " + pendingQueue.size());
            }
        }
	}

	/**
	 * Tracks whether mResultReceiver is registered, so repeated onStart calls register it once.
	 */
	private boolean registeredReceiver = false;	/**
												 * Handle on activity resume.
												 */
    public void onResume(Activity activity, boolean isActivityRecreated) {

        // Passing true on a recreate, such as rotation, keeps the push dialog from being shown
        // again.
        if (!isActivityRecreated) { // call only when activity has been freshly launched
            showDialogAfterPushClick(activity);
        }

        if (!suppressInApp) {
            // 900000 ms is 15 minutes. For example, with a server fetch already done and the last
            // update 10 minutes ago, code 11 is sent; at 20 minutes, or on the first resume after
            // construction, fetchInAppMessages sends code 5.
            if (!(System.currentTimeMillis() - MoEUtils.getLastInAppupdate(activity.getApplicationContext())
                    > 900000L) && WAS_SERVER_SYNC_DONE) {

                if (DEBUG) {
                    Log.d(TAG, "MoEController: Check in app messages");
                }
                checkForInAppMessages();
            } else {

                if (DEBUG) {
                    Log.d(TAG, "MoEController: Fetch in app message");
                }
                fetchInAppMessages();
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "In app is suppressed");
            }
        }

	}

	/**
	 * Fetches latest in app message and shows
	 * it if it is not already served
	 */
    public void fetchInAppMessages() {
        // Set before sending, so a fetch that is only queued still counts as done for the next
        // onResume.
        WAS_SERVER_SYNC_DONE = true;
        Message msg = Message.obtain(null, 5, 0, 0);
        sendMessage(msg);
	}

    /**
     * When true, onResume makes no in-app request and mResultReceiver moves results into
     * missedInApp; onStop sets it back to false.
     */
    private boolean suppressInApp = false;

	/**
	 * Prevents In App from being shown when activity is resumed or a push campaign is clicked
	 * 
	 * @param suppress
	 */
	public void suppressInAppMessagesHere(boolean suppress) {
		suppressInApp = suppress;
	}

	/**
	 * Let's you know details about in app whether it is in suppressed mode or
	 * not
	 * 
	 * @return whether In App is suppressed or not
	 */
	public boolean isInAppSuppressed() {
		return suppressInApp;
	}

    private void showDialogAfterPushClick(Activity activity) {

        // The flag is cleared before the dialog is shown, so each push click gives the dialog at
        // most once.
        boolean isCampaignDialog = MoEUtils.isPushReceived(activity.getApplicationContext());

        if (isCampaignDialog) {
            MoEUtils.setPushReceived(false, activity.getApplicationContext());
            Bundle extras = activity.getIntent().getExtras();

            // Only the exact string "true" under gcm_show_dialog shows a dialog; with a coupon
            // code present it is the coupon dialog, otherwise a plain alert with an OK button.
            if (extras != null
                    && extras.containsKey("gcm_show_dialog")
                    && (extras.getString("gcm_show_dialog").equals("true"))) {

                if (extras.containsKey("gcm_coupon_code")) {
					MoEUtils.showCouponDialog(
							extras.getString("gcm_alert"),
							extras.getString("gcm_coupon_code"), activity);
				} else {
					MoEUtils.showNormalDialogWithOk(extras.getString("gcm_alert"), activity);
				}

            }
        }
    }

	/**
	 * Detect and log fragment events
	 * 
	 * @param activity
	 * @param name
	 */

    public void onFragmentStart(final Activity activity, String name) {

        final JSONObject activityJson = new JSONObject();
        try {
            // The name is stored under FRAGMENT_NAME and sent through trackEvent, so a matching
            // smart trigger also fires.
            activityJson.put("FRAGMENT_NAME", name);
            MoEController.this.trackEvent("EVENT_ACTION_FRAGMENT_START", activityJson, false);

        } catch (JSONException e) {
            Log.e(TAG, "MoEController:trackActivitySeen", e);
        }
    }

    /**
	 * Detect and log fragment events
	 * 
	 * @param activity
	 * @param name
	 */
    public void onFragmentStop(final Activity activity, String name) {

        final JSONObject activityJson = new JSONObject();
        try {
            activityJson.put("FRAGMENT_NAME", name);
            MoEController.this.trackEvent("EVENT_ACTION_FRAGMENT_STOP", activityJson, false);

        } catch (JSONException e) {
            Log.e(TAG, "MoEController:trackActivitySeen", e);
        }
    }

    /**
     * The stored list is split on ';' and compared by exact, case-sensitive equality. For example,
     * list "A;B" matches action "B" but not "b"; a null list matches nothing.
     */
    private boolean isSmartTriggerEvent(String action) {
        String list = MoEUtils.getSmartTriggerList(contextWrapperBase.getAppContext());
        if (null == list) {
            if (DEBUG) {
                Log.d(TAG, "MoEController:No smart triggers found");
            }
            return false;
        }
        if (DEBUG) {
            Log.d(TAG, "MoEController:Checking smart trigger list: " + list);
        }
        String[] triggers = list.split(";");

        for (String trigger : triggers) {
            if (action.equals(trigger)) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Logging an event into the database.
	 * 
	 * @param action the action on which event was fired
	 * @param metaData the event related details in JSONObject
	 */
	public void trackEvent(String action, JSONObject metaData, boolean isAttribute) {
        // The event gets the current time in milliseconds as a string, plus MoEUtils.getDate().
        Event event = new Event(action, metaData, Long.toString(System.currentTimeMillis()), MoEUtils.getDate());
        // Attribute updates are never checked as smart triggers. For example, a non-attribute
        // action found in the trigger list sends code 6 and then code 3, and both messages carry
        // the same Event object.
        if (!isAttribute && isSmartTriggerEvent(action)) {
            if (DEBUG) {
                Log.d(TAG, "MoEController:Notifying service to act on auto trigger");
            }
            Message msg = Message.obtain(null, 6);
            msg.obj = event;
            sendMessage(msg);
        }

        if (DEBUG) {
            Log.d(TAG, "MoEController:Notifying service to act on a track event");
        }
        Message msg = Message.obtain(null, 3);
        msg.obj = event;
        sendMessage(msg);
	}

    /**
	 * Setting the user attributes.
	 * 
	 * @param metaData the user data in JSONObject
	 */
    public void setUserAttribute(JSONObject metaData) {
        // Passing true keeps attribute updates out of the smart-trigger check, so only code 3 is
        // sent.
        trackEvent("EVENT_ACTION_USER_ATTRIBUTE", metaData, true);
	}

    /**
	 * Setting the user's location as a user attribute
	 * 
	 * @param lat the latitude
	 * @param lng the longitude
	 */
    public void setUserLocation(double lat, double lng) {

        final JSONObject metaData = new JSONObject();
        try {
            // For example, lat 12.5 and lng 77.25 give "12.5,77.25".
            String loc = Double.toString(lat) + "," + Double.toString(lng);
            metaData.put("USER_ATTRIBUTE_USER_LOCATION", loc);
            trackEvent("EVENT_ACTION_USER_ATTRIBUTE", metaData, true);
        } catch (JSONException e) {
            Log.e(TAG, "MoEController:setUserLocation", e);
        }
	}

    public void setGeoFencesAroundLatLng(GeoLocation locationData) {
        // Without Play services the request is logged and dropped, not queued.
        if (!HAS_GOOGLE_PLAY_SERVICES) {
            Log.e(TAG, "Play services not installed so skipping setting geo fences");
            return;
        }
        Message msg = Message.obtain(null, 12, locationData);
        sendMessage(msg);
	}

	/**
	 * Gets the unread in app message count.
	 * 
	 * @return unread message count.
	 */
    public int getUnreadMessageCount() {
        // Reads the count straight from MoEDAO on the calling thread, without the service.
        return MoEDAO.getInstance(contextWrapperBase.getAppContext()).getUnreadMessageCount(contextWrapperBase.getAppContext());
	}

	/**
	 * Tracks when in app message's close button is tapped by the user.
	 * 
	 * @param cid - The in app message content ID.
	 */
	public void trackInAppCloseButtonClicked(String cid) {
		JSONObject newJson = new JSONObject();
		try {
			newJson.put("gcm_campaign_id", cid);
			trackEvent("IN_APP_CLOSE_CLICKED", newJson, false);
		} catch (JSONException e) {
			Log.e(TAG, "MoEController:trackInAppCloseButtonClicked", e);
		}
	}

	/**
	 * Tracks when an in app is clicked by the user
	 * 
	 * @param inappMsg - The clicked in app message.
	 */
    public void trackInAppClicked(InAppMessage inappMsg) {
        if (DEBUG) {
            Log.d(TAG, "MoEController:Iin app click being logged");
        }
        // The whole message object goes to the service in obj with code 14.
        Message msg = Message.obtain(null, 14);
        msg.obj = inappMsg;
        sendMessage(msg);
	}

    /**
	 * Pushes interaction data to server
	 */
    public void sendInteractionData() {
        Message msg = Message.obtain(null, 10);
        sendMessage(msg);
	}

    public void inAppShown(InAppMessage inapp, boolean isNudgeHit) {
        JSONObject newJson = new JSONObject();
        try {
            newJson.put("gcm_campaign_id", inapp.cid);
            trackEvent("IN_APP_SHOWN", newJson, false);
        } catch (JSONException e) {
            Log.e(TAG, "MoEController:trackInAppShown", e);
        }

        // A nudge hit records the shown event and sends code 4 but does not store the shown time
        // for this campaign.
        if (!isNudgeHit) {
            MoEUtils.setInAppShownAtTime(System.currentTimeMillis(), contextWrapperBase.getAppContext(), inapp.cid);
        }

        Message msg = Message.obtain(null, 4);
        msg.obj = inapp;
        sendMessage(msg);
    }

    public void setUserPresentInChat(boolean isActive) {
        // showNotification reads this flag and does not post chat notifications while it is true;
        // the inbox row is still stored.
        MoEUtils.setUserPresent(contextWrapperBase.getAppContext(), isActive);
    }

	/**
	 * Handle uBox item clicked.
	 * 
	 * @param cid the payload of the clicked item
	 */
    public void uboxItemClicked(String cid) {
        // A null or empty cid sends nothing.
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        Message msg = Message.obtain(null, 15);
        msg.obj = cid;
        sendMessage(msg);
    }

    public void setExistingUser(boolean isExisting, Context con) {
        boolean isInstallRegistered = MoEUtils.isInstallRegistered(con);
        int currentVersion = MoEUtils.getAppVersion(con);
        if (isExisting) {
            int prevVersion = MoEUtils.getStoredAppVersion(con);
            // For an existing user, an unchanged stored app version returns at once. For example,
            // stored 10 and current 11 store 11 and track UPDATE with VERSION_FROM 10 and
            // VERSION_TO 11.
            if (currentVersion == prevVersion) {
                return;
            }
            MoEUtils.setStoredAppVersion(con, currentVersion);
            // probably user has updated an app
            try {
                JSONObject eventObj = new JSONObject();
                eventObj.put("VERSION_FROM", prevVersion);
                eventObj.put("VERSION_TO", currentVersion);
                trackEvent("UPDATE", eventObj, false);
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.e(TAG, "MoEController:setExistingUser:tracking update", e);
                }
            }
        } else {
            // A new user is reported once, as long as MoEUtils reports the install as not yet
            // registered; the INSTALL event adds the referrer only when one is stored.
            if (!isInstallRegistered) {
                try {
                    // Code 13 is sent before the INSTALL event; if the service is unbound, both
                    // are queued in that order.
                    sendMessage(Message.obtain(null, 13, 0, 0));
                    JSONObject eventObj = new JSONObject();
                    String referrer = MoEHelperUtils.getInstallReferrer(con);
                    if (!TextUtils.isEmpty(referrer)) {
                        eventObj.put("INSTALL_REFERRER_MOE", referrer);
                    }
                    eventObj.put("VERSION", currentVersion);
                    eventObj.put("sdk_ver", 515);
                    // time of installation
                    eventObj.put("INSTALLED_TIME", System.currentTimeMillis());
                    eventObj.put("os", "ANDROID");
                    trackEvent("INSTALL", eventObj, false);
                } catch (JSONException e) {
                    if (DEBUG) {
                        Log.e(TAG, "MoEController:setExistingUser:tracking update", e);
                    }
                }
            }
        }
	}

    public static void sendAcknowledgement(Context con) {
        APIManager.sendAcknowledgement(con);
	}

    /**
     * The static entry point for an incoming GCM intent. Only MESSAGE_TYPE_MESSAGE payloads are
     * acted on: those with "inapp" are stored for later display, and others need a campaign id to
     * become a notification. Send-error and deleted types are only logged.
     */
    public static void handleShowNotification(Context applicationContext, Intent intent) {
        // Extract the payload from the message
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(applicationContext);
        // The getMessageType() intent parameter must be the intent you
        // received in your BroadcastReceiver.
        // Filter messages based on message type. Since it is likely that
		// GCM will be
        // extended in the future with new message types, just ignore any
        // message
        // types you're not interested in, or that you don't recognize.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (DEBUG) {
                    Log.d(TAG, "MoEController:handleGCMIntent -->Error in sending message");
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (DEBUG) {
                    Log.d(TAG,
                            "MoEController:handleGCMIntent -->Server deleted some pending collapsible messages");
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (DEBUG) {
                    Log.d(TAG, "MoEController:handleGCMIntent -->Extras: " + extras.toString());
                }
                // InApp message
                if (extras.containsKey("inapp")) {
                    // An in-app payload is stored in the database; showing it later goes through
                    // the service and mResultReceiver.
                    Log.i(TAG, "MoEController:handleGCMIntent -->InApp Messaging request received");
                    saveInappMessage(extras, applicationContext);
				} else {
                    // A payload without a campaign id is only logged and produces no notification
                    // or inbox row.
                    if (extras.containsKey("gcm_campaign_id")) {
                        if (DEBUG) {
                            Log.d(TAG, "MoEController:handleGCMIntent -->Not In app messaging has campaign id");
                        }
                        showNotification(extras, applicationContext);
                    } else {
                        Log.i(TAG, "MoEController:handleGCMIntent -->No Campaign ID or not inapp messaging");
                    }
                }
            }
        }
    }

    /**
     * Stores an in-app payload that has a "cid". "params" must parse as JSON, and the optional
     * numeric fields arrive as strings. Any parse failure is caught by the generic handler below,
     * so the message is dropped.
     */
    private static void saveInappMessage(Bundle extras, Context ctx) {
        try {
            InAppMessage newMessage = new InAppMessage();

            if (extras.containsKey("cid")) {
                newMessage.params = new JSONObject(extras.getString("params"));
                newMessage.cid = extras.getString("cid");
                if (extras.containsKey("msgttl")) {
                    newMessage.ttl = Long.valueOf(extras.getString("msgttl"));
                }
                if (extras.containsKey("msg_max_times")) {
                    newMessage.max_times = Integer
                            .valueOf(extras.getString("msg_max_times"));
                }
                if (extras.containsKey("msg_delay_in_secs")) {
                    newMessage.delay_in_secs = Integer.valueOf(extras.getString("msg_delay_in_secs"));
                }

                // Stored through MoEDAO on the calling thread; nothing is sent to the service
                // here.
                MoEDAO.getInstance(ctx).addInAppMsg(newMessage, ctx);
            } else {
                Log.e(TAG, "MoEController:saveInappMessage-->In app does not have cid, ignoring it");
            }
        } catch (Exception e) {
            Log.e(TAG, "MoEController:saveInappMessage-->Exception in push", e);
        }
    }

    /**
     * Builds an inbox item and a system notification from a push bundle. Campaign pushes and chat
     * messages are set up differently. Pass-through and silent pushes leave early, and the
     * remaining pushes are posted, stored and tracked.
     */
    private static void showNotification(Bundle extras, Context context) {
        if (extras != null && extras.containsKey("gcm_campaign_id")) {
            UnifiedInboxMessage item = new UnifiedInboxMessage();
            boolean isChatMessage = false;
            // Without "isChat" the bundle is a campaign push; with it, the bundle is a chat
            // message sent to one user.
            if (!extras.containsKey("isChat")) {
                String cur_push_campaign_id = extras.getString("gcm_campaign_id");
                String last_push_campaign_id = MoEUtils.getLastPushCampaignId(context);

                if (DEBUG) {
                    Log.d(TAG, "MoEController:showNotification-->cur_push_campaign_id: " + cur_push_campaign_id
                            + " last_push_campaign_id: " + last_push_campaign_id);
                }

                // Only the last stored campaign id is compared. For example, deliveries "c1", "c1"
                // drop the second, while "c1", "c2", "c1" show all three.
                if (cur_push_campaign_id.equals(last_push_campaign_id)) {
                    Log.e(TAG, "MoEController:showNotification-->Last campaign ID and current campaign ID is same");
                    return;
                } else {
                    MoEUtils.setLastPushCampaignId(extras.getString("gcm_campaign_id"), context);
                }
                // Campaign items use type 5 and the arrival time as gtime; without msgttl a fixed
                // constant ttl is used.
                item.messageType = 5;
                item.gtime = System.currentTimeMillis();
                item.setTimestamp(item.gtime);
                if (extras.containsKey("msgttl")) {
                    item.msgTtl = Long.valueOf(extras.getString("msgttl"));
                } else {
                    item.msgTtl = 16057696211000L;
                }
            } else {
                isChatMessage = true;
                if (extras.containsKey("unique_id")) {
                    String sentFor = extras.getString("unique_id");
                    String thisUser = MoEUtils.getUUID(context);
                    // A chat addressed to another unique id is dropped; an absent or null
                    // unique_id is accepted.
                    if (null != sentFor && !sentFor.equals(thisUser)) {
                        if (DEBUG) {
                            Log.d(TAG, "Not sent for : " + sentFor + " this user is: " + thisUser);
                        }
                        return;
                    }
                }
                MoEUtils.setLastChatUpdatedNow(context);
                item.messageType = Integer.parseInt(extras.getString("msg_type"));
                // The payload timestamp is in seconds. For example, "120" gives gtime 120000 ms.
                item.gtime = Long.parseLong(extras.getString("timestamp")) * 1000;
                item.msg_id = extras.getString("msg_id");
                item.setTimestamp(item.gtime);
                if (DEBUG) {
                    Log.d(TAG, "Timestamp is: " + item.timestamp);
                }
                // The ttl is 90 days after gtime: 90*24*60*60*1000 = 7776000000 ms.
                item.msgTtl = item.gtime + (90l * 24 * 60 * 60 * 1000);
            }

            String notificationType = extras.getString("gcm_notificationType");
            // This check comes before any database write, so a push without a type leaves no trace
            // except the stored campaign id.
            if (notificationType == null) {
                Log.e(TAG, "MoEController:showNotification-->Notification Type is NULL");
                return;
            }

			// make it analogous to click of a notification.
            extras.putLong("MOE_MSG_RECEIVED_TIME", System.currentTimeMillis());
            // onStart and trackNotificationClicks look for these two extras when the PushTracker
            // intent opens an activity, and they are also saved into item.details below.
            extras.putString("NOTIFICATION_RECEIVED_MOE", "true");

            if (DEBUG) {
                Log.d(TAG, "MoEController:showNotification-->Setting notification received attributes "
                        + extras.toString());
            }

            // In pass-through mode the stamped bundle goes to the app's named service and receipt
            // is still tracked, but no notification or inbox row is made. If the class is not
            // found, the error is logged and nothing is tracked.
            if (MoEUtils.shouldPassNotification(context)) {

                if (DEBUG) {
                    Log.d(TAG, "MoEController:showNotification--> Should pass notification, so skipp processing");
                }
                try {
                    Intent pass_service = new Intent(context,
                            Class.forName(MoEUtils.getPassServiceName(context)));
                    pass_service.putExtras(extras);
                    context.startService(pass_service);
                    if (DEBUG) {
                        Log.d(TAG, "MoEController:showNotification--> Passing on to app service");
                    }

				// trigger events

                    trackNotification(extras, context);
                } catch (ClassNotFoundException e) {

                    Log.e(TAG, "MoEController:showNotification--> error while passing information to app service", e);
                }
                return;
            }

            Intent pushTrackerIntent = null;
            // A silent push is only acknowledged to the server; it is not stored, tracked or
            // posted.
            if (notificationType.equals("gcm_silentNotification")) {
                APIManager.sendAcknowledgement(context);
                if (DEBUG) {
                    Log.d(TAG, "MoEController:showNotification-->Silent notification");
                }
                return;
            } else {
                pushTrackerIntent = new Intent(context, PushTracker.class);
            }
            // This key is removed before the extras are copied into the PushTracker intent.
            extras.remove("DEAL_WITH_NOTIFICATION");
            pushTrackerIntent.putExtras(extras);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            pushTrackerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // In SINGLE mode every campaign notification uses this id, so a new one replaces the
            // one on screen.
            int notificationId = 17987;

            MoEHelper.NOTIFICATION_TYPE nType = MoEUtils.getNotificationType(context);
            // Per-message keys override the stored notification type, and chat messages are forced
            // to SINGLE.
            if (extras.containsKey("gcm_notification_single") || isChatMessage) {
                nType = MoEHelper.NOTIFICATION_TYPE.SINGLE;
            } else if (extras.containsKey("gcm_notification_multiple")) {
                nType = MoEHelper.NOTIFICATION_TYPE.MULTIPLE;
            }

            // MULTIPLE mode takes the stored counter and stores it plus one. For example, a stored
            // 40 makes this notification use 40 and the next one 41.
            if (MoEHelper.NOTIFICATION_TYPE.MULTIPLE == nType) {
                notificationId = MoEUtils.getLastNotificationID(context);
                MoEUtils.setLastNotificationID(context, notificationId + 1);
            }

            /*
			 * Now contentTitle is a text in bold. contentText is a text
			 * below the contentTitle.
			 */
            // The notification id is the request code, so each notification shown beside another
            // (MULTIPLE mode) keeps its own extras instead of the newest one's.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                    pushTrackerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The title appears in bold with the alert text below it; auto-cancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context)
                    .setContentTitle(extras.getString("gcm_title"))
                    .setContentText(extras.getString("gcm_alert"))
                    .setAutoCancel(true);
            int ic = MoEUtils.getNotificationIcon(context);
            int lic = MoEUtils.getNotificationLargeIcon(context);
            // gcm_privacy and gcm_priority arrive as strings and are parsed with Integer.parseInt
            // before reaching the builder.
            if (extras.containsKey("gcm_privacy")) {
                mBuilder.setVisibility(Integer.parseInt(extras.getString("gcm_privacy")));
            }

            if (extras.containsKey("gcm_priority")) {
                mBuilder.setPriority(Integer.parseInt(extras.getString("gcm_priority")));
            }

            if (extras.containsKey("gcm_category")) {
                mBuilder.setCategory(extras.getString("gcm_category"));
            }
            // Without gcm_ticker, the title is used as the ticker text.
            if (extras.containsKey("gcm_ticker")) {
                mBuilder.setTicker(extras.getCharSequence("gcm_ticker"));
            } else {
                mBuilder.setTicker(extras.getString("gcm_title"));
            }
            ImageFetcher mImageFetcher = null;
            // Below Lollipop the large-icon resource, when non-zero, is used as the small icon and
            // no bitmap is set. From Lollipop on, the small icon is ic, and the large bitmap comes
            // from the gcm_l_ic URL, falling back to the lic resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (0 != lic) {
                    mBuilder.setSmallIcon(lic);
                } else {
                    mBuilder.setSmallIcon(ic);
                }
            } else {
                mBuilder.setSmallIcon(ic);
                Bitmap bmpLargeIcon = null;

                if (extras.containsKey("gcm_l_ic")) {
                    String nLrgIcon = extras.getString("gcm_l_ic");
                    if (TextUtils.isEmpty(nLrgIcon)) {
                        bmpLargeIcon = BitmapFactory.decodeResource(context.getResources(), lic, null);
                    } else {
                        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context,
                                "moe_images");
                        cacheParams.setMemCacheSizePercent(0.25f);
                        mImageFetcher = new ImageFetcher(context, -1);
                        mImageFetcher.addImageCache(cacheParams);
                        // The fetcher is kept in mImageFetcher, so the big-picture step below
                        // reuses it and its cache instead of building another.
                        bmpLargeIcon = mImageFetcher.processBitmap(nLrgIcon);
                        if (null == bmpLargeIcon) {
                            bmpLargeIcon = BitmapFactory.decodeResource(context.getResources(), lic, null);
                        }
                    }
                } else if (0 != lic) {
                    bmpLargeIcon = BitmapFactory.decodeResource(context.getResources(), lic, null);
                }
                if (null != bmpLargeIcon) {
                    mBuilder.setLargeIcon(bmpLargeIcon);
                }
            }
            boolean willPlaySound = true;
            Uri tone = null;
            if (extras.containsKey("gcm_sound_disabled")) {
                willPlaySound = false;
            } else if (extras.containsKey("gcm_notification_tone_system")) {
                tone = Settings.System.DEFAULT_NOTIFICATION_URI;
            } else if (extras.containsKey("gcm_notification_tone")) {
                String ringtone = extras.getString("gcm_notification_tone");
                if (!TextUtils.isEmpty(ringtone)) {
                    tone = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + ringtone);
                } else if (DEBUG) {
                    Log.d(TAG, "Notification tone is not required");
                }
            } else {
                tone = MoEUtils.getNotificationTone(context);
            }
            if (willPlaySound) {
                mBuilder.setSound(tone);
            }

            // With an image URL the big-picture style is used, with the alert text as summary; if
            // the bitmap cannot be fetched, big text is used instead. Type 7 is set either way.
            if (extras.containsKey("gcm_image_url")) {
                if (null == mImageFetcher) {
                    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context,
                            "moe_images");
                    cacheParams.setMemCacheSizePercent(0.25f);
                    mImageFetcher = new ImageFetcher(context, -1);
                    mImageFetcher.addImageCache(cacheParams);
                }
                Bitmap new_bitmap = mImageFetcher.processBitmap(extras.getString("gcm_image_url"));
                if (null == new_bitmap) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("gcm_alert") + " "));

                } else {
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(new_bitmap)
                            .setSummaryText(
                                    extras.getString("gcm_alert")));
                }
                // The coupon check below runs after this, so a push with both an image and a
                // coupon is stored as type 6.
                item.messageType = 7;
            } else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("gcm_alert") + " "));
            }

            if (extras.containsKey("gcm_action_title")) {
                // The action button uses the app's drawable named "icon" and opens the same
                // PendingIntent as the notification body.
                mBuilder.addAction(context.getResources().getIdentifier("icon", "drawable",
                        context.getPackageName()), extras.getString("gcm_action_title"), contentIntent);
            }

            if (extras.containsKey("gcm_coupon_code")) {
                item.messageType = 6;
            }

            // Chat notifications share a fixed id, so a new chat message replaces the previous
            // chat notification without touching campaign ones; a chat sync with the server is
            // also started.
            if (isChatMessage) {
                notificationId = 1325;

                APIManager.syncChatMessages(context);
                if (extras.containsKey("linkify")) {
                    item.linkify = extras.getString("linkify");
                }
            }
            // The stamped bundle is stored as JSON in the inbox row, with author "Crm" and status
            // 0.
            item.details = MoEUtils.convertBundletoJSONString(extras);
            item.author = "Crm";
            item.status = 0;
            MoEDAO.getInstance(context).addChatMessage(context, item);

           /*
		    * If you don't add PendingIntent to the notification, nothing
			 * will happen when you touch the notification. 'contentIntent'
			 * specifies what to happen when the user clicks on the
			 * notification.
			 */

            mBuilder.setContentIntent(contentIntent);
            Notification notification = mBuilder.build();
            // A chat notification is posted only while the user is not flagged as present; the row
            // above is stored either way.
            if (isChatMessage) {
                if (!MoEUtils.isUserPresent(context)) {
                    mNotificationManager.notify(notificationId, notification);
                }
            } else {
                mNotificationManager.notify(notificationId, notification);
            }

            // Receipt is tracked even for a chat notification that was not posted.
            trackNotification(extras, context);

            if (DEBUG) {
                Log.d(TAG, "MoEController:showNotification --> Notification posted");
            }
        } else {
            Log.e(TAG,
                    "MoEController:showNotification--> no campaign ID so skipping to show notification");
        }
	}

    /**
     * Writes the message row and a NOTIFICATION_RECEIVED_MOE event straight to MoEDAO, without the
     * service, then runs the batch upload on the calling thread. A bundle without a campaign id is
     * only logged.
     */
    public static void trackNotification(Bundle extras, Context con) {

        if (extras.containsKey("gcm_campaign_id")) {

            // write message in db
            MoEDAO.getInstance(con).addNewMessage(MoEDAO.getMessageContentFromBundle(extras, con), con);

            String campaign = extras.getString("gcm_campaign_id");
            JSONObject newJson = new JSONObject();

            try {
                newJson.put("gcm_campaign_id", campaign);

                // Geo id and unique id are added only when they are present and non-empty.
                if (extras.containsKey("gcm_geo_id")) {

                    String geoId = extras.getString("gcm_geo_id");
                    if (!TextUtils.isEmpty(geoId)) {
                        newJson.put("gcm_geo_id", geoId);
                    }
                }

                if (extras.containsKey("gcm_uniqueId")) {

                    String uniqueId = extras.getString("gcm_uniqueId");
                    if (!TextUtils.isEmpty(uniqueId)) {
                        newJson.put("gcm_uniqueId", uniqueId);
                    }
                }

                Event event = new Event("NOTIFICATION_RECEIVED_MOE", newJson, Long.toString(System.currentTimeMillis()),
                        MoEUtils.getDate());
                MoEDAO.getInstance(con).addEvent(event, con);
                MoEUtils.setNotificationReceived(con, true);
                // The upload does nothing when DATA_SYNC_STATE shows a sync already running.
                sendInteractionData(con);

            } catch (JSONException e) {
				Log.e(TAG, "MoEController:trackNotification", e);
            } catch (Exception e) {
                Log.e(TAG, "MoEController:trackNotification", e);
            }

        } else {
            Log.e(TAG, "MoEController:trackNotification: Campaign ID not found in bundle, not logging it");
        }
	}

    /**
     * A static counterpart of the click handling in onStart: it writes the click event and the
     * clicked flag straight to MoEDAO instead of sending service messages. Inbox opens set the
     * push-received flag but are not counted.
     */
    public static void trackNotificationClicks(Context context, Intent intent) {
        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean isClickFromInbox = false;
                if ((extras.containsKey("from"))) {
                    if (extras.getString("from").equals("inbox"))
                        isClickFromInbox = true;
                }
                if (extras.containsKey("NOTIFICATION_RECEIVED_MOE")) {

                    MoEUtils.setPushReceived(true, context);
                    // proceed only if it is not from inbox
                    if (!isClickFromInbox) {
                        String geoId = null;
                        String uniqueId = null;

                        // Here gcm_uniqueId is read only inside the gcm_geo_id check, so a payload
                        // without a geo id records no unique id.
                        if (extras.containsKey("gcm_geo_id")) {

                            geoId = extras.getString("gcm_geo_id");
                            uniqueId = extras.getString("gcm_uniqueId");

                        }
                        try {
                            JSONObject newJSON = new JSONObject();
                            newJSON.put("gcm_campaign_id", extras.getString("gcm_campaign_id"));

                            if (geoId != null) {
                                newJSON.put("gcm_geo_id", geoId);
                            }
                            if (uniqueId != null) {
                                newJSON.put("gcm_uniqueId", uniqueId);
                            }
                            Event event = new Event("NOTIFICATION_CLICKED_MOE", newJSON,
                                    Long.toString(System.currentTimeMillis()),
                                    MoEUtils.getDate());
                            MoEDAO.getInstance(context).addEvent(event, context);

                            MoEUtils.setLastPushClickedAtTime(System.currentTimeMillis(), context);

                            if (extras.containsKey("MOE_MSG_RECEIVED_TIME")) {
                                long gtime = extras.getLong("MOE_MSG_RECEIVED_TIME");
                                // The receive time stamped into the extras identifies which stored
                                // message is marked clicked.
                                MoEDAO.getInstance(context).setMessageClickedByTime(gtime, context);
                            }

                            intent.removeExtra("NOTIFICATION_RECEIVED_MOE");
                            // An upload starts right away only for pushes that carry a gcm_webUrl.
                            if (intent.hasExtra("gcm_webUrl")) {
                                sendInteractionData(context);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "MoEController:onStart", e);
                        }
                    }
                }
            }
        }

	}

    public static boolean sendInteractionData(Context con) {
        boolean success = false;
        // DATA_SYNC_STATE is shared through MoEService; 1 means an upload is running, so this call
        // returns false without changing the state.
        if (MoEService.DATA_SYNC_STATE == 1) {
            // data syncing is already in progress so no need to start another
            // syncing task
            if (DEBUG) {
                Log.d(TAG, "MoEController:sendInteractionData in progress.. skipping another call");
            }
            return success;
        }
        MoEService.DATA_SYNC_STATE = 1;
        try {
            ArrayList<Event> batchedData = null;
            // Fetches batches of up to 100 events until one is empty or a send fails. For example,
            // 250 stored events give batches of 100, 100 and 50, then an empty fetch, and the
            // method returns true. If the second send fails, it returns false and 150 events stay
            // stored.
            while (true) {
                // get data in batches
                batchedData = MoEDAO.getInstance(con).getBatchedInteactionData(100, con);
                if (DEBUG) {
                    Log.d(TAG, "MoEController:sendInteractionData:Fetching interaction data in batches");
                }
                if (null != batchedData && !batchedData.isEmpty()) {
                    // valid data proceed
                    String interactionData = MoEUtils.convertEventsToJSON(batchedData);
                    if (null != interactionData) {
                        try {
                            success = APIManager.sendInteractionReport(con, interactionData);
                        } catch (APIFailedException e) {
                            Log.e(TAG, "forceSendInteractionData API failed", e);
                            return false;
                        }
                        // A batch is deleted only after the server reports success, so a failed
                        // send leaves those events for the next attempt.
                        if (success) {
                            // delete records in done
                            MoEDAO.getInstance(con).deleteBatchedInteractionData(batchedData, con);
                            if (DEBUG) {
                                Log.d(TAG, "Deleting interaction data in batches");
                            }
                            batchedData.clear();
                            continue;
                        }
                    } else {
                        // not expected to happen but still covering it
                        return true;
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "MoEController:sendInteractionData: Found Nothing to send");
                    }
                }
                // Reached on an empty batch or a failed send; success then holds the result of the
                // last send, or false if nothing was sent.
                break;
            }
            return success;
        } finally {
            // The finally block resets the state on every exit from the try, including the early
            // returns inside it.
            MoEService.DATA_SYNC_STATE = 2;
        }
    }

    /**
     * Adds the push markers and campaign fields to an intent the app builds itself, so onStart or
     * trackNotificationClicks treat the opened activity as a push click. Keys absent from
     * gcmIntentExtra are stored as null, which the null checks in onStart skip.
     */
    public static Intent getPopulatedIntent(Intent theFinalIntent, Bundle gcmIntentExtra) {
        Bundle extras = theFinalIntent.getExtras();
        if (null == extras) {
            extras = new Bundle();
        }

		// make it analogous to click of a notification.
        extras.putLong("MOE_MSG_RECEIVED_TIME", System.currentTimeMillis());
        extras.putString("NOTIFICATION_RECEIVED_MOE", "true");
        extras.putString("gcm_campaign_id",
                gcmIntentExtra.getString("gcm_campaign_id"));
        // Marks where the push came from; the other readers shown here do not use this key.
        extras.putString("push_from",
                "moengage");

        extras.putString("gcm_activityName",
                gcmIntentExtra.getString("gcm_activityName"));

        extras.putString("gcm_geo_id",
                gcmIntentExtra.getString("gcm_geo_id"));

        extras.putString("gcm_uniqueId",
                gcmIntentExtra.getString("gcm_uniqueId"));
        // putExtras merges the rebuilt bundle back into the same intent, which is also returned.
        theFinalIntent.putExtras(extras);
        return theFinalIntent;
	}

	/**
	 * The caller owns the returned Cursor and must close it.
	 */
	public static Cursor getAllMessages(Context con) {
		return MoEDAO.getInstance(con).getMessages(con);
	}

	public static void setInboxMessageClicked(Context con, long id) {
		MoEDAO.getInstance(con).setMessageClicked(id, con);
	}

	public static void handleGcmRegistrationEvent(Context con, String regId) {
		String oldId = MoEUtils.getPushId(con);
		boolean shouldUpdate = false;
		// The id is updated when none is stored or it differs. For example, stored "A" with new
		// "A" does nothing, while a new "B" stores "B" and calls addDevice. The addDevice result
		// is not checked, and no registered flag is set here.
		if (TextUtils.isEmpty(oldId)) {
            // update the GCM id and make a call to moe to update
			shouldUpdate = true;
		} else if (!oldId.equals(regId)) {
			// old reg id and new regIds don't match
			shouldUpdate = true;
		}

		if (shouldUpdate) {
			MoEUtils.setPushId(con, regId);
			APIManager.addDevice(con);
		}
		if (DEBUG) {
			Log.d(TAG, "MoEController:handleGcmRegistrationEvent oldId: = " + oldId + " updating[true/false]: " + shouldUpdate);
		}
	}

	/**
	 * Handle update of the application.
	 * 
	 * @param con the con
	 */
    public static void handleAppUpdateEvent(Context con) { // First thing get the config from manifest
        // Rereads the manifest config, records an UPDATE event from the stored app version to the
        // current one directly in MoEDAO, then asks for a fresh GCM registration unless the app
        // manages registration itself.
        MoEUtils.getSDKConfigFromManifest(con, true);
        try {
            int prevVersion = MoEUtils.getStoredAppVersion(con);
            JSONObject eventObj = new JSONObject();
            eventObj.put("VERSION_FROM", prevVersion);
            eventObj.put("VERSION_TO", MoEUtils.getAppVersion(con));
            Event event = new Event("UPDATE", eventObj, Long.toString(System.currentTimeMillis()), MoEUtils.getDate());
            MoEDAO.getInstance(con).addEvent(event, con);
            if (DEBUG) {
                Log.d(TAG, "Adding an update event");
            }
        } catch (JSONException e) {
            if (DEBUG) {
                Log.e(TAG, "Adding update event", e);
            }
        }

        // Stops here when the app handles its own registration, so no token request is made.
        if (MoEUtils.isSkipGCMRegistration(con)) {
            if (DEBUG) {
                Log.d(TAG, "App asked not to handle GCM registration");
            }
            return;
        }

        APIManager.getAndUpdateGCMRegistration(con);
    }

    /**
     * Marks the inbox row clicked and tracks the click. A web notification opens gcm_webUrl with
     * ACTION_VIEW; other types start the activity named in gcm_activityName, with the JSON fields
     * as extras. JSON key errors and an unknown class are logged, and nothing is started.
     */
    public static void handleInboxMessageClick(Context mContext, final PromotionalMessage newMessage) {
		try {
			JSONObject jsonMsg = newMessage.msg_details;
            MoEHelper.setMessageClicked(mContext, newMessage._id);
            JSONObject trackJson = new JSONObject();
			// Copying a coupon code to the clipboard happens before the redirect is built.
			trackJson.put("gcm_campaign_id", jsonMsg.get("gcm_campaign_id"));
			MoEHelper.getInstance(mContext).trackEvent("EVENT_ACTION_INBOX_LIST_ITEM_CLICK", trackJson);
			String notificationType = jsonMsg.getString("gcm_notificationType");
			if (notificationType == null) {
				return;
			}

			if (jsonMsg.has("gcm_coupon_code")) {
				MoEHelperUtils.copyCouponCodeToClipboard(mContext,
						jsonMsg.getString("gcm_coupon_code"));
			}

			Intent redirectIntent = null;
			// Only "gcm_webNotification" takes the URL path; every other type is treated as an
			// activity launch.
			if (notificationType.equals("gcm_webNotification")) {
				redirectIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(jsonMsg.getString("gcm_webUrl")));
			} else {
				String activityName = jsonMsg.getString("gcm_activityName");
				try {
					redirectIntent = new Intent(mContext,
							Class.forName(activityName));
					redirectIntent.putExtras(MoEHelperUtils
							.convertJSONObjecttoBundle(jsonMsg));

					// A time-based action makes each redirect intent differ from earlier ones
					// under Intent.filterEquals.
					redirectIntent.setAction("" + System.currentTimeMillis());

					// "from" = "inbox" makes onStart and trackNotificationClicks skip counting
					// this open as a push click.
					redirectIntent.putExtra("from", "inbox");

				} catch (Exception e) {
					Log.e(TAG,
							"MoEController:handleInboxMessageClick-->listClick:activity not found ",
							e);
					return;
				}
			}

            if (redirectIntent != null) {
                mContext.startActivity(redirectIntent);
            }
        } catch (JSONException e1) {
            Log.i(TAG,
                    "MoEController:handleInboxMessageClick-->json key not found "
                            + e1.toString());
        }
    }

    /**
     * Returns the API call's result straight to the caller.
     */
    public static boolean registerGeofenceHit(String id, int type, Context con) {
        return APIManager.geoFenceHit(con, id, type);
	}

	public static void setNotificationType(MoEHelper.NOTIFICATION_TYPE nt, Context con) {
		MoEUtils.setNotificationType(nt, con);
	}

	public static void setNotificationTone(String tone, Context con) {
		MoEUtils.setNotificationTone(tone, con);
	}

	public static void skipGCMRegistration(Context con, boolean skip_registration) {
		MoEUtils.setSkipGCMRegistration(con, skip_registration);
	}

    public void setPushID(String regid) {
        Context con = contextWrapperBase.getAppContext();
        String oldPushId = MoEUtils.getPushId(con);
        // An empty id, or one equal to the stored id, sends nothing; a new id is stored and
        // followed by code 2, the code checkAndAddDevice sends when a push id is already
        // available.
        if (!TextUtils.isEmpty(regid)) {
            if (!regid.equals(oldPushId)) {
                MoEUtils.setPushId(con, regid);
                sendMessage(Message.obtain(null, 2, null));
            }
        }
    }

	/**
	 * If the service is unbound, addRequestToQueue drops this code 1 while the bind starts;
	 * checkAndAddDevice then decides for itself after connecting.
	 */
	public void forceGCMRegistration() {
        sendMessage(Message.obtain(null, 1, null));
    }

    /**
     * While true, sendMessage queues every request instead of sending it; handleLogout sets it
     * back to false at the end.
     */
    public static boolean logoutInProgress = false;
    /**
     * Set at the end of handleLogout and cleared by the next sendMessage, which first replays the
     * queued requests.
     */
    public static boolean flushRequired = false;

    /**
     * The order matters. Stored events are uploaded before the tables are emptied, user
     * preferences are cleared, the device is marked unregistered and registered again on the
     * calling thread, and only then is the queue released. Queued requests are sent on the next
     * sendMessage.
     */
    public static void handleLogout(final Context con) {
        if (DEBUG) {
            Log.d(TAG, "Started logout process");
        }

        // send data to server before clearing there database
        MoEController.sendInteractionData(con);
        // Clear DB
        con.getContentResolver()
                .delete(MoEDataContract.EventEntity.getContentUri(con), null, null);

        // Four content tables are emptied: events, messages, in-app messages and the unified
        // inbox.
        con.getContentResolver().delete(MoEDataContract.MessageEntity.getContentUri(con), null, null);

        con.getContentResolver().delete(MoEDataContract.InAppMessageEntity.getContentUri(con), null, null);
        con.getContentResolver().delete(MoEDataContract.UnifiedInboxEntity.getContentUri(con), null, null);

        // Clear Prefs
        MoEUtils.removeUserSpecificPrefs(con);

		// Re register
        MoEUtils.setDeviceRegistered(con, false);
        // Runs synchronously, so the logout flags change only after the registration attempt, or
        // after its retry is scheduled.
        registerOrAddDevice(con);
        logoutInProgress = false;
        //Every thing is ready now the world can use the queue!
        flushRequired = true;
        if (DEBUG) {
            Log.d(TAG, "Completed logout process");
        }
    }

    /**
     * Sets a one-shot RTC alarm 15 seconds ahead that starts MoEWorker with
     * DEAL_WITH_SENDING_DATA. RTC does not wake the device; the alarm is delivered at the next
     * wake.
     */
    static void scheduleDataSending(Context context) {
        if (null == context) {
            return;
        }
        if (MoEHelper.APP_DEBUG) {
            Log.d(TAG, "Scheduling data sync");
        }

        Intent dataIntent = new Intent(context, MoEWorker.class);
        dataIntent.putExtra("DEAL_WITH_SENDING_DATA", true);

        // A fixed request code and an identical intent give an equal PendingIntent, so a new call
        // replaces the pending alarm and the sync moves to 15 seconds after the latest stop.
        PendingIntent op2 = PendingIntent.getService(context, 123,
                dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 15000L, op2);

    }

    static void cancelDataSending(Context context) {
        Intent dataIntent = new Intent(context, MoEWorker.class);
        dataIntent.putExtra("DEAL_WITH_SENDING_DATA", true);

        // Built exactly like the one in scheduleDataSending, so it matches that PendingIntent and
        // cancels its alarm.
        PendingIntent op2 = PendingIntent.getService(context, 123,
                dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(op2);
    }

    // PUSH REG
    public static void registerOrAddDevice(Context con) {
        // Three paths. Without Play services, addDevice is called directly and not retried on
        // failure. When the app manages registration, addDevice runs only if a push id is stored
        // and the device is unregistered. Otherwise a GCM token is fetched and registered. A
        // failure on either of the last two paths schedules a back-off retry.
        if (DEBUG) {
            Log.d(TAG, "MoEController:registerOrAddDevice -->");
        }
        // A success on any path marks the device registered, clears the scheduled flag and resets
        // the back-off counter to 1.
        if (!MoEUtils.checkPlayServices(con)) {
            if (APIManager.addDevice(con)) {
                MoEUtils.setDeviceRegistered(con, true);
                MoEUtils.setRegistrationScheduled(con, false);
                MoEUtils.saveCurrentExponentialCounter(con, 1);
            }

        } else {
			// check if user wants to perform push registration
			if (MoEUtils.isSkipGCMRegistration(con)) {

				// check if push id is available use it to register
				if (!TextUtils.isEmpty(MoEUtils.getPushId(con))
						&& !MoEUtils.isDeviceRegistered(con)) {
					if (DEBUG) {
						Log.d(TAG,
								"MoEController:registerOrAddDevice --> device add started");
					}
					if (APIManager.addDevice(con)) {
						// Update shared prefs
						MoEUtils.setDeviceRegistered(con, true);
						MoEUtils.setRegistrationScheduled(con, false);
						// reset the exponential counter
						MoEUtils.saveCurrentExponentialCounter(con, 1);
					} else {
						// schedule a new device add
						if (DEBUG) {
							Log.d(TAG,
									"MoEController:registerOrAddDevice --> failed device add scheduling with exponential back off");
						}
						scheduleDeviceRegistrationCall(con);
					}
				}

			} else {
				if (APIManager.getAndUpdateGCMRegistration(con)) {
					MoEUtils.setDeviceRegistered(con, true);
					MoEUtils.setRegistrationScheduled(con, false);
					// reset the exponential counter
					MoEUtils.saveCurrentExponentialCounter(con, 1);
				} else {
					scheduleDeviceRegistrationCall(con);
				}
			}
        }
    }

    /**
     * Doubles a stored counter for each retry. With the counter at 1, failures schedule retries
     * after 1, 2, 4, ... 256 seconds; nine retries, 511 seconds in all. When the counter reaches
     * 512, it gives up, resets the counter to 1 and clears the scheduled flag.
     */
    static void scheduleDeviceRegistrationCall(Context con) {
        int currDelay = MoEUtils.getCurrentExponentialCounter(con);
        if (currDelay >= 512) {
            // resetting the exponential counter
            MoEUtils.saveCurrentExponentialCounter(con, 1);
            Log.e(TAG, "GCM registration failed miserably so skipping it for now");
            MoEUtils.setRegistrationScheduled(con, false);
        } else {
            // The doubled value is stored before the alarm is set, so the next failure waits twice
            // as long.
            MoEUtils.saveCurrentExponentialCounter(con, 2 * currDelay);
            Intent in = new Intent(con, MoEWorker.class);
            in.putExtra("DEAL_WITH_GCM_REG_OR_DEVICE_ADD", true);
            // retry the registration or device add after the current back off delay
            PendingIntent op = PendingIntent.getService(con, 0, in,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // grab a reference to the alarm manager
            AlarmManager alarmManager = (AlarmManager) con
                    .getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device for the retry. FLAG_CANCEL_CURRENT on request code 0
            // replaces any earlier pending retry, and currDelay * 1000L is computed in long
            // arithmetic.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + currDelay * 1000L, op);
            MoEUtils.setRegistrationScheduled(con, true);
        }
    }


}
