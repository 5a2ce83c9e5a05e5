/*
 * Checks when and how the app fetches its provisioning configuration from a local
 * ProvisioningServer: at the tab screen's start, on the service's due-time check, and from the
 * advanced and CH settings screens. Each test starts the server, installs the app through
 * LoginTest.install and signs in, so the Settings object holds the credentials and server address
 * before any fetch. Tests then change the server's account properties with newConfig, change the
 * stored password, or point the app at nobody()'s dead address to drive the failure paths, and
 * read the outcome through settings, dueIn and the dialogs shown.
 */
package com.fenmeria.supra.ui;

import static com.fenmeria.supra.ui.LoginTest.dialogShown;
import static com.fenmeria.supra.ui.LoginTest.press;
import static com.fenmeria.supra.ui.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningRefreshTest {
	/**
	 * One hour in milliseconds, the unit for the bounds on the next provisioning due time.
	 */
	static final long HOUR = 3600000L;
	ProvisioningServer server;
	AppHost host;
	/**
	 * The Settings returned by signedIn; tests read fetched values from it and change the password
	 * and server address through it.
	 */
	Settings settings;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = LoginTest.install(server);
		settings = host.signedIn(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The stand-in's configuration changes, as an operator would change it. */
	void newConfig(String voicemail) {
		// One string serves as both the config id and the voicemail number, so each call gives a
		// new config id along with the value the tests then expect from getVoIPVoicemailNum.
		server.getAccounts().setProperty("190001010000.configId", voicemail);
		server.getAccounts().setProperty("190001010000.config.VoIPVoicemailNum", voicemail);
	}

	/** A base URL where nothing answers. */
	static String nobody() throws Exception {
		// Starting and then stopping a server gives a base URL whose port no longer listens, so
		// requests to it fail to connect.
		ProvisioningServer gone = new ProvisioningServer();
		gone.start();
		gone.stop();
		return gone.getBaseUrl();
	}

	/**
	 * Scans the list's adapter for the Preference row with that key, clicks it as the framework
	 * list would, and returns it; a missing key throws AssertionError naming the key.
	 */
	static Preference clickPreference(Activity a, String key) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return (Preference) adapter.getItem(i);
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * Milliseconds until the next scheduled provisioning; negative once overdue, e.g. about 24 *
	 * HOUR right after a successful fetch.
	 */
	long dueIn() {
		return UserSettings.getNextProvisioningTimeStamp() - System.currentTimeMillis();
	}

	@Test
	public void tabScreenStartFetchesTheConfig() {
		host.launch(AppHost.launcherIntent());
		until(host, () -> "1999".equals(settings.getVoIPVoicemailNum()));
		assertTrue(host.current() instanceof TabScreenActivity);
		assertTrue(host.current().getIntent().getBooleanExtra("provision", false));
		assertEquals("127.0.0.1", settings.getSipRegistrar());
		// A successful fetch puts the next one about a day ahead; the 23-hour lower bound leaves
		// room for time spent in the test.
		assertTrue(dueIn() > 23 * HOUR && dueIn() <= 24 * HOUR);
	}

	@Test
	public void outdatedCredentialsOnTabScreenStartReactivate() {
		// A password the server no longer accepts, so the fetch at start fails with bad
		// credentials.
		settings.setLoginPwd("changed elsewhere");
		host.launch(AppHost.launcherIntent());
		assertTrue(dialogShown(host), host.screen().contains("Your credentials are out of date."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		until(host, () -> host.current() instanceof WelcomeScreensActivity);
		assertFalse(settings.getAuthenticated());
		// Reactivation signs the user out and leaves the host with no running service.
		assertTrue(host.services.isEmpty());
	}

	@Test
	public void serviceScheduleFetchesWhenDue() throws Exception {
		Intent start = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE").setClass(host.app, CiceroServiceSupra.class)
				.putExtra("default_file_path", AppHost.FILES);
		CiceroServiceSupra service = (CiceroServiceSupra) host.startService(start);
		// what the service's hourly timer calls
		service.checkForProvisioning();
		assertEquals("1999", settings.getVoIPVoicemailNum());
		newConfig("1888");
		// A second check right after the first does not fetch, since the next fetch is not yet
		// due, so the old 1999 stays although the server now serves 1888.
		service.checkForProvisioning();
		assertEquals("1999", settings.getVoIPVoicemailNum());
		// A due time of 0 makes the next check overdue, so it fetches.
		UserSettings.setNextProvisioningTimeStamp(0);
		service.checkForProvisioning();
		assertEquals("1888", settings.getVoIPVoicemailNum());
		settings.setCCMSAddress(nobody());
		UserSettings.setNextProvisioningTimeStamp(0);
		service.checkForProvisioning();
		// A failed fetch is retried within the hour rather than a day later.
		assertTrue(dueIn() > 0 && dueIn() < HOUR);
	}

	@Test
	public void advancedRefreshShowsEachResult() throws Exception {
		Activity advanced = host.launch(new Intent(host.app, AdvancedSettingsActivityNew.class));
		// Each click shows one dialog for its outcome: success, rejected credentials, or no answer
		// from the server.
		clickPreference(advanced, "refresh_config_pref_select");
		assertTrue(dialogShown(host), host.screen().contains("The settings were downloaded."));
		assertEquals("1999", settings.getVoIPVoicemailNum());
		press(host, DialogInterface.BUTTON_POSITIVE);
		settings.setLoginPwd("changed elsewhere");
		clickPreference(advanced, "refresh_config_pref_select");
		assertTrue(dialogShown(host), host.screen().contains("Invalid user name or password."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		settings.setCCMSAddress(nobody());
		clickPreference(advanced, "refresh_config_pref_select");
		assertTrue(dialogShown(host), host.screen().contains("The service is not responding."));
	}

	@Test
	public void chConfigDownloadAndWebPassword() throws Exception {
		FragmentActivity screen = (FragmentActivity) host.launch(new Intent(host.app, SettingsActivityNew.class));
		// the CH build's customization names SettingsFragmentCH for the settings screen
		screen.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentCH()).commitNow();
		newConfig("1888");
		// The menu item with id Menu.FIRST starts the download on this page.
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		// no message on success
		until(host, () -> host.dialog() == null && "1888".equals(settings.getVoIPVoicemailNum()));
		settings.setCCMSAddress(nobody());
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		assertTrue(dialogShown(host), host.screen().contains("The configuration could not be refreshed."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		settings.setCCMSAddress(server.getBaseUrl());
		// the web password changed on the web site; the same config comes again in full
		server.getAccounts().setProperty("190001010000.password", "newweb");
		// Clearing the voicemail number lets the until below see it filled in again by the fetch
		// that follows the password change.
		settings.setValue("VoIPVoicemailNum", "");
		changeWebPassword(screen, "newweb");
		until(host, () -> "1888".equals(settings.getVoIPVoicemailNum()));
		assertEquals("newweb", settings.getLoginPwd());
		// A password the server rejects shows the invalid-credentials dialog, and OK then signs
		// the user out to the welcome screen.
		changeWebPassword(screen, "wrong");
		assertTrue(dialogShown(host), host.screen().contains("Invalid user name or password."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		until(host, () -> host.current() instanceof WelcomeScreensActivity);
		assertFalse(settings.getAuthenticated());
	}

	/**
	 * Clicks the web password preference, idles the main looper so its dialog appears, enters pwd
	 * and presses OK.
	 */
	void changeWebPassword(Activity screen, String pwd) {
		EditTextPreference pref = (EditTextPreference) clickPreference(screen, "password_submit");
		shadowOf(Looper.getMainLooper()).idle();
		pref.getEditText().setText(pwd);
		press(host, DialogInterface.BUTTON_POSITIVE);
	}
}
