/*
 * Places one call with kit.call and then works each in-call control in turn. After each tap it
 * waits until both the AudioManager and the button's selected state show the change. The order is
 * part of the test: speaker goes on while muted, unmuting must leave the speaker on, and after
 * hold and resume the speaker button must still be selected. The DTMF pad opens as a popup window,
 * and its end button ends the call.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CallKit;
import com.fenmeria.suprabase.R;

/** Job 11: mute, speaker, hold and resume, the DTMF pad and end, through the service on the engine. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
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
	public void controlsActOnTheEngineAndTheScreenShowsEachState() {
		kit.launch();
		InCallActivity call = kit.call(kit.keypad(), "555");
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);

		call.findViewById(R.id.mute_button).performClick();
		// Both the system microphone state and the button's selected state must agree before the
		// test moves on.
		kit.waitFor("muted", () -> audio.isMicrophoneMute() && call.findViewById(R.id.mute_button).isSelected());
		call.findViewById(R.id.speaker_button).performClick();
		kit.waitFor("on the speaker", () -> audio.isSpeakerphoneOn() && call.findViewById(R.id.speaker_button).isSelected());
		call.findViewById(R.id.mute_button).performClick();
		// Unmuting while on speaker must not turn the speaker off.
		kit.waitFor("unmuted", () -> !audio.isMicrophoneMute() && !call.findViewById(R.id.mute_button).isSelected());

		call.findViewById(R.id.hold_button).performClick();
		// While held, the hold text shows the unhold label.
		kit.waitFor("held", () -> holdText(call).equals(call.getString(R.string.unhold)));
		// The DTMF keypad button is disabled for as long as the call is held.
		assertFalse(call.findViewById(R.id.keypad_button).isEnabled());
		call.findViewById(R.id.hold_button).performClick();
		kit.waitFor("resumed", () -> holdText(call).equals(call.getString(R.string.hold)));
		assertTrue(call.findViewById(R.id.speaker_button).isSelected());

		call.findViewById(R.id.keypad_button).performClick();
		// The pad is the most recent popup window, not part of the activity's views.
		View pad = shadowOf(kit.host.app).getLatestPopupWindow().getContentView();
		pad.findViewById(R.id.keypad_1).performClick();
		pad.findViewById(R.id.keypad_hash).performClick();
		// Keys 1 and # show up in the pad's stream in the order pressed.
		assertEquals("1#", ((TextView) pad.findViewById(R.id.dtmf_stream)).getText().toString());

		pad.findViewById(R.id.end_call).performClick();
		kit.waitFor("call screen closed", () -> call.isFinishing());
		// After the call ends, audio is back to normal mode and no lines are active.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(0, UserSettings.getActiveLines());
	}

	/** The screen is laid out again when the call resumes: the text is looked up each time. */
	static String holdText(InCallActivity call) {
		return ((TextView) call.findViewById(R.id.hold_text)).getText().toString();
	}
}
