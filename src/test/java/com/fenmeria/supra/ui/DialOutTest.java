/*
 * Exercises dialling from the keypad, with a new CallKit for each test that holds the host and the
 * provisioning server. Each test sets any settings it needs before kit.launch() and dials through
 * kit.dial. It then either waits on the call state or reads the next started activity to see where
 * the call went. Call states change asynchronously, which is why the checks go through waitFor and
 * untilSeen instead of asserting at once.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CallKit;
import com.fenmeria.suprabase.R;

/** Job 9: a number typed on the keypad and dialled, through the in-call screen, the service and the engine. */
@RunWith(RobolectricTestRunner.class)
public class DialOutTest {
	CallKit kit;

	@Before
	public void start() throws Exception {
		kit = new CallKit();
	}

	@After
	public void stop() {
		kit.stop();
	}

	@Test
	public void dialledNumberFollowsTheEngineToConnected() {
		kit.launch();
		kit.dial(kit.keypad(), "555", false);
		// Example: dialling 555 must make the screen show "[555] [" followed by the dialling state
		// text.
		String dialling = "[555] [" + kit.host.app.getString(R.string.dialing_call_state);
		assertTrue(kit.host.screen(), kit.host.untilSeen(() -> kit.host.screen().contains(dialling)));
		InCallActivity call = (InCallActivity) kit.host.current();
		kit.waitFor("connected", kit::connected);
		// Once connected, the dialling text is gone and the audio mode has switched to in-call.
		assertFalse(kit.host.screen().contains(call.getString(R.string.dialing_call_state)));
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	@Test
	public void emergencyNumberGoesToTheSystemDiallerAndAnEmptyOneNowhere() {
		kit.launch();
		View keypad = kit.keypad();
		// An empty number starts no activity at all.
		kit.dial(keypad, "", false);
		assertNull(shadowOf(kit.host.app).peekNextStartedActivity());
		// 112 goes to the system dialler as ACTION_DIAL with tel:112.
		kit.dial(keypad, "112", false);
		Intent dial = shadowOf(kit.host.app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}

	@Test
	public void blockedNumberIsRefusedWithADialog() {
		// With this setting, dialling 666 must show the blocked-number dialog, and dismissing it
		// must close the call screen.
		kit.host.settings().setValue("BlockedNumbers", "N666");
		kit.launch();
		kit.dial(kit.keypad(), "666", false);
		kit.host.run();
		assertTrue(kit.host.screen(), kit.host.screen().contains(kit.host.app.getString(R.string.dialling_blocked_title)));
		kit.host.dialog().dismiss();
		kit.waitFor("call screen closed", () -> !(kit.host.current() instanceof InCallActivity));
	}

	@Test
	public void numberModReachesTheEngine() {
		// With this setting, dialling 9 must reach 1001, the user's own number, so the proof is
		// the incoming screen for 1001.
		kit.host.settings().setValue("NumberMods", "9>1001");
		kit.launch();
		kit.dial(kit.keypad(), "9", false);
		kit.waitFor("the user's own number ringing in", () -> kit.host.screen().contains(
				"[1001] [" + kit.host.app.getString(R.string.incoming_call_state)));
	}

	@Test
	public void unregisteredDialOffersNoVoipCallThenTheMobileNetwork() {
		// Clearing the password both locally and on the server account keeps the app from
		// registering.
		kit.host.settings().setPassword("");
		kit.server.getAccounts().setProperty("190001010000.sipPassword", "");
		kit.host.launch(AppHost.launcherIntent());
		// Started from the launcher intent instead of kit.launch, then waits until the tab
		// screen's fab2 exists.
		kit.waitFor("tab screen", () -> kit.host.current().findViewById(R.id.fab2) != null);
		View keypad = kit.keypad();
		kit.dial(keypad, "555", false);
		// Unregistered, dialling shows the no-internet message instead of placing a call.
		assertTrue(kit.host.screen(), kit.host.screen().contains(kit.host.app.getString(R.string.call_dial_no_internet2)));
		kit.host.dialog().dismiss();
		// With cellular dialling turned on, the same number goes out as ACTION_CALL with tel:555.
		UserSettings.setCellularDialling(1);
		kit.dial(keypad, "555", false);
		Intent call = shadowOf(kit.host.app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555", call.getDataString());
	}
}
