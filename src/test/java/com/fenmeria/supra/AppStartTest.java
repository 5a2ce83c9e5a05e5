/*
 * Launches the app through AppHost as the launcher would and checks where AppStart routes it under
 * different settings. Field initialisers run for every test, so each test gets a fresh AppHost,
 * which wipes files and static state. Each test also gets its own provisioning server, started
 * before it and set as the settings' address.
 */
package com.fenmeria.supra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.ui.LoginActivity;
import com.fenmeria.supra.ui.TabScreenActivity;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;

/** Job 1, Launch: AppStart, as the launcher starts it, routes by the settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final AppHost host = new AppHost();
	private final ProvisioningServer server = new ProvisioningServer();

	public AppStartTest() throws Exception {
	}

	@Before
	public void startServer() throws Exception {
		server.start();
		host.settings().setCCMSAddress(server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void freshInstallShowsSplashThenWelcome() {
		host.launch(AppHost.launcherIntent());
		// Every recorded screen starts with the activity's class name followed by its texts, so
		// the first space-separated word identifies the first screen.
		assertEquals(AppStart.class.getName(), host.screens.get(0).split(" ")[0]);
		assertTrue(host.current() instanceof WelcomeScreensActivity);
		assertTrue(host.services.isEmpty());
	}

	@Test
	public void withoutWelcomeScreensGoesToLogin() {
		host.settings().setValue("WelcomeScreenEnabled", "false");
		host.launch(AppHost.launcherIntent());
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void authenticatedStartsServiceAndTabsWithProvisioning() {
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent());
		assertTrue(host.current() instanceof TabScreenActivity);
		assertTrue(host.current().getIntent().getBooleanExtra("provision", false));
		assertTrue(host.services.containsKey(CiceroServiceSupra.class.getName()));
	}

	@Test
	public void loginScreenSettingPassesThroughLoginToTabs() {
		// signedIn returns the Settings it filled, so the extra value can be chained onto it.
		host.signedIn(server.getBaseUrl()).setValue("ShowLoginScreen", "true");
		host.launch(AppHost.launcherIntent());
		// started keeps every activity ever started, so the login screen counts even after it has
		// finished.
		assertTrue(host.started.contains(LoginActivity.class.getName()));
		assertTrue(host.current() instanceof TabScreenActivity);
		assertTrue(host.services.containsKey(CiceroServiceSupra.class.getName()));
	}

	/** Backing out of the splash while the version check gets no answer: its 5 s timeout routes nowhere. */
	@Test
	public void backingOutOfTheSplashStartsNothingLater() throws Exception {
		// Port 0 picks a free port. The code never calls accept, so a request to it gets no answer
		// and the version check can only time out.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			host.settings().setCCMSAddress("http://127.0.0.1:" + silent.getLocalPort());
			// startActivity does not run the looper, so back is pressed on the splash before its
			// check can finish.
			host.startActivity(AppHost.launcherIntent()).onBackPressed();
			long left = System.currentTimeMillis();
			// The condition also turns true after 15 s, well past the 5 s timeout, so a late route
			// would show up as a second started activity.
			host.untilSeen(() -> host.started.size() > 1 || System.currentTimeMillis() - left > 15000);
			assertEquals(1, host.started.size());
		}
	}

	@Test
	public void autostartOnlyStartsTheService() {
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		// With autostart, no activity is left on top, and exactly one service, the phone service,
		// is running.
		assertNull(host.current());
		assertEquals(1, host.services.size());
		assertTrue(host.services.containsKey(CiceroServiceSupra.class.getName()));
	}
}
