/*
 * Robolectric tests that go from the signed-in tab screen into Advanced settings and its
 * sub-screens, change preferences there, and check each change in three places: the stored
 * settings, the screen's text, and the fields of the running service read through Screens.get.
 * Every test calls advanced() first. advanced() sets the fields that open(), engine() and tearDown
 * rely on, so a test that skipped it would fail in tearDown. Sub-screens are reached with open(),
 * which taps an entry and waits for the activity it starts. Provisioning results are awaited as
 * dialog text by message(), which also closes the dialog.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.support.v4.view.ViewPager;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.DiallerHelper;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
	Screens s;
	/**
	 * Settings of the signed-in host, fetched in advanced(). Tests read expected stored values
	 * from it, and the refresh test also writes to it by changing the login password.
	 */
	Settings settings;
	/** The service, whose fields hold what it last handed to the engine. */
	Object service;
	/**
	 * Fragment of the Advanced settings screen, set by advanced(). It is the starting point that
	 * open() is called from in most tests.
	 */
	AdvancedSettingsFragment advanced;

	@After
	public void tearDown() {
		// After each test, stops the Screens instance that advanced() created.
		s.stop();
	}

	/** Signed in, on the tab screen, into Advanced settings from the settings page. */
	void advanced() throws Exception {
		s = new Screens();
		settings = s.host.settings();
		Activity tabs = s.start();
		// Takes the first value of the host's services map once the tab screen is up, and keeps
		// what its get() returns for engine() to read.
		service = s.host.services.values().iterator().next().get();
		s.click(Screens.fragment(tabs, SettingsFragment.class), "advanced_pref_select");
		// Waits for the Advanced settings activity the tap starts and pulls its fragment, so the
		// tests begin on that screen.
		advanced = Screens.fragment(s.waitFor(AdvancedSettingsActivityNew.class), AdvancedSettingsFragment.class);
	}

	/** Taps the entry and returns the screen it opens. */
	<T extends PreferenceFragment> T open(PreferenceFragment from, String key, Class<? extends Activity> screen, Class<T> fragment) {
		// The tap starts the activity given as screen. waitFor blocks on that activity before the
		// fragment is looked up, so the caller gets the fragment of the new screen and not the one
		// it came from.
		s.click(from, key);
		return Screens.fragment(s.waitFor(screen), fragment);
	}

	/**
	 * Reads a named field of the service kept by advanced(). The value is whatever the service
	 * last received, so each check must come after the change that feeds it.
	 */
	Object engine(String field) throws Exception {
		return Screens.get(service, field);
	}

	@Test
	public void accountChangesReachTheEngine() throws Exception {
		advanced();
		AccountSettingsFragment f = open(advanced, "account_pref_select", AccountSettingsActivityNew.class, AccountSettingsFragment.class);
		// Before the edit the summary shows the signed-in user name 1001. After it, the summary,
		// the stored settings and the service must all read 1002.
		assertTrue(s.host.screen().contains("[User name] [1001]"));
		s.edit(f, "username_submit", "1002");
		s.edit(f, "pref_sip_registrar", "registrar.example");
		s.choose(f, "pref_sig_proto", "TCP");
		assertTrue(s.host.screen().contains("[User name] [1002]"));
		assertEquals("1002", settings.getUsername());
		assertEquals("1002", engine("userName"));
		assertEquals("registrar.example", engine("registrar"));
		assertEquals("TCP", engine("sigProto"));
	}

	@Test
	public void audioOfEachNetworkReachesTheEngine() throws Exception {
		advanced();
		NetworkSettingsFragment audio = open(advanced, "network_pref_select", NetworkSettingsActivityNew.class, NetworkSettingsFragment.class);
		s.choose(audio, "custom_pref_aec_application", "2");
		assertEquals(2, settings.getAECApplication());
		// Each row gives the network type to switch to, the key prefix of its entry, its activity,
		// its fragment, and the DTMF value to pick, e.g. mobile, threeg, and 3.
		Object[][] screens = {
				{ ConnectivityManager.TYPE_WIFI, "wifi", WiFiSettingsActivityNew.class, WiFiSettingsFragment.class, "1" },
				{ ConnectivityManager.TYPE_MOBILE, "threeg", ThreeGSettingsActivityNew.class, ThreeGSettingsFragment.class, "3" },
				{ ConnectivityManager.TYPE_ETHERNET, "ethernet", EthernetSettingsActivityNew.class, EthernetSettingsFragment.class, "4" } };
		for (Object[] n : screens) {
			// The device's network type is set before the screen for that network is opened.
			s.network((Integer) n[0]);
			@SuppressWarnings("unchecked")
			PreferenceFragment f = open(audio, n[1] + "_pref_select", (Class<Activity>) n[2], (Class<PreferenceFragment>) n[3]);
			// On the audio screen the mobile entry is keyed threeg, but the mobile screen's own
			// keys end in mobile. So row two clicks pref_audio_g711a_mobile and picks from
			// pref_default_dtmf_mobile.
			String net = n[1].equals("threeg") ? "mobile" : (String) n[1];
			s.click(f, "pref_audio_g711a_" + net);
			s.choose(f, "pref_default_dtmf_" + net, (String) n[4]);
			// The checks on the service's values follow the return from the screen.
			s.back(s.host.current());
			// The expected list has no G711A after its click. The message names the network, so a
			// failure shows which row went wrong.
			assertEquals(n[1].toString(), "G711U ILBC20 GSM OPUS ISAC", engine("codecs"));
			// DTMF is picked as a string and compared as an Integer, e.g. "3" on mobile against 3.
			assertEquals(n[1].toString(), Integer.valueOf((String) n[4]), engine("DTMFType"));
		}
	}

	@Test
	public void oneAudioCodecStaysOnAndTheILBCModeFollowsItsCodec() throws Exception {
		advanced();
		NetworkSettingsFragment audio = open(advanced, "network_pref_select", NetworkSettingsActivityNew.class, NetworkSettingsFragment.class);
		// All six codecs, with ISAC clicked last.
		String[] codecs = { "ilbc", "g711a", "g711u", "gsm", "opus", "isac" };
		for (String net : new String[] { "wifi", "mobile" }) {
			PreferenceFragment f = net.equals("wifi") ? open(audio, "wifi_pref_select", WiFiSettingsActivityNew.class, WiFiSettingsFragment.class)
					: open(audio, "threeg_pref_select", ThreeGSettingsActivityNew.class, ThreeGSettingsFragment.class);
			// Every codec is clicked once. The checks that follow expect ISAC, the last one, still
			// checked and stored alone, so the screen keeps one codec on.
			for (String c : codecs)
				s.click(f, "pref_audio_" + c + "_" + net);
			// With ILBC clicked off, its mode entry is disabled.
			assertFalse(Screens.pref(f, "pref_ilbc_mode_" + net).isEnabled());
			assertTrue(net, ((CheckBoxPreference) Screens.pref(f, "pref_audio_isac_" + net)).isChecked());
			s.back(s.host.current());
			// The stored codec list for the network is just ISAC after going back.
			assertEquals(net, "ISAC", net.equals("wifi") ? settings.getAudioCodecsForWiFi() : settings.getAudioCodecsForMobile());
		}
	}

	@Test
	public void videoAndMessagingSave() throws Exception {
		advanced();
		VideoSettingsFragment video = open(advanced, "video_pref_select", VideoSettingsActivityNew.class, VideoSettingsFragment.class);
		s.click(video, "pref_video_enabled");
		// The click turns video off, as the stored flag reads false and the video caps read 0.
		assertFalse(settings.getVideoEnabled());
		assertEquals(0, DiallerHelper.videoCaps(s.host.app));
		// The entry text carries a unit, but the summary shows [512] and the service receives the
		// number 512.
		s.edit(video, "pref_video_startbitrate", "512 kbit/s");
		s.choose(video, "pref_video_keyframemethod", "2");
		// Clicks go vp9, vp8, vp9. The service's codec list ends up as VP9 alone.
		s.click(video, "pref_video_vp9");
		s.click(video, "pref_video_vp8");
		s.click(video, "pref_video_vp9");
		assertTrue(s.host.screen().contains("[512]"));
		assertEquals(512, engine("videoBitRate"));
		assertEquals(2, engine("videoKeyframeMethod"));
		assertEquals("VP9", engine("videocodecs"));
		s.back(s.host.current());

		// Opened from the Advanced screen again after going back from the video screen.
		MessagingSettingsFragment messaging = open(advanced, "messaging_pref_select", MessagingSettingsActivityNew.class, MessagingSettingsFragment.class);
		s.edit(messaging, "pref_max_message_len", "2000");
		// An entry of 2000 is stored as 1024, so the length is capped.
		assertEquals(1024, settings.getMaxMessageLen());
		// The entry "16O" is stored as 16 and shown as 16 in the summary.
		s.edit(messaging, "pref_max_message_len", "16O");
		assertEquals(16, settings.getMaxMessageLen());
		assertTrue(s.host.screen().contains("[Maximum message length] [16]"));
	}

	@Test
	public void messagingOffTakesTheMessagesTabAway() throws Exception {
		advanced();
		MessagingSettingsFragment messaging = open(advanced, "messaging_pref_select", MessagingSettingsActivityNew.class, MessagingSettingsFragment.class);
		// Turns messaging off.
		s.click(messaging, "pref_messaging_enabled");
		// the system ends the app's screens: the next start builds the tab screen anew
		s.host.activities.forEach(c -> c.get().finish());
		Activity tabs = s.start();
		// The rebuilt tab screen has three pages in its pager, and the messages tab is hidden.
		assertEquals(3, ((ViewPager) tabs.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, tabs.findViewById(R.id.tab3).getVisibility());
	}

	@Test
	public void listsDiallerUssdAndLoggingSave() throws Exception {
		advanced();
		// Each key is clicked once, turning each option on.
		for (String key : new String[] { "toggle_check_simple_lists", "toggle_check_integrate", "toggle_check_ussd_dial", "pref_default_logging" })
			s.click(advanced, key);
		assertTrue(UserSettings.getSimpleLists());
		// Integrate on stores 2 for native dialler interception. A second click on it stores 0.
		assertEquals(2, settings.interceptNativeDialler());
		assertTrue(settings.getDialUSSDonRegLoss());
		assertTrue(settings.getDefaultLogging());
		assertEquals(1505, engine("loggingLevel"));
		s.click(advanced, "toggle_check_integrate");
		assertEquals(0, settings.interceptNativeDialler());
	}

	/** Waits for the message the provisioning task shows, and closes it. */
	void message(String text) {
		// Polls for up to 20 seconds, running the host's queued work each round, so the background
		// provisioning task can post its dialog.
		long end = System.currentTimeMillis() + 20000;
		while (!s.host.screen().contains(text) && System.currentTimeMillis() < end)
			s.host.run();
		// The assertion message is the whole screen text, so a failure shows what was shown
		// instead.
		assertTrue(s.host.screen(), s.host.screen().contains("dialog: [Supra] [" + text));
		// Closes the dialog so the next tap reaches the settings screen.
		s.ok();
	}

	@Test
	public void refreshConfigRunsTheProvisioning() throws Exception {
		advanced();
		s.click(advanced, "refresh_config_pref_select");
		// A first download with the account's own credentials succeeds and stores the voicemail
		// number 1999.
		message("The settings were downloaded.");
		assertEquals("1999", settings.getVoIPVoicemailNum());
		// A changed stored password makes the next download fail as a bad login.
		settings.setLoginPwd("changed elsewhere");
		s.click(advanced, "refresh_config_pref_select");
		message("Invalid user name or password.");
		// With the server stopped, the third refresh ends in the not-responding message.
		s.server.stop();
		s.click(advanced, "refresh_config_pref_select");
		message("The service is not responding.");
	}

	@Test
	public void downloadAfterTheAccountScreenWasOpenedTakesEffect() throws Exception {
		advanced();
		// The account screen is opened and left first. The refresh below must still change both
		// the stored settings and the service.
		open(advanced, "account_pref_select", AccountSettingsActivityNew.class, AccountSettingsFragment.class);
		s.back(s.host.current());
		// The server's account gets a new configId and two new values, which the next refresh
		// downloads.
		s.server.getAccounts().setProperty("190001010000.configId", "2");
		s.server.getAccounts().setProperty("190001010000.config.VoIPVoicemailNum", "1777");
		s.server.getAccounts().setProperty("190001010000.config.SipRegistrar", "reg2.example");
		s.click(advanced, "refresh_config_pref_select");
		message("The settings were downloaded.");
		assertEquals("1777", settings.getVoIPVoicemailNum());
		assertEquals("reg2.example", settings.getSipRegistrar());
		assertEquals("reg2.example", engine("registrar"));
	}

	@Test
	public void videoAccountAndMessagingScreensShowTheirListAlone() throws Exception {
		advanced();
		Object[][] screens = { { "video", VideoSettingsActivityNew.class, VideoSettingsFragment.class },
				{ "account", AccountSettingsActivityNew.class, AccountSettingsFragment.class },
				{ "messaging", MessagingSettingsActivityNew.class, MessagingSettingsFragment.class } };
		for (Object[] n : screens) {
			@SuppressWarnings("unchecked")
			PreferenceFragment f = open(advanced, n[0] + "_pref_select", (Class<Activity>) n[1], (Class<PreferenceFragment>) n[2]);
			// Each of the three screens' activities has no tvAppName view.
			assertNull(n[0].toString(), f.getActivity().findViewById(R.id.tvAppName));
			// Going back from each screen's own activity returns to the Advanced screen for the
			// next row.
			s.back(f.getActivity());
		}
	}

	@Test
	public void keyframeMethodReachesTheEngine() throws Exception {
		advanced();
		VideoSettingsFragment video = open(advanced, "video_pref_select", VideoSettingsActivityNew.class, VideoSettingsFragment.class);
		s.choose(video, "pref_video_keyframemethod", "2");
		// Key frame method 2, picked as a string, reaches the service as the number 2.
		assertEquals(2, engine("videoKeyframeMethod"));
	}

	@Test
	public void oneVideoCodecStaysOnWhenTheViewIsBuiltAgain() throws Exception {
		advanced();
		VideoSettingsFragment video = open(advanced, "video_pref_select", VideoSettingsActivityNew.class, VideoSettingsFragment.class);
		// the fragment manager builds the view of a kept fragment again, as on a return from the back stack
		video.getFragmentManager().beginTransaction().detach(video).commitNow();
		// Attaching again rebuilds the view of the same fragment instance.
		video.getFragmentManager().beginTransaction().attach(video).commitNow();
		s.click(video, "pref_video_vp8");
		// After the rebuild, a click on vp8 still leaves it checked.
		assertTrue(((CheckBoxPreference) Screens.pref(video, "pref_video_vp8")).isChecked());
	}
}
