package com.fenmeria.supra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import java.util.function.BooleanSupplier;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.engine.CiceroEngineJni;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.suprabase.R;

/**
 * The call tests' part of the host: the provisioning stand-in running, the account signed in; the app launched from its launcher until it has
 * registered. Then the keypad as a user reaches it, and waits in real time for the engine stand-in.
 */
public class CallKit {
	public final AppHost host = new AppHost();
	public final ProvisioningServer server;

	public CallKit() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host.signedIn(server.getBaseUrl());
	}

	/** The app from its launcher, until the service has registered and the tab screen shows. */
	public void launch() {
		host.launch(AppHost.launcherIntent());
		waitFor("registered", () -> ServiceInfo.getRegisteredState()
				&& host.current() != null && host.current().findViewById(R.id.fab2) != null);
	}

	/** The end of the process: its services go, with the engine. */
	public void stop() {
		host.close();
		server.stop();
	}

	/** Runs the app until done holds, up to 30 s of real time (the engine stand-in answers in real time). */
	public void waitFor(String what, BooleanSupplier done) {
		assertTrue(what + ", but the screen is: " + host.screen(), host.until(done));
	}

	/** The engine of the running service, for what only a server tells it (a voicemail notice, a message). */
	public CiceroEngineJni engine() {
		return ((CiceroServiceSupra) host.services.get(CiceroServiceSupra.class.getName()).get()).ciceroEngine;
	}

	/** The keypad shown, or the one the tab screen's dial button opens: the fragment KeypadActivity shows. */
	public View keypad() {
		if (!(host.current() instanceof KeypadActivity)) {
			host.current().findViewById(R.id.fab2).performClick();
			host.run();
		}
		return ((KeypadActivity) host.current()).getSupportFragmentManager().getFragments().get(0).getView();
	}

	/** Types the number on the keypad and presses dial (video: the video key). */
	public void dial(View keypad, String number, boolean video) {
		int[] keys = { R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4, R.id.keypad_5,
				R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9 };
		for (char c : number.toCharArray()) {
			keypad.findViewById(c == '*' ? R.id.keypad_asterisk : c == '#' ? R.id.keypad_hash : keys[c - '0']).performClick();
		}
		keypad.findViewById(video ? R.id.keypad_add_contact : R.id.keypad_dial).performClick();
	}

	/** Whether the screen on top shows a connected call: the call screen shows its hold button on connect. */
	public boolean connected() {
		View hold = host.current() == null ? null : host.current().findViewById(R.id.hold_button);
		return hold != null && hold.getVisibility() == View.VISIBLE;
	}

	/** Dials the number on the keypad and runs the app until the call screen shows the call connected. */
	public InCallActivity call(View keypad, String number) {
		dial(keypad, number, false);
		waitFor("connected", this::connected);
		return (InCallActivity) host.current();
	}

	/** The title and text of a shown notification, or null. */
	public String notification(int id) {
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}
}
