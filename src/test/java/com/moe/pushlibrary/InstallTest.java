/*
 * Checks the install path: initialize saves the app and sender ids, sends one initialize request
 * with any saved install referrer, keeps the uid the server issued, and stores INSTALL-triggered
 * in-apps and the smart trigger list. InstallSyncService does the campaign and trigger part on its
 * own. Each test starts from the base class's reset state, and the platform server's failing and
 * stopped modes give error replies and refused connections.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InstallTest extends LibraryTestBase {

	@Test
	public void initializeRegistersTheInstallOnceAndGetsAUid() throws Exception {
		// The third argument names the triggering event: INSTALL campaigns are stored at install,
		// and the other event names go into the smart trigger list.
		server.addCampaign(campaign("install-1", "message_1_button", "Welcome"), 1, "INSTALL");
		server.addCampaign(campaign("cart-1", "message_1_button", "Your cart"), 1, "ADDED_TO_CART");
		// A referrer already saved in preferences is sent with initialize and then removed from
		// them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("INSTALL_REFERRER_MOE", "utm_source=old_release").commit();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoEHelper helper = MoEHelper.getInstance(activity);
		helper.onStart(activity);

		helper.initialize("sender-1", "app-1");
		settle();

		assertEquals("app-1", MoEUtils.getAppMoeId(app));
		assertEquals("sender-1", MoEUtils.getSenderId(app));
		assertEquals("utm_source=old_release",
				server.requests("/v1/initialize").get(0).params.get("INSTALL_REFERRER_MOE"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("INSTALL_REFERRER_MOE"));
		// The uid kept locally is the only one the server issued.
		assertEquals(server.issuedUids(), java.util.Arrays.asList(MoEUtils.getUniqueId(app)));
		assertTrue(MoEUtils.isInitialized(app));
		assertEquals("install-1", MOESqliteHelper.getHelper(app).getInappMsg().get(0).getCid());
		assertEquals("ADDED_TO_CART", MoEUtils.getSmartTriggerList(app));
		assertTrue(queuedEvents().contains("INSTALL null"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.MOEmessageText)).getText().toString());

		// A second initialize sends neither the initialize request nor the auto-trigger request
		// again.
		helper.initialize("sender-1", "app-1");
		settle();
		assertEquals(1, server.requests("/v1/initialize").size());
		assertEquals(1, server.requests("/v1/autotriggerinapps").size());
	}

	@Test
	public void aFailedInitializeIsRetriedByTheNext() {
		server.setFailing(true);
		// A failed reply leaves the app uninitialized with no uid, so the next initialize tries
		// again; that makes two initialize requests in all.
		initialized(app);
		assertFalse(MoEUtils.isInitialized(app));
		assertNull(MoEUtils.getUniqueId(app));

		server.setFailing(false);
		initialized(app);
		assertTrue(MoEUtils.isInitialized(app));
		assertEquals(2, server.requests("/v1/initialize").size());
	}

	@Test
	public void theInstallReferrerReachesTheServerWithInitialize() {
		// The INSTALL_REFERRER broadcast is caught and its referrer kept until the next initialize
		// sends it.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=ad&utm_medium=banner"));
		settle();

		initialized(app);
		assertEquals("utm_source=ad&utm_medium=banner",
				server.requests("/v1/initialize").get(0).params.get("INSTALL_REFERRER_MOE"));
	}

	@Test
	public void installSyncServiceStoresCampaignsAndSmartTriggers() throws Exception {
		server.addCampaign(campaign("install-1", "message_1_button", "Welcome"), 1, "INSTALL");
		server.addCampaign(campaign("cart-1", "message_1_button", "Your cart"), 1, "ADDED_TO_CART");

		// Only starts the service; runStartedServices then runs it in the test thread.
		app.startService(new Intent(app, InstallSyncService.class));
		runStartedServices();

		assertEquals("install-1", MOESqliteHelper.getHelper(app).getInappMsg().get(0).getCid());
		assertEquals("ADDED_TO_CART", MoEUtils.getSmartTriggerList(app));
		assertTrue(MoEUtils.getLastInAppupdate(app) > 0);
	}

	@Test
	public void installSyncStoresNothingOnAFailedReplyOrWithoutNetwork() throws Exception {
		server.addCampaign(campaign("install-1", "message_1_button", "Welcome"), 1, "INSTALL");
		server.setFailing(true);
		// The first call gets an error reply and the second finds the server stopped. Neither
		// stores campaigns or triggers, and neither sets an update time.
		InstallSyncService.registerInstallation(app);
		server.setFailing(false);
		server.stop();
		InstallSyncService.registerInstallation(app);

		assertNull(MOESqliteHelper.getHelper(app).getInappMsg());
		assertNull(MoEUtils.getSmartTriggerList(app));
		assertEquals(0, MoEUtils.getLastInAppupdate(app));
	}
}
