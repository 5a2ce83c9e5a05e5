package com.fenmeria.supra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.view.View;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.engine.CiceroEngineJni;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.RingtoneHelper;

/**
 * The call tests' part of the host: a phone with a camera, on Wi-Fi, with an empty address book and an Android id, the
 * provisioning stand-in running, the account signed in; the app launched from its launcher until it has
 * registered. Then the keypad as a user reaches it, and waits in real time for the engine stand-in.
 */
public class CallKit {
	public final AppHost host = new AppHost();
	public final ProvisioningServer server;

	public CallKit() throws Exception {
		// a fresh process: the static state of an earlier test is gone
		clear(GlobalData.class, "AUTO_ON_HOLD", "COUNTER", "inCall", "addCall", "CALL_RUNNING", "missedCallNotification",
				"voicemailNotification", "lastDialled");
		clear(UserSettings.class, "sharedPreferences");
		clear(ServiceInfo.class, "REGISTERED", "sharedPreferences");
		clear(RingtoneHelper.class, "myInstance", "settingsInstance");
		server = new ProvisioningServer();
		server.start();
		Context app = host.app;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("00:00:00:00:00:01");
		shadowOf(info).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		android.provider.Settings.Secure.putString(app.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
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
		for (ServiceController<? extends Service> c : host.services.values()) {
			c.destroy();
		}
		server.stop();
	}

	static void clear(Class<?> c, String... names) throws ReflectiveOperationException {
		for (String name : names) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
		}
	}

	/** Runs the app until done holds, up to 30 s of real time (the engine stand-in answers in real time). */
	public void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			host.run();
		}
		assertTrue(what + ", but the screen is: " + host.screen(), done.getAsBoolean());
	}

	/**
	 * The host's part for an activity the manifest starts in a task of its own (singleInstance) when it starts
	 * another of the app's activities: the app's task comes in front of it, out of reach of that activity's
	 * CLEAR_TOP. AppHost keeps a single stack, so the activity is put at its bottom, behind the app's task.
	 */
	public void leaveOwnTask(Activity a) throws PackageManager.NameNotFoundException {
		if (host.app.getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode
				== ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			for (int i = 0; i < host.activities.size(); i++) {
				if (host.activities.get(i).get() == a) {
					host.activities.add(0, host.activities.remove(i));
				}
			}
		}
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

	/** The phone's contacts provider with an empty address book: every look-up finds nobody. */
	public static class NoContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
