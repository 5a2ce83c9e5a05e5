package com.fenmeria.ciceroutilslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;

/** Job 17: the OSTimer alarm ticks the engine through TimerTickTask at the engine's rate; OSTIMER_STOP stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenmeria.ciceroutilslib") // OSTimer reads the host's clock, as on a device
public class KeepAliveTickTest {
	ProvisioningServer server;
	AppHost host;
	AlarmManager am;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = new AppHost();
		host.signedIn(server.getBaseUrl());
		host.launch(AppHost.launcherIntent().putExtra("autostart", true));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
		am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** As Android does: the next alarm fires when the clock reaches it. */
	ScheduledAlarm fire() {
		ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.triggerAtTime - ShadowSystem.currentTimeMillis()));
		shadowOf(am).fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void tickAtRateThenStop() throws Exception {
		// the engine asked for a tick every 30 s: the alarm gets there in steps of at most 15 s
		ScheduledAlarm step = fire();
		assertEquals(OSTimer.OSTIMER_TICK_INTENT, shadowOf(step.operation).getSavedIntent().getAction());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		ScheduledAlarm due = fire();
		assertEquals(15000, due.triggerAtTime - step.triggerAtTime);

		// the tick holds a wake lock until the engine completes it (else it waits 30 s), then re-arms
		assertTrue(AppHost.await(() -> ShadowPowerManager.getLatestWakeLock() != null
				&& !ShadowPowerManager.getLatestWakeLock().isHeld()));
		ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(15000, next.triggerAtTime - due.triggerAtTime);

		host.app.sendBroadcast(new Intent(OSTimer.OSTIMER_STOP_INTENT).setPackage(host.app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}
}
