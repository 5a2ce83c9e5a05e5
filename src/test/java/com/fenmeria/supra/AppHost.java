package com.fenmeria.supra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.RingtoneHelper;
import com.fenmeria.utils.Customization;

/**
 * The host's part, as Android would play it under Robolectric: installs the app (grants the permissions of its
 * manifest, as an install of a target-22 app does), launches the manifest's launcher activity, runs the main looper,
 * starts each activity and service that the app asks for and prints each screen it reaches (activity and visible
 * texts). Tests drive the app through it too. As the start command ({@code mvn -q test -Dtest=AppHost}) it runs the
 * app against the provisioning stand-in until the app waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static final String FILES = "data/data/com.fenmeria.supra/files/";

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	public final List<String> screens = new ArrayList<>();
	/** The class of each activity started, in order. */
	public final List<String> started = new ArrayList<>();
	private String lastScreen = "";

	/**
	 * A fresh install on a device with Wi-Fi: no files of an earlier run, the manifest's permissions granted; and a
	 * fresh process (the test methods of a class share the JVM): the app's static state is as a new process has it.
	 */
	public AppHost() {
		deleteAll(new File(FILES));
		try {
			java.lang.reflect.Field f = Customization.class.getDeclaredField("singletons");
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
			clear(GlobalData.class, "AUTO_ON_HOLD", "COUNTER", "inCall", "addCall", "CALL_RUNNING", "missedCallNotification",
					"voicemailNotification", "lastDialled");
			clear(UserSettings.class, "sharedPreferences");
			clear(ServiceInfo.class, "REGISTERED", "LAST_ERROR", "sharedPreferences");
			clear(RingtoneHelper.class, "myInstance", "settingsInstance");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Device.install(app);
		Device.wifi(app, true);
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void clear(Class<?> c, String... names) throws ReflectiveOperationException {
		for (String name : names) {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
		}
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts what the intent names and runs the app until it waits (nothing new for a while, or the bound). */
	public Activity launch(Intent intent) {
		startActivity(intent);
		return run();
	}

	/** Runs the host until the condition holds or 30 s have passed (the engine and the servers answer in real time). */
	public boolean until(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run();
		}
		return condition.getAsBoolean();
	}

	/** Waits in real time for the engine's callbacks, running the main looper without moving its clock, up to 15 s. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The end of the process: the running services are destroyed (the engine stops, the monitors end). */
	public void close() {
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
	}

	/** Runs the looper, starting what the app asks for, until nothing changes for 2 s (4 s of app time). */
	public Activity run() {
		int quiet = 0;
		long end = System.currentTimeMillis() + 60000;
		while (quiet < 40 && System.currentTimeMillis() < end) {
			quiet = tick() ? 0 : quiet + 1;
		}
		return current();
	}

	/** Runs the host in 100 ms steps until the condition holds, also a passing state, up to 30 s. */
	public boolean untilSeen(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			tick();
		}
		return condition.getAsBoolean();
	}

	/** 100 ms of app time and 50 ms of real time; true if something changed or background work is running. */
	private boolean tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return step() || ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR)
				.getActiveCount() > 0;
	}

	/** One round of the host's work; true if something was started, stopped or shown. */
	private boolean step() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(serviceClass(intent));
			if (c != null) {
				System.out.println("[host] service stopped: " + c.get().getClass().getName());
				c.destroy();
				changed = true;
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			changed = true;
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(intent);
			changed = true;
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				activities.remove(c);
				c.pause().stop().destroy();
				changed = true;
			}
		}
		return print() || changed;
	}

	/** The app's settings store, as its screens and its service get it. */
	public Settings settings() {
		Settings s = (Settings) Customization.getSingletonClassInstance(app,
				com.fenmeria.suprabase.R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		s.Initialize(app, FILES);
		return s;
	}

	/** Settings as the activation of the stand-in's first account leaves them, pointed at the stand-in. */
	public Settings signedIn(String baseUrl) {
		Settings s = settings();
		s.setCCMSAddress(baseUrl);
		s.setLoginName("190001010000");
		s.setLoginPwd("secret");
		s.setUsername("1001");
		s.setAuthId("1001");
		s.setPassword("sip1001");
		s.setRealm("voip.example");
		s.setAuthenticated(true);
		return s;
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> load(String name) {
		try {
			return (Class<T>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private String serviceClass(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null ? null : info.serviceInfo.name;
	}

	public Service startService(Intent intent) {
		String name = serviceClass(intent);
		if (name == null) {
			System.out.println("[host] no service for " + intent);
			return null;
		}
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			System.out.println("[host] service started: " + name);
			c = Robolectric.buildService(AppHost.<Service>load(name), intent).create();
			services.put(name, c);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), c.get().onBind(intent));
		}
		c.withIntent(intent).startCommand(0, 1);
		return c.get();
	}

	public Activity startActivity(Intent intent) {
		String name = null;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
				name = info.activityInfo.name;
			}
		}
		if (name == null) {
			System.out.println("[host] outside the app: " + intent);
			return null;
		}
		Activity top = current();
		if (top != null && !top.getClass().getName().equals(name) && launchMode(top.getClass().getName())
				== ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			// the app's task comes in front of the activity's own task, out of reach of a CLEAR_TOP
			activities.add(0, activities.remove(activities.size() - 1));
		}
		int flags = intent.getFlags();
		int mode = launchMode(name);
		if (mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		}
		boolean singleTop = mode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (!c.get().getClass().getName().equals(name) || c.get().isFinishing()) {
				continue;
			}
			if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int j = activities.size() - 1; j > i; j--) {
					activities.get(j).get().finish();
				}
			} else if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				activities.remove(i);
				activities.add(c);
			} else if (i != activities.size() - 1 || !singleTop) {
				break;
			}
			if (singleTop || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				c.newIntent(intent);
				return c.get();
			}
			c.get().finish();
			break;
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(AppHost.<Activity>load(name), intent);
		activities.add(c);
		started.add(name);
		c.create();
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
		}
		return c.get();
	}

	private int launchMode(String name) {
		try {
			return app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	/** The activity on top: the last one started that is not finishing. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i).get();
			}
		}
		return null;
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** What a person sees now: the top activity's visible texts, and those of a dialog over it. */
	public String screen() {
		Activity top = current();
		StringBuilder sb = new StringBuilder(top == null ? "(no activity)" : top.getClass().getName());
		if (top != null && top.getWindow() != null) {
			texts(top.getWindow().getDecorView(), sb);
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("\n  dialog:");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		// a running call timer is not a new screen
		if (v instanceof TextView && !(v instanceof android.widget.Chronometer) && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	private boolean print() {
		String s = screen();
		if (s.equals(lastScreen)) {
			return false;
		}
		lastScreen = s;
		screens.add(s);
		System.out.println("[screen] " + s);
		return true;
	}

	/** The start command: the app from its launcher, against the provisioning stand-in. */
	@Test
	public void start() throws Exception {
		com.fenmeria.stubs.provisioning.ProvisioningServer server = new com.fenmeria.stubs.provisioning.ProvisioningServer();
		server.start();
		try {
			settings().setCCMSAddress(server.getBaseUrl());
			launch(launcherIntent());
		} finally {
			close();
			server.stop();
		}
	}
}
