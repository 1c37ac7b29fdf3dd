/*
 * Gives every library test the same starting point: before each test it resets the library's
 * static state and starts a platform server, and after the test it closes that server. AsyncTasks
 * go into the background queue instead of running. A test then calls settle(), fireAlarms() or
 * runStartedServices() to let queued work, alarms and started IntentServices finish at the moment
 * it chooses. queuedEvents(), initialized() and campaign() build on this for event checks, setup
 * and campaign JSON.
 */
package com.moe.pushlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEConstants;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import platformserver.PlatformServer;

/**
 * Runs each test on a fresh library state against a running platform server replacement, on a
 * device with Play services. Background work (AsyncTasks) waits until the test lets it run with
 * settle(), as the network would make it finish after the caller went on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {

	protected Application app;
	protected PlatformServer server;
	/**
	 * Filled by the AsyncTask executor set in startLibraryState and emptied only by settle(), in
	 * first-in, first-out order.
	 */
	private final Queue<Runnable> background = new ArrayDeque<Runnable>();

	@Before
	public void startLibraryState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The store helper is a static singleton. Closing it and clearing the field through
		// reflection makes the next getHelper open a new database for this test's application.
		Field instance = MOESqliteHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((MOESqliteHelper) instance.get(null)).close();
			instance.set(null, null);
		}
		// These statics outlive a test, so they are set back to their starting values. -1 is also
		// the value InAppTest uses to check that the library replaces it with 0.
		MoEHelper.migrationCompleted = false;
		MoEHelper.currActivity = null;
		MoEConstants.IN_APP_PUSH_TIME_DIFF_IN_MINS = -1;
		GoogleCloudMessaging.setServiceAvailable(true);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// A package with the Play services name, together with setServiceAvailable, makes the
		// library's Play services checks pass.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		server = new PlatformServer().start();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Runs the waiting background work and the main looper until both are idle. */
	protected void settle() {
		// The looper is idled on both sides of the queue because main-thread callbacks can queue
		// new tasks and tasks can post to the main thread. The loop ends only when a full pass
		// leaves the queue empty.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			while (!background.isEmpty()) {
				background.poll().run();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (!background.isEmpty());
	}

	/** Fires every scheduled alarm, as the time of each had come, and settles. */
	protected void fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm;
		// Firing an alarm can schedule another one, so the next alarm is looked up fresh each
		// time.
		while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
			alarms.fireAlarm(alarm);
			settle();
		}
	}

	/** Runs each IntentService started so far, as Android would, and settles. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws ClassNotFoundException {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// The class comes from the started intent's component, so only explicit intents naming
			// an IntentService can be run here.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class
					.forName(started.getComponent().getClassName());
			// Each service is created, handles its intent and is destroyed before the next.
			// Services it starts are picked up by the same loop.
			Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
			settle();
		}
	}

	/** @return the events queued for the server, each as "ACTION attrs" */
	protected List<String> queuedEvents() {
		List<String> events = new ArrayList<String>();
		for (MoEevent event : MOESqliteHelper.getHelper(app).getAllViews()) {
			// An event with no attributes reads as, for example, "INSTALL null", which is what
			// InstallTest expects.
			events.add(event.getAction() + " " + event.getAttrs());
		}
		return events;
	}

	/** The app's part of initialize: app details saved and the uid obtained. */
	protected MoEHelper initialized(Context context) {
		MoEHelper helper = MoEHelper.getInstance(context);
		helper.initialize("sender-1", "app-1");
		settle();
		return helper;
	}

	/** A campaign of the given template with one message widget, shown up to three times. */
	protected static JSONObject campaign(String cid, String template, String message)
			throws JSONException {
		// The text widget is MOEmessageText, the view resume() in InAppTest reads. msgttl is an
		// absolute time 86400000 ms (one day) ahead, there is no delay, and the campaign may show
		// up to three times.
		JSONObject params = new JSONObject().put("template_name", template).put("widgets",
				new JSONArray().put(new JSONObject().put("type", "text")
						.put("name", "MOEmessageText").put("text", message)));
		return new JSONObject().put("cid", cid).put("params", params)
				.put("msgttl", System.currentTimeMillis() + 86400000L).put("msg_max_times", 3)
				.put("msg_delay_in_secs", 0);
	}
}
