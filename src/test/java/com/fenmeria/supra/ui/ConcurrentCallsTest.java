/*
 * Robolectric tests of two calls at once, driven through a CallKit made fresh before each test and
 * stopped after it. addCall() connects a call to 555 from the keypad, taps Add call and dials a
 * second number. The tests then wait on the in-call screen's text and views for the held and
 * connected states, swap the two, answer a second call that waits, or check that Add call is
 * disabled when concurrent calls are off.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CallKit;
import com.fenmeria.suprabase.R;

/** Job 12: a second call while one is up; the first is held, and the two are swapped (ConcurrentCallsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class ConcurrentCallsTest {
	CallKit kit;
	InCallActivity call;

	@Before
	public void start() throws Exception {
		kit = new CallKit();
	}

	@After
	public void stop() {
		kit.stop();
	}

	/** A call to 555 connected, then Add call and a second number dialled from the keypad. */
	void addCall(String number) throws Exception {
		kit.launch();
		call = kit.call(kit.keypad(), "555");
		call.findViewById(R.id.add_call_button).performClick();
		kit.host.run();
		kit.dial(kit.keypad(), number, false);
	}

	@Test
	public void addedCallHoldsTheFirstAndTheTwoSwap() throws Exception {
		addCall("556");
		kit.waitFor("two calls", () -> kit.host.current() == call
				&& kit.host.screen().contains("[555] [On hold] [556] [Connected] [Swap]"));
		// Both calls count as active lines.
		assertEquals(2, UserSettings.getActiveLines());
		call.findViewById(R.id.swap_button).performClick();
		// After Swap, 555 is connected and 556 is on hold.
		kit.waitFor("swapped", () -> kit.host.screen().contains("[555] [Connected] [556] [On hold]"));
		call.findViewById(R.id.end_call).performClick();
		kit.waitFor("the held call left, resumed", () -> UserSettings.getActiveLines() == 1
				&& call.findViewById(R.id.hold_text) != null && kit.host.screen().contains("[556]")
				&& InCallControlsTest.holdText(call).equals(call.getString(R.string.hold)));
	}

	@Test
	public void secondIncomingCallWaitsAndIsAnsweredWithTheFirstHeld() throws Exception {
		// 1001 is the signed-in user's own number, so the second call also comes back in and waits
		// to be accepted.
		addCall("1001");
		kit.waitFor("waiting call", () -> kit.host.current() == call && call.findViewById(R.id.accept_button) != null);
		call.findViewById(R.id.accept_button).performClick();
		kit.waitFor("two calls", () -> kit.host.screen().contains("[555] [On hold] [1001] [Connected]"));
	}

	@Test
	public void noCallIsAddedWhenConcurrentCallsAreOff() {
		// Turned off both in the local settings and in the server's account, so both sources read
		// false at launch.
		kit.host.settings().setValue("ConcurrentCallsEnabled", "false");
		kit.server.getAccounts().setProperty("190001010000.config.ConcurrentCallsEnabled", "false");
		kit.launch();
		call = kit.call(kit.keypad(), "555");
		assertFalse(call.findViewById(R.id.add_call_button).isEnabled());
	}
}
