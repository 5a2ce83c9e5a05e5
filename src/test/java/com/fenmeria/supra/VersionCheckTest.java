package com.fenmeria.supra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.ui.LoginTest;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = LoginTest.install(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app with the check on or off, the stand-in's policy above this version (1.0.0). */
	Activity start(boolean check, String policy) {
		server.getAccounts().setProperty(policy, "1.2");
		host.settings().setValue("VersionCheckEnabled", String.valueOf(check));
		// The launched activity is returned so that the upgrade tests can check it is finishing
		// after the positive button.
		return host.launch(AppHost.launcherIntent());
	}

	@Test
	public void recommendedUpgradeCanBeIgnored() {
		start(true, "version.recommended");
		assertTrue(LoginTest.dialogShown(host), host.screen().contains("is available. Upgrade now?"));
		LoginTest.press(host, DialogInterface.BUTTON_NEGATIVE);
		LoginTest.until(host, () -> host.current() instanceof WelcomeScreensActivity);
	}

	@Test
	public void upgradeOpensTheUrl() {
		Activity appStart = start(true, "version.recommended");
		LoginTest.dialogShown(host);
		LoginTest.press(host, DialogInterface.BUTTON_POSITIVE);
		// peek leaves the started intent queued; only its data address is compared here.
		assertEquals(server.getBaseUrl() + "/upgrade", shadowOf(host.app).peekNextStartedActivity().getDataString());
		assertTrue(appStart.isFinishing());
	}

	@Test
	public void requiredUpgradeHasOnlyTheUrl() {
		Activity appStart = start(true, "version.required");
		assertTrue(LoginTest.dialogShown(host), host.screen().contains("is required. Please upgrade."));
		LoginTest.press(host, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.getBaseUrl() + "/upgrade", view.getDataString());
		assertTrue(appStart.isFinishing());
		// After the required upgrade's view intent, no other activity was started, so the app does
		// not go on past the dialog.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void checkOffAsksNothing() {
		// A required policy with the check off still reaches the welcome screens, so the setting
		// alone decides whether the dialog appears.
		start(false, "version.required");
		LoginTest.until(host, () -> host.current() instanceof WelcomeScreensActivity);
		assertNull(host.dialog());
	}
}
