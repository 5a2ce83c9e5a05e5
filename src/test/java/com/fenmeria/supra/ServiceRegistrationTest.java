package com.fenmeria.supra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.suprabase.R;

/** Job 8: the service started as the app starts it registers the engine, and the state reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRegistrationTest {
	static final String SSID = "home";
	static final String SETTINGS_CHANGE = "com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE";

	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = new AppHost();
		host.settings().setCCMSAddress(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	public static CiceroServiceSupra service(AppHost host) {
		return (CiceroServiceSupra) host.services.get(CiceroServiceSupra.class.getName()).get();
	}

	public static boolean sent(Application app, String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	public static String status(Application app) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Waits until the status notification shows text: the engine's thread shows it last on a change of state,
	 * after the registered state, the broadcast and the last error. */
	static void awaitStatus(Application app, String text) throws InterruptedException {
		AppHost.await(() -> text.equals(status(app)));
	}

	/** The launcher with an activated account: tab screen, service started, registered with the account. */
	@Test
	public void launchStartsServiceAndRegisters() throws Exception {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent());
		assertTrue(host.until(() -> host.current() instanceof com.fenmeria.supra.ui.TabScreenActivity));
		CiceroServiceSupra service = service(host);
		assertTrue(ServiceInfo.getRunningState());
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
		String registered = host.app.getString(R.string.notification_registered) + " - \"" + SSID + "\"";
		awaitStatus(host.app, registered);
		assertTrue(sent(host.app, "com.fenmeria.intent.action.REGISTERED"));
		assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(registered, status(host.app));
	}

	/** The autostart launch only starts the service; without credentials the engine is refused (403), and the
	 * account given later reaches the engine through the settings change broadcast. */
	@Test
	public void autostartWithoutAccountIsRefusedUntilSettingsChange() throws Exception {
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertNull(host.current());
		service(host);
		assertTrue(AppHost.await(() -> ServiceInfo.getLastError() == 403));
		assertFalse(ServiceInfo.getRegisteredState());
		assertTrue(sent(host.app, "com.fenmeria.intent.action.NOT_REGISTERED"));
		String refused = host.app.getString(R.string.status_offline) + " - " + host.app.getString(R.string.unauthorized) + " (403)";
		awaitStatus(host.app, refused);
		assertEquals(refused, status(host.app));

		host.signedIn(server.getBaseUrl());
		host.app.sendBroadcast(new Intent(SETTINGS_CHANGE));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
		String registered = host.app.getString(R.string.notification_registered) + " - \"" + SSID + "\"";
		awaitStatus(host.app, registered);
		assertEquals(registered, status(host.app));
	}

	/** The sticky service started again (the app launched a second time) watches the contacts once. */
	@Test
	public void secondStartKeepsOneContactsObserver() throws Exception {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		int observers = shadowOf(host.app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertEquals(observers, shadowOf(host.app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
	}

	/** A Wi-Fi signal below the bottom threshold registers nothing and shows that the Wi-Fi is too weak. */
	@Test
	public void weakWifiIsBelowThreshold() throws Exception {
		host.signedIn(server.getBaseUrl());
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setRssi(-88);
		shadowOf(wifi).setConnectionInfo(info);
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		String tooWeak = host.app.getString(R.string.status_offline) + " - " + host.app.getString(R.string.wifi_too_low);
		awaitStatus(host.app, tooWeak);
		assertEquals(tooWeak, status(host.app));
		assertFalse(ServiceInfo.getRegisteredState());
	}

	/** Losing the network takes the registration down with the "no network" reason. */
	@Test
	public void networkLossUnregisters() throws Exception {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
		Device.wifi(host.app, false);
		assertTrue(AppHost.await(() -> !ServiceInfo.getRegisteredState()));
		String noNetwork = host.app.getString(R.string.status_offline) + " - " + host.app.getString(R.string.notification_reg_no_network);
		awaitStatus(host.app, noNetwork);
		assertEquals(-1, ServiceInfo.getLastError());
		assertEquals(noNetwork, status(host.app));
	}
}
