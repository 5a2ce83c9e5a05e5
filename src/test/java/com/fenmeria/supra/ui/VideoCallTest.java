/*
 * Dials 555 from the keypad as a video call through the CallKit fixture, waits for CameraActivity
 * and ends the call with its end button. The active line count goes from 1 to 0, the camera screen
 * finishes, and InCallActivity is not left in front, so the camera screen alone carries and ends
 * the call.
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

/** Job 13: the keypad's video key places a video call; the engine's video stream opens the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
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
	public void videoCallOpensTheCameraScreenWhichEndsTheCall() {
		kit.launch();
		kit.dial(kit.keypad(), "555", true);
		kit.waitFor("camera screen", () -> kit.host.current() instanceof CameraActivity);
		CameraActivity camera = (CameraActivity) kit.host.current();
		assertEquals(1, UserSettings.getActiveLines());
		camera.findViewById(R.id.buttonCameraEnd).performClick();
		kit.waitFor("call ended", () -> camera.isFinishing() && UserSettings.getActiveLines() == 0);
		assertFalse(kit.host.current() instanceof InCallActivity);
	}
}
