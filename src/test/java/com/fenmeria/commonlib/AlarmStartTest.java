/*
 * Checks that the phone service alarm broadcast starts CiceroServiceSupra only when its CPSTATE
 * extra says the service is not running, and that the started service then registers. Each test
 * gets a fresh AppHost with signed-in settings that point at a local provisioning server, which
 * starts before and stops after every test.
 */
package com.fenmeria.commonlib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CiceroServiceSupra;

/** Job 18: the service alarm starts the phone service when it is not running. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStartTest {
	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = new AppHost();
		host.signedIn(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void alarm(boolean running) {
		// setPackage keeps the broadcast inside the app. CPSTATE tells the receiver whether the
		// service is already running.
		host.app.sendBroadcast(new Intent(CiceroPhoneServiceAlarm.CICERO_PHONE_SERVICE_ALARM).setPackage(host.app.getPackageName())
				.putExtra("com.fenmeria.CPSTATE", running).putExtra("default_file_path", AppHost.FILES));
		// run lets the host carry out any service start the receiver requested, so services
		// reflects it.
		host.run();
	}

	@Test
	public void alarmStartsServiceUnlessRunning() throws Exception {
		alarm(true);
		assertTrue(host.services.isEmpty());
		alarm(false);
		assertTrue(host.services.containsKey(CiceroServiceSupra.class.getName()));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
	}
}
