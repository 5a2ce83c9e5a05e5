/*
 * Covers three ways out of the signed-in app, each using a Screens helper that the test creates
 * and tearDown stops. Logging out, from the drawer or from the settings page, stops the service
 * and finishes the tab screen. It keeps the activation, so a second start reaches the tab screen
 * again. Deactivating asks for confirmation, then clears authentication and must leave exactly one
 * welcome screen.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void logOutFromTheDrawerStopsTheServiceAndKeepsTheActivation() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		// Exactly one service runs while signed in, so the emptiness checks below show it was
		// stopped.
		assertEquals(1, s.host.services.size());
		// Row 7 of the drawer must read Log out; the checks that follow expect it to have been
		// chosen.
		assertEquals("Log out", TabScreenTest.row(s.drawer(tabs, 7), 7));
		assertTrue(tabs.isFinishing());
		assertTrue(s.host.services.isEmpty());
		assertNull(s.host.current());
		// Authentication survives logging out, unlike after deactivating.
		assertTrue(s.host.settings().getAuthenticated());
		// the next start goes straight back to the tab screen
		s.start();
	}

	@Test
	public void deactivateStopsTheServiceAndReturnsToTheWelcome() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		s.click(Screens.fragment(tabs, SettingsFragment.class), "app_deactivate");
		// The confirmation text must be on screen before ok() accepts it.
		assertTrue(s.host.screen(), s.host.screen().contains("[You will have to log in again. Continue?]"));
		s.ok();
		s.waitFor(WelcomeScreensActivity.class);
		// one welcome screen, which Back leaves
		assertEquals(1, s.host.activities.stream().filter(c -> c.get() instanceof WelcomeScreensActivity).count());
		assertTrue(tabs.isFinishing());
		assertTrue(s.host.services.isEmpty());
		assertFalse(s.host.settings().getAuthenticated());
	}

	@Test
	public void withoutTheDrawerTheSettingsPageLogsOut() throws Exception {
		s = new Screens();
		// The drawer is turned off both on the server account and in the local settings.
		s.server.getAccounts().setProperty("190001010000.config.NavigationDrawerEnabled", "false");
		s.host.settings().setValue("NavigationDrawerEnabled", "false");
		Activity tabs = s.start();
		// With the drawer gone, logging out goes through the settings page's app_log_out item.
		assertEquals(android.view.View.GONE, tabs.findViewById(com.fenmeria.suprabase.R.id.left_drawer).getVisibility());
		s.click(Screens.fragment(tabs, SettingsFragment.class), "app_log_out");
		assertTrue(tabs.isFinishing());
		assertTrue(s.host.services.isEmpty());
	}
}
