package com.fenmeria.supra.ui.authentication;

import static com.fenmeria.supra.ui.LoginTest.dialogShown;
import static com.fenmeria.supra.ui.LoginTest.press;
import static com.fenmeria.supra.ui.LoginTest.signIn;
import static com.fenmeria.supra.ui.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsV;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.ui.LoginActivity;
import com.fenmeria.supra.ui.LoginTest;
import com.fenmeria.supra.ui.TabScreenActivity;
import com.fenmeria.suprabase.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = LoginTest.install(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs in from the login screen and returns the activation's message, then goes back to login. */
	String refusal(String user, String pwd) {
		signIn(host, user, pwd);
		String shown = dialogShown(host);
		press(host, DialogInterface.BUTTON_POSITIVE);
		until(host, () -> host.current() instanceof LoginActivity);
		assertEquals(user, ((EditText) host.current().findViewById(R.id.txtUserName)).getText().toString());
		return shown;
	}

	/** From the launcher on a fresh install to the login screen, as a new user goes. */
	void toLogin() {
		host.launch(AppHost.launcherIntent());
		until(host, () -> host.current() instanceof WelcomeScreensActivity);
		host.current().findViewById(R.id.button1).performClick();
		until(host, () -> host.current() instanceof LoginActivity);
	}

	@Test
	public void newUserIsActivatedFromAppStart() {
		toLogin();
		signIn(host, "190001010000", "secret");
		until(host, () -> host.current() instanceof TabScreenActivity);
		Settings s = host.settings();
		assertTrue(s.getAuthenticated());
		assertEquals("1001", s.getUsername());
		assertEquals("sip1001", s.getPassword());
		assertEquals("voip.example", s.getRealm());
		assertEquals("1999", s.getVoIPVoicemailNum());
		assertFalse(host.current().getIntent().getBooleanExtra("provision", true));
		assertTrue(host.services.containsKey("com.fenmeria.supra.CiceroServiceSupra"));
	}

	@Test
	public void wrongPasswordShowsTriesLeft() {
		toLogin();
		assertTrue(refusal("190001010000", "guess").contains("Attempts left: 2"));
		assertTrue(refusal("190001010000", "guess2").contains("One attempt left."));
		assertTrue(refusal("190001010000", "guess3").contains("Your account is blocked."));
		assertFalse(host.settings().getAuthenticated());
	}

	@Test
	public void otherRefusals() throws Exception {
		toLogin();
		// -7, which has no branch of its own
		assertTrue(refusal("nobody", "secret").contains("Internal server error."));
		// a name the server cannot parse: -2
		assertTrue(refusal("ali\u0001ce", "wonderland").contains("Activation failed. Please try again."));
		ProvisioningServer gone = new ProvisioningServer();
		gone.start();
		host.settings().setCCMSAddress(gone.getBaseUrl());
		gone.stop();
		assertTrue(refusal("alice", "wonderland").contains("The service is not responding."));
	}

	/** LoginValidationActivityCH as the login screen starts it, against the stand-in's JSON activation. */
	Intent chActivation(String user, String pwd) {
		SettingsV s = (SettingsV) host.settings();
		s.setValue("ActivationServerUrl", server.getBaseUrl() + "/activation");
		s.setLoginName(user);
		s.setLoginPwd(pwd);
		return new Intent(host.app, LoginValidationActivityCH.class).putExtra("user", user).putExtra("pass", pwd);
	}

	@Test
	public void chActivatesThroughJson() {
		toLogin();
		host.launch(chActivation("190001010000", "secret"));
		until(host, () -> host.current() instanceof TabScreenActivity);
		SettingsV s = (SettingsV) host.settings();
		assertTrue(s.getAuthenticated());
		assertEquals("0701001001", s.getDisplayName());
		assertEquals("Supra", s.getAppName());
		assertEquals(server.getBaseUrl() + "/CSMS/rest/GetDeviceConfig", s.getFidoEndpoint());
		assertEquals("1001", s.getUsername());
		assertTrue(host.services.containsKey("com.fenmeria.supra.CiceroServiceSupra"));
	}

	@Test
	public void chRefusalShowsServerCode() {
		toLogin();
		host.launch(chActivation("190001010000", "guess"));
		assertTrue(dialogShown(host), host.screen().contains("Activation failed (code: -3)"));
		assertTrue(host.screen().contains("2 tries left"));
		press(host, DialogInterface.BUTTON_POSITIVE);
		until(host, () -> host.current() instanceof LoginActivity);
		host.launch(chActivation("nobody", "secret"));
		assertTrue(dialogShown(host), host.screen().contains("Activation failed (code: -7)"));
		assertFalse(host.settings().getAuthenticated());
	}
}
