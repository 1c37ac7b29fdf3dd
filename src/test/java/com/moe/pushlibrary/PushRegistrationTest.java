/*
 * Tests how MoEHelper gets a push token and hands it to the server. Each test starts from
 * initialized(app) and then drives either scheduled alarms aimed at PushGcmRegister or broadcasts
 * to the app's receivers. It then compares the id stored through MoEUtils with
 * server.registeredTokens(). The failure path is steered by the static availability switch on
 * GoogleCloudMessaging, and pending alarms are read through Robolectric's ShadowAlarmManager.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moe.pushlibrary.utils.MoEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushRegistrationTest extends LibraryTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Gives the class name of the component targeted by the earliest scheduled alarm's
	 * PendingIntent, or null when no alarm is pending, so a test can tell whether a registration
	 * attempt was scheduled.
	 */
	private String nextAlarmReceiver() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		return alarm == null ? null
				: shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void registerHasTheAlarmFetchAndSendAToken() {
		MoEHelper helper = initialized(app);
		helper.Register(android.R.drawable.stat_notify_chat);
		assertEquals(PushGcmRegister.class.getName(), nextAlarmReceiver());

		// Running the pending alarm performs the registration; the new token must then be both
		// stored and sent exactly once, and the icon passed to Register must be kept.
		fireAlarms();
		String token = MoEUtils.getRegistrationId(app);
		assertEquals(Arrays.asList(token), server.registeredTokens());
		assertEquals(android.R.drawable.stat_notify_chat, MoEUtils.getNotificationIcon(app));

		// Once a token is stored, a second Register schedules no alarm.
		helper.Register(android.R.drawable.stat_notify_chat);
		assertNull(nextAlarmReceiver());
	}

	@Test
	public void anUnavailableServiceIsRetriedWithExponentialBackOffThenGivenUp() {
		// With the service down, every register call throws, so each attempt fails and schedules
		// the next one.
		GoogleCloudMessaging.setServiceAvailable(false);
		initialized(app).Register(android.R.drawable.stat_notify_chat);
		// This first firing is the initial attempt; the loop below then collects only the retries.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		settle();

		List<Long> delays = new ArrayList<Long>();
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms().peekNextScheduledAlarm()) != null) {
			// The remaining time is converted to whole seconds, so for example 1998 ms rounds to
			// 2; the list must double from 2 to 64, which means six retries before no alarm is
			// left.
			delays.add(Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0));
			alarms().fireAlarm(alarm);
			settle();
		}
		assertEquals(Arrays.asList(2L, 4L, 8L, 16L, 32L, 64L), delays);
		// When every attempt fails, the stored id stays the empty string and nothing reaches the
		// server.
		assertEquals("", MoEUtils.getRegistrationId(app));
		assertTrue(server.registeredTokens().isEmpty());
	}

	@Test
	public void registerWithTheAppsTokenStoresAndSendsIt() {
		// Passing the app's own token skips the alarm path: the token is stored and sent at once,
		// so no PushGcmRegister alarm remains.
		initialized(app).Register(android.R.drawable.stat_notify_chat, "app-token");
		settle();
		assertEquals("app-token", MoEUtils.getRegistrationId(app));
		assertEquals(Arrays.asList("app-token"), server.registeredTokens());
		assertNull(nextAlarmReceiver());
	}

	private void broadcast(Intent intent) {
		// Setting the package keeps the broadcast to this app's own receivers.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		settle();
	}

	@Test
	public void thePushReceiverStartsTheServiceForPlatformPushesAndTakesNewTokens() {
		initialized(app);
		// Only pushes whose push_from is moengage start PushGCMIntentService; a push from any
		// other sender starts no service.
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_from", "moengage"));
		assertEquals(PushGCMIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_from", "other"));
		assertNull(shadowOf(app).getNextStartedService());

		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "new-id"));
		assertEquals("new-id", MoEUtils.getRegistrationId(app));
		assertEquals(Arrays.asList("new-id"), server.registeredTokens());

		// With GCM registration disabled, a REGISTRATION broadcast is ignored: the earlier id
		// stays and the server still holds one token.
		MoEHelper.enableGCMRegistration(app, false);
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "other-id"));
		assertEquals("new-id", MoEUtils.getRegistrationId(app));
		assertEquals(1, server.registeredTokens().size());
	}

	@Test
	public void theRegisterBroadcastUsesItsSenderIdWhileNoneIsStored() {
		// No initialized() call comes first, so no id is stored yet and the SENDER_ID carried by
		// the intent has to be used to register.
		broadcast(new Intent(app, PushGcmRegister.class).putExtra("SENDER_ID", "sender-1"));
		assertFalse(MoEUtils.getRegistrationId(app).isEmpty());
	}

	@Test
	public void anAppUpdateSchedulesRegistrationAgainAndResetsTheBackOff() {
		initialized(app);
		// A non-zero back-off counter is set beforehand so the reset to 0 after the package update
		// can be seen.
		MoEUtils.SaveCurrentExponentialCounter(app, 4);
		broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(PushGcmRegister.class.getName(), nextAlarmReceiver());
		assertEquals(0, MoEUtils.getCurrentExponentialCounter(app));

		fireAlarms();
		assertEquals(1, server.registeredTokens().size());
	}
}
