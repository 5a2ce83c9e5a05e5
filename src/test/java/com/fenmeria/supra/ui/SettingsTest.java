/*
 * Checks the settings page inside the tab screen and the separate settings screen, driven through
 * Screens: toggles that persist and reach the other screen, the share menu, the CH page's config
 * download and web password, locking during a call, and that the settings screen adds no receiver
 * for the settings-change broadcast. Each test builds its own Screens, a signed-in install against
 * a provisioning server, which tearDown stops. The CH page is reached through chSettingsPage,
 * which swaps in the CH customization before the tab screen starts and opens the page from the
 * drawer.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;
import com.fenmeria.utils.GlobalData;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Reads the check box as the preference shows it, not the stored value, so it reflects what
	 * each screen displays.
	 */
	static boolean checked(SettingsFragment f, String key) {
		return ((CheckBoxPreference) Screens.pref(f, key)).isChecked();
	}

	@Test
	public void mobileDataDoNotDisturbAndStartAtBootPersist() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		SettingsFragment page = Screens.fragment(tabs, SettingsFragment.class);
		assertTrue(checked(page, "toggle_check_3g"));
		s.click(page, "toggle_check_3g");
		s.click(page, "toggle_check_dnd");
		s.click(page, "pref_boot_startup");
		// Each click flips the stored value, which is read here from UserSettings or the host's
		// settings.
		assertFalse(s.host.settings().getUseMobileData());
		assertTrue(UserSettings.getAlertDND());
		assertFalse(UserSettings.getBootStartup());

		// the settings screen of the action bar shows them, and its changes reach the page
		shadowOf(tabs).clickMenuItem(R.id.action_settings);
		Activity settings = s.waitFor(SettingsActivityNew.class);
		SettingsFragment f = Screens.fragment(settings, SettingsFragment.class);
		assertFalse(checked(f, "toggle_check_3g"));
		assertTrue(checked(f, "toggle_check_dnd"));
		assertFalse(checked(f, "pref_boot_startup"));
		s.click(f, "toggle_check_dnd");
		s.click(f, "toggle_check_3g");
		assertTrue(s.host.settings().getUseMobileData());
		assertFalse(UserSettings.getAlertDND());
		s.back(settings);
		// After back the tab screen's own page shows the changes made on the settings screen.
		assertTrue(checked(page, "toggle_check_3g"));
		assertFalse(checked(page, "toggle_check_dnd"));
	}

	@Test
	public void shareFromTheSettingsMenu() throws Exception {
		s = new Screens();
		shadowOf(s.start()).clickMenuItem(R.id.action_settings);
		Activity settings = s.waitFor(SettingsActivityNew.class);
		Menu menu = shadowOf(settings).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_share).isVisible());
		// The settings screen offers share but hides search.
		assertFalse(menu.findItem(R.id.action_search).isVisible());
		shadowOf(settings).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(s.host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The chooser wraps an ACTION_SEND intent whose text contains Supra.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Supra"));
	}

	@Test
	public void chSettingsPageDownloadsTheConfigAndAWrongWebPasswordDeactivates() throws Exception {
		Activity tabs = chSettingsPage();
		SettingsFragmentCH f = Screens.fragment(tabs, SettingsFragmentCH.class);
		s.click(f, "toggle_check_dnd");
		assertTrue(UserSettings.getAlertDND());
		// the server's configuration changes: the download fetches it
		s.server.getAccounts().setProperty("190001010000.configId", "2");
		s.server.getAccounts().setProperty("190001010000.config.VoIPVoicemailNum", "1998");
		shadowOf(tabs).clickMenuItem(Menu.FIRST);
		assertTrue(s.host.until(() -> s.host.settings().getVoIPVoicemailNum().equals("1998")));
		// A successful download shows no dialog.
		assertNull(s.host.dialog());

		s.edit(f, "password_submit", "not-the-password");
		assertTrue(s.host.until(() -> s.host.dialog() != null));
		// The rejected password stays stored until the dialog's OK, which then deactivates and
		// opens the welcome screen.
		assertEquals("not-the-password", s.host.settings().getLoginPwd());
		assertTrue(s.host.screen(), s.host.screen().contains("[Invalid user name or password."));
		s.ok();
		s.waitFor(WelcomeScreensActivity.class);
		assertFalse(s.host.settings().getAuthenticated());
	}

	/** The CH tab screen, from its start, showing its settings page. */
	Activity chSettingsPage() throws Exception {
		s = new Screens();
		// Comes before the launch so that the tab screen reads the CH fragment's name from the
		// customization string.
		s.settingsFragmentCH();
		s.host.launch(new Intent(s.host.app, TabScreenActivityCH.class));
		Activity tabs = s.waitFor(TabScreenActivityCH.class);
		// Row 6 of the drawer is the one tapped to show the settings page.
		s.drawer(tabs, 6);
		return tabs;
	}

	/** How many receivers take the settings-change broadcast. */
	int settingsReceivers() {
		// Counts the receivers registered for that action; equal counts before and after show that
		// a screen added none.
		return shadowOf(s.host.app).getReceiversForIntent(new Intent("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE")).size();
	}

	/**
	 * The screen shown again with the call state the call screen leaves: in a call, after its Add call (which opens
	 * the tab screen), or after the call. The host does not resume the screen beneath another, so it is done here.
	 */
	void callState(Activity a, boolean inCall) {
		GlobalData.inCall = inCall;
		GlobalData.addCall = inCall;
		// Pausing and resuming a's controller makes it read the new call state; get() throws if a
		// is not among the host's activities.
		s.host.activities.stream().filter(c -> c.get() == a).findFirst().get().pause().resume();
		s.host.run();
	}

	/** The page locks while a call runs and shows its working list again after it. */
	void lockedInACall(Activity a, SettingsFragment page) {
		int receivers = settingsReceivers();
		callState(a, true);
		assertTrue(s.host.screen(), s.host.screen().contains("[Settings are locked during a call.]"));
		// While locked, the page shows the notice and has no preference list.
		assertNull(page.getView().findViewById(android.R.id.list));
		callState(a, false);
		assertFalse(s.host.screen(), s.host.screen().contains("[Settings are locked during a call.]"));
		s.click(page, "toggle_check_dnd");
		assertTrue(UserSettings.getAlertDND());
		// Locking and unlocking leave no extra receiver registered.
		assertEquals(receivers, settingsReceivers());
	}

	@Test
	public void settingsPageLocksDuringACall() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		lockedInACall(tabs, Screens.fragment(tabs, SettingsFragment.class));
	}

	@Test
	public void chSettingsPageLocksDuringACall() throws Exception {
		Activity tabs = chSettingsPage();
		lockedInACall(tabs, Screens.fragment(tabs, SettingsFragmentCH.class));
	}

	@Test
	public void settingsScreenShowsItsListAloneAndLeavesNoReceiver() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		int receivers = settingsReceivers();
		shadowOf(tabs).clickMenuItem(R.id.action_settings);
		Activity settings = s.waitFor(SettingsActivityNew.class);
		// The settings screen has no app-name view, only its preference list.
		assertNull(settings.findViewById(R.id.tvAppName));
		assertTrue(settings.findViewById(android.R.id.list) instanceof ListView);
		s.back(settings);
		assertEquals(receivers, settingsReceivers());
	}
}
