/*
 * Launches the welcome screen directly rather than from the launcher, then taps button1. It checks
 * that the activity host.run() returns is LoginActivity and that the welcome screen is finishing.
 */
package com.fenmeria.supra.ui.authentication;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.ui.LoginActivity;
import com.fenmeria.suprabase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreensTest {
	@Test
	public void getStartedLeadsToLogin() {
		AppHost host = new AppHost();
		Activity welcome = host.launch(new Intent(host.app, WelcomeScreensActivity.class));
		welcome.findViewById(R.id.button1).performClick();
		assertTrue(host.run() instanceof LoginActivity);
		assertTrue(welcome.isFinishing());
	}
}
