/*
 * Robolectric tests of the notifications, each on a fresh CallKit fixture that is stopped after
 * the test. kit.notification(id) gives a notification's text or null. These tests use id 1 for a
 * missed call, 2 for voicemail, 3 for a refused registration and 141 for a new message.
 */
package com.fenmeria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CallKit;
import com.fenmeria.suprabase.R;

/** Job 14: the missed-call and voicemail notifications, and the registration refusal's notice. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {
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
	public void missedCallAndVoicemailShowAndTheVoicemailClearsWhenDialled() {
		// A short answer timeout ends the ringing call unanswered, so it is recorded as a missed
		// call from 1001.
		kit.host.settings().setValue("AnswerTimeout", "2");
		kit.host.settings().setValue("VoIPVoicemailNum", "1999");
		kit.launch();
		kit.dial(kit.keypad(), "1001", false);
		// it rings for the answer timeout only
		assertTrue(kit.host.screen(), kit.host.untilSeen(() -> kit.host.current().findViewById(R.id.accept_button) != null));
		kit.waitFor("missed", () -> kit.notification(1) != null);
		assertEquals(kit.host.app.getString(R.string.notification_missed_call) + ": 1001", kit.notification(1));

		// The engine reports 2 voicemails; the text joins the single-voicemail string with the
		// plural string formatted with 2.
		kit.engine().VoiceMailNotification(true, 2, 0, 0, 0);
		assertEquals(kit.host.app.getString(R.string.notification_voicemail_one) + ": "
				+ kit.host.app.getString(R.string.notification_voicemail_many, 2), kit.notification(2));
		// the missed-call notice still opens the call history tab
		NotificationManager nm = (NotificationManager) kit.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The missed-call notice's intent carries tab_screen_num 1, the history page; -9 only
		// stands out if the extra is missing.
		assertEquals(1, shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getIntExtra("tab_screen_num", -9));
		// A long press on key 1 dials the voicemail number set above, and dialling it clears
		// notification 2.
		kit.keypad().findViewById(R.id.keypad_1).performLongClick();
		kit.waitFor("voicemail dialled", () -> kit.notification(2) == null);
		assertTrue(kit.host.screen(), kit.host.screen().contains("[" + kit.host.app.getString(R.string.voicemail) + "]"));
	}

	@Test
	public void aNewMessageBringsNoVoicemailNoticeWithTheNextCall() {
		kit.launch();
		View keypad = kit.keypad();
		kit.engine().IncomingMessage(0, 7, 1, 1, 0, "555", "hi");
		// A new message raises its own notice; a call to the same contact afterwards must not add
		// a voicemail notice.
		assertTrue(kit.notification(141) != null);
		kit.call(keypad, "555");
		assertNull(kit.notification(2));
	}

	@Test
	public void refusedRegistrationShowsItsOwnCode() {
		// The SIP password is emptied both locally and on the server, so registration is refused;
		// notification 3 shows the code 403 and the unauthorized text.
		kit.host.settings().setPassword("");
		kit.server.getAccounts().setProperty("190001010000.sipPassword", "");
		kit.host.launch(AppHost.launcherIntent());
		kit.waitFor("refused", () -> kit.notification(3) != null && kit.notification(3).contains("(403)"));
		assertTrue(kit.notification(3), kit.notification(3).contains(kit.host.app.getString(R.string.unauthorized)));
	}
}
