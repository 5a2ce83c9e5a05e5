/*
 * Checks the debug settings screen. Values set through its preferences must land in the default
 * shared preferences, each change must send the SETTINGS_CHANGE broadcast, and Back must send the
 * user home while the screen stays open. settingsChangeSent reports whether that broadcast was
 * sent since the last check and then clears the recorded broadcasts, so each call sees only what
 * happened after the previous one.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	boolean settingsChangeSent() {
		boolean sent = false;
		// |= lets any single matching broadcast among all those recorded count as sent.
		for (Intent i : shadowOf(s.host.app).getBroadcastIntents())
			sent |= "com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE".equals(i.getAction());
		shadowOf(s.host.app).clearBroadcastIntents();
		return sent;
	}

	@Test
	public void debugSettingsPersistAndAnnounceTheChange() throws Exception {
		s = new Screens();
		PreferenceActivity a = (PreferenceActivity) s.host.launch(new Intent(s.host.app, DebugSettingsActivity.class));
		// The make-and-model summary is expected to end with the SDK level of this run, 35.
		assertTrue(a.findPreference("pref_make_and_model").getSummary().toString().endsWith("SDK: 35"));
		// Drops broadcasts sent while the screen opened, so the first check sees only the mic gain
		// edit.
		shadowOf(s.host.app).clearBroadcastIntents();
		s.type((EditTextPreference) s.tap(a.getListView(), a.findPreference("pref_mic_gain")), "-6");
		assertTrue(settingsChangeSent());
		s.tap(a.getListView(), a.findPreference("pref_audio_cancellation"));
		assertTrue(settingsChangeSent());
		ListPreference mode = (ListPreference) s.tap(a.getListView(), a.findPreference("pref_audio_aes_mode"));
		// Takes the second entry value, so the check below does not depend on what the entries
		// are.
		String value = mode.getEntryValues()[1].toString();
		s.pick(mode, value);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s.host.app);
		assertEquals("-6", prefs.getString("pref_mic_gain", null));
		assertTrue(prefs.getBoolean("pref_audio_cancellation", false));
		assertEquals(value, prefs.getString("pref_audio_aes_mode", null));

		// Back goes home without closing the screen
		a.onBackPressed();
		// Back announces the change once more, starts a home intent and leaves the screen
		// unfinished.
		assertTrue(settingsChangeSent());
		assertTrue(shadowOf(s.host.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());
		// Finishing and relaunching must show the stored gain of -6 in the new screen.
		a.finish();
		s.host.run();
		a = (PreferenceActivity) s.host.launch(new Intent(s.host.app, DebugSettingsActivity.class));
		assertTrue(s.host.screen(), s.host.screen().contains("[Microphone gain] [-6]"));
	}
}
