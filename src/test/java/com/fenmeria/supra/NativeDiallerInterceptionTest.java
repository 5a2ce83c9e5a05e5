package com.fenmeria.supra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: an outgoing call of the phone's own dialler, taken over by the app when the setting says so. */
@RunWith(RobolectricTestRunner.class)
public class NativeDiallerInterceptionTest {
	CallKit kit;
	String placed;

	@Before
	public void start() throws Exception {
		kit = new CallKit();
		kit.launch();
	}

	@After
	public void stop() {
		kit.stop();
	}

	/**
	 * The phone's NEW_OUTGOING_CALL ordered broadcast; placed is the number its last receiver then calls, null for
	 * none (a receiver nulled the number, or aborted the broadcast: Robolectric then skips the last receiver).
	 */
	void nativeCall(String number) {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		placed = null;
		kit.host.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				placed = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void nativeCallIsTakenOverWhenTheSettingSaysSo() {
		kit.host.settings().setInterceptNativeDialler(2);
		nativeCall("555");
		assertNull(placed);
		kit.waitFor("in call", kit::connected);
		assertTrue(kit.host.screen().contains("[555]"));
	}

	@Test
	public void nativeCallIsLeftAloneWithoutTheSettingOrWithServiceCodes() {
		nativeCall("555");
		assertEquals("555", placed);
		kit.host.settings().setInterceptNativeDialler(2);
		nativeCall("*%23123%23");
		assertNull(placed);
		Intent call = shadowOf(kit.host.app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("*#123#", call.getData().getSchemeSpecificPart());
	}

	/** A service code the dialler gives plainly is placed once, by the native call. */
	@Test
	public void plainServiceCodeIsPlacedOnce() {
		kit.host.settings().setInterceptNativeDialler(2);
		nativeCall("*#123#");
		assertEquals("*#123#", placed);
		assertNull(shadowOf(kit.host.app).peekNextStartedActivity());
	}
}
