package com.fenmeria.supra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.supra.ui.TabScreenActivity;
import com.fenmeria.suprabase.R;

/** Job 16: a mobile call (ringing or off hook) while a VoIP line is up holds, ends or rejects the line. */
@RunWith(RobolectricTestRunner.class)
public class MobileCallTest {
	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = new AppHost();
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent());
		assertTrue(host.until(() -> host.current() instanceof TabScreenActivity));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/** Runs the main looper without moving the clock (the call timer stands still), starting the activities asked for. */
	boolean until(BooleanSupplier condition) throws InterruptedException {
		return AppHost.await(() -> {
			Intent i;
			while ((i = shadowOf(host.app).getNextStartedActivity()) != null) {
				host.startActivity(i);
			}
			return condition.getAsBoolean();
		});
	}

	/** Dials from the tab screen, as the app's dial intents do, until the status notification shows the call. */
	void dial(String number) throws InterruptedException {
		host.startActivity(new Intent(host.app, TabScreenActivity.class).putExtra("dial_number", number));
		assertTrue(until(() -> host.current() instanceof InCallActivity
				&& String.valueOf(ServiceRegistrationTest.status(host.app)).contains(number)));
	}

	void mobile(int state) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "0701234567");
	}

	@Test
	public void connectedCallIsHeld() throws Exception {
		dial("5551234");
		assertTrue(until(() -> !host.screen().contains(host.app.getString(R.string.dialing_call_state))));
		mobile(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(until(() -> host.screen().contains(host.app.getString(R.string.unhold))));
	}

	@Test
	public void ringingOutgoingCallIsEnded() throws Exception {
		dial("5551234");
		mobile(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(host.until(() -> host.current() instanceof TabScreenActivity));
	}

	/** A call to the account's own number comes back in; the mobile call rejects it while it rings. */
	@Test
	public void ringingIncomingCallIsRejected() throws Exception {
		dial("1001");
		assertTrue(until(() -> host.current() instanceof InCallActivity
				&& ((InCallActivity) host.current()).getIntent().getIntExtra("callType", -1) == 0));
		mobile(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(host.until(() -> host.current() instanceof TabScreenActivity));
	}

	/** While a mobile call is up no VoIP call is placed; once it ends calls go out again. */
	@Test
	public void noVoipCallDuringMobileCall() throws Exception {
		mobile(TelephonyManager.CALL_STATE_OFFHOOK);
		host.startActivity(new Intent(host.app, TabScreenActivity.class).putExtra("dial_number", "5551234"));
		assertTrue(until(() -> host.app.getString(R.string.gsmActive).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.until(() -> host.current() instanceof TabScreenActivity));
		mobile(TelephonyManager.CALL_STATE_IDLE);
		dial("5551234");
	}
}
