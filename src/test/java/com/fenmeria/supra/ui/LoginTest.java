/*
 * Tests the login screen against a provisioning server started for each test, and provides static
 * helpers that other tests reuse. The helpers point a fresh host at the server, fill and submit
 * the form, wait for an alert that is not a progress dialog, and tap its buttons. Tapping is
 * followed by running the main looper, so the result has taken effect before the caller goes on.
 * The tests cover a sign-in that goes through, local refusals that store nothing, and a hidden
 * server switch that the login screen undoes when it is handed back the activation's extras.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.ui.authentication.LoginValidationActivity;
import com.fenmeria.suprabase.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ProvisioningServer server;
	AppHost host;

	/** A fresh install pointed at the stand-in. */
	public static AppHost install(ProvisioningServer server) {
		AppHost host = new AppHost();
		// Only the server address is set; no one is signed in.
		host.settings().setCCMSAddress(server.getBaseUrl());
		return host;
	}

	/** Runs the app until done holds; the stand-in answers in real time. */
	public static void until(AppHost host, BooleanSupplier done) {
		// Runs queued work before polling; on timeout the assertion message is the current screen
		// text.
		host.run();
		assertTrue(host.screen(), host.until(done));
	}

	/** Until a dialog shows; returns what the screen shows with it. */
	public static String dialogShown(AppHost host) {
		// ProgressDialog extends AlertDialog, so it is excluded to wait past a spinner for the
		// actual message.
		until(host, () -> host.dialog() instanceof AlertDialog && !(host.dialog() instanceof android.app.ProgressDialog));
		return host.screen();
	}

	/** Taps a button of the dialog showing; its listener runs from the looper. */
	public static void press(AppHost host, int button) {
		((AlertDialog) host.dialog()).getButton(button).performClick();
		// Idling here means whatever the button does has finished before the caller's next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the login screen on top, ticks the terms and taps Sign in. */
	public static void signIn(AppHost host, String user, String pwd) {
		Activity login = host.current();
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(pwd);
		((CheckBox) login.findViewById(R.id.chkRememberPassword)).setChecked(true);
		login.findViewById(R.id.buttonSignIn).performClick();
	}

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = install(server);
		host.launch(new Intent(host.app, LoginActivity.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signInStoresCredentialsAndStartsActivation() {
		Activity login = host.current();
		login.findViewById(R.id.button_forgot_pass).performClick();
		// The forgot-password button opens a page bundled in the app's assets.
		assertEquals("file:///android_asset/forgot_password.html", shadowOf(host.app).getNextStartedActivity().getDataString());
		// Spaces around the user name are trimmed: the next intent and the stored login name both
		// hold 190001010000.
		signIn(host, " 190001010000 ", "secret");
		Intent next = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(LoginValidationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("190001010000", next.getStringExtra("user"));
		assertEquals("190001010000", host.settings().getLoginName());
		assertEquals("secret", host.settings().getLoginPwd());
		// The login screen finishes once activation has been started.
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusedBeforeAnythingIsSent() {
		// An empty password is refused with a prompt before anything is sent.
		signIn(host, "190001010000", "");
		assertTrue(dialogShown(host), host.screen().contains("Enter your user name and password."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		((EditText) host.current().findViewById(R.id.txtPassword)).setText("secret");
		((CheckBox) host.current().findViewById(R.id.chkRememberPassword)).setChecked(false);
		// With the password filled in but the checkbox unticked, a different refusal is shown.
		host.current().findViewById(R.id.buttonSignIn).performClick();
		assertTrue(dialogShown(host), host.screen().contains("Check your user name and password and try again."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a third refusal follows; the app stays on login and no login
		// name is stored.
		shadowOf(cm).setActiveNetworkInfo(null);
		signIn(host, "190001010000", "secret");
		assertTrue(dialogShown(host), host.screen().contains("An internet connection is needed to log in."));
		assertTrue(host.current() instanceof LoginActivity);
		assertEquals("", host.settings().getLoginName());
	}

	@Test
	public void hiddenServerSwitchIsUndoneOnReturn() {
		// An unknown host after the @ is refused with a server-not-found message.
		signIn(host, "##!bob@nowhere", "secret");
		assertTrue(dialogShown(host), host.screen().contains("The server could not be found."));
		press(host, DialogInterface.BUTTON_POSITIVE);
		// With ##!bob@test1, the user passed on is bob, origServer keeps the original address, and
		// the stored server address changes to the test1 server.
		signIn(host, "##!bob@test1", "secret");
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals("bob", next.getStringExtra("user"));
		assertEquals(server.getBaseUrl(), next.getStringExtra("origServer"));
		assertEquals("https://test1.carrier.example", host.settings().getCCMSAddress());
		// as the activation hands it back after a refusal
		host.launch(new Intent(host.app, LoginActivity.class).putExtras(next));
		assertEquals("##!bob@test1", ((EditText) host.current().findViewById(R.id.txtUserName)).getText().toString());
		assertEquals(server.getBaseUrl(), host.settings().getCCMSAddress());
	}
}
