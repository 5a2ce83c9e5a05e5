package com.fenmeria.supra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.GlobalData;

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
		freshProcess();
		host = new AppHost();
		device(host.app);
		wifi(host.app, true);
		host.settings().setCCMSAddress(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		end(host);
		server.stop();
	}

	/** A new process (the test methods of a class share the JVM): the app's static call and registration flags
	 * start as they do on a device; the services of an earlier test are gone. */
	public static void freshProcess() {
		GlobalData.inCall = GlobalData.CALL_RUNNING = GlobalData.AUTO_ON_HOLD = false;
		ServiceInfo.setRegisteredState(false);
		ServiceInfo.setLastError(0);
	}

	/** The end of the process: the running services are destroyed (the engine stops, the monitors end). */
	public static void end(AppHost host) {
		for (ServiceController<? extends Service> c : host.services.values()) {
			c.destroy();
		}
	}

	/** What a device has and Robolectric leaves out: an Android ID (DeviceID falls back on it). */
	public static void device(Application app) {
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				"a1b2c3d4e5f60718");
	}

	/** Runs the host until the condition holds (background work such as the version check takes real time). */
	public static boolean run(AppHost host, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			host.run();
		}
		return condition.getAsBoolean();
	}

	/** The host's connected Wi-Fi network (or none), as ConnectivityManager and WifiManager report it. */
	public static void wifi(Application app, boolean connected) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifiInfo).setNetworkId(connected ? 1 : -1);
		shadowOf(wifiInfo).setSSID(SSID);
		shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
		shadowOf(wifiInfo).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/** Waits in real time for the engine's callbacks, running the main looper, up to 15 s. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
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

	/** The launcher with an activated account: tab screen, service started, registered with the account. */
	@Test
	public void launchStartsServiceAndRegisters() throws Exception {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent());
		assertTrue(run(host, () -> host.current() instanceof com.fenmeria.supra.ui.TabScreenActivity));
		CiceroServiceSupra service = service(host);
		assertTrue(ServiceInfo.getRunningState());
		assertTrue(await(ServiceInfo::getRegisteredState));
		assertTrue(sent(host.app, "com.fenmeria.intent.action.REGISTERED"));
		assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(host.app.getString(R.string.notification_registered) + " - \"" + SSID + "\"", status(host.app));
	}

	/** The autostart launch only starts the service; without credentials the engine is refused (403), and the
	 * account given later reaches the engine through the settings change broadcast. */
	@Test
	public void autostartWithoutAccountIsRefusedUntilSettingsChange() throws Exception {
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertNull(host.current());
		service(host);
		assertTrue(await(() -> ServiceInfo.getLastError() == 403));
		assertFalse(ServiceInfo.getRegisteredState());
		assertTrue(sent(host.app, "com.fenmeria.intent.action.NOT_REGISTERED"));
		assertEquals(host.app.getString(R.string.status_offline) + " - " + host.app.getString(R.string.unauthorized) + " (403)",
				status(host.app));

		host.signedIn(server.getBaseUrl());
		host.app.sendBroadcast(new Intent(SETTINGS_CHANGE));
		assertTrue(await(ServiceInfo::getRegisteredState));
		assertEquals(host.app.getString(R.string.notification_registered) + " - \"" + SSID + "\"", status(host.app));
	}

	/** Losing the network takes the registration down with the "no network" reason. */
	@Test
	public void networkLossUnregisters() throws Exception {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertTrue(await(ServiceInfo::getRegisteredState));
		wifi(host.app, false);
		assertTrue(await(() -> !ServiceInfo.getRegisteredState()));
		assertEquals(-1, ServiceInfo.getLastError());
		assertEquals(host.app.getString(R.string.status_offline) + " - " + host.app.getString(R.string.notification_reg_no_network),
				status(host.app));
	}
}
