/*
 * Every test starts from a call ringing in: setUp dials 1001, the user's own number, and waits
 * until the in-call screen shows its accept button and the incoming state for 1001. Answering must
 * reach connected with one active line. Declining must close the screen, leave no active line and
 * post no notification 1.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CallKit;
import com.fenmeria.suprabase.R;

/** Job 10: a call to the user's own number rings back in; the incoming screen answers or rejects it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	CallKit kit;

	@Before
	public void start() throws Exception {
		kit = new CallKit();
		kit.launch();
		kit.dial(kit.keypad(), "1001", false);
		// Waits until the in-call screen is both on top and showing its incoming layout with the
		// accept button.
		kit.waitFor("ringing in", () -> kit.host.current() instanceof InCallActivity
				&& kit.host.current().findViewById(R.id.accept_button) != null);
		assertTrue(kit.host.screen(), kit.host.screen().contains("[1001] [" + kit.host.app.getString(R.string.incoming_call_state)));
	}

	@After
	public void stop() {
		kit.stop();
	}

	@Test
	public void answeredCallConnects() {
		InCallActivity call = (InCallActivity) kit.host.current();
		call.findViewById(R.id.accept_button).performClick();
		kit.waitFor("connected", kit::connected);
		assertEquals(1, UserSettings.getActiveLines());
	}

	@Test
	public void rejectedCallEndsWithoutAMissedCallNotice() {
		InCallActivity call = (InCallActivity) kit.host.current();
		call.findViewById(R.id.decline_call).performClick();
		kit.waitFor("call screen closed", () -> call.isFinishing());
		// Runs pending work, so a notification posted after the close would be caught by the check
		// below.
		kit.host.run();
		assertEquals(0, UserSettings.getActiveLines());
		assertNull(kit.notification(1));
	}
}
