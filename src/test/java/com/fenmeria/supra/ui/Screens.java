package com.fenmeria.supra.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.Device;
import com.fenmeria.suprabase.R;

/**
 * Test side of the screen jobs: a fresh install signed in against the provisioning stand-in, taps on
 * preference rows and their dialogs as the framework list passes them on, and the host's parts
 * Robolectric leaves out.
 */
class Screens {
	final ProvisioningServer server = new ProvisioningServer();
	final AppHost host = new AppHost();

	Screens() throws Exception {
		server.start();
		host.signedIn(server.getBaseUrl());
	}

	/** The device on a network of that type (ConnectivityManager.TYPE_*). */
	void network(int type) {
		Device.network(host.app, type, true);
	}

	/** The device without a network. */
	void offline() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The app from its launcher, as after login, up to the tab screen. */
	Activity start() {
		host.launch(AppHost.launcherIntent());
		return waitFor(TabScreenActivity.class);
	}

	/** Runs the app until the top activity is a c (background work runs in real time). */
	<T extends Activity> T waitFor(Class<T> c) {
		host.until(() -> c.isInstance(host.current()));
		assertNotNull(host.screen(), c.isInstance(host.current()) ? host.current() : null);
		return c.cast(host.current());
	}

	/** The preference fragment of that class the activity shows. */
	static <T extends PreferenceFragment> T fragment(Activity a, Class<T> c) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		throw new AssertionError("no " + c.getSimpleName() + " in " + a);
	}

	static Preference pref(PreferenceFragment f, String key) {
		Preference p = f.getPreferenceManager().findPreference(key);
		assertNotNull(key, p);
		return p;
	}

	/** Taps the row of the preference in the fragment's list. */
	Preference click(PreferenceFragment f, String key) {
		return tap((ListView) f.getView().findViewById(android.R.id.list), pref(f, key));
	}

	/** Taps the row of the preference in the list. */
	Preference tap(ListView list, Preference p) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				host.run();
				return p;
			}
		}
		fail(p.getKey() + " is not a row of the list");
		return null;
	}

	/** Taps the row, types the text into its dialog and presses OK. */
	void edit(PreferenceFragment f, String key, String text) {
		type((EditTextPreference) click(f, key), text);
	}

	void type(EditTextPreference p, String text) {
		p.getEditText().setText(text);
		ok();
	}

	/** Taps the row and picks the entry with that value from its dialog. */
	void choose(PreferenceFragment f, String key, String value) {
		pick((ListPreference) click(f, key), value);
	}

	void pick(ListPreference p, String value) {
		int i = Arrays.asList(p.getEntryValues()).indexOf(value);
		ListView items = ((AlertDialog) p.getDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		host.run();
	}

	/** Presses OK on the dialog shown. */
	void ok() {
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/**
	 * Back, as the user presses it. Settings screens go up through NavUtils.navigateUpTo, whose work
	 * (finishing the screen down to its parent) the system does; Robolectric does not, so it is done here.
	 */
	void back(Activity a) {
		a.onBackPressed();
		if (!a.isFinishing())
			a.finish();
		host.run();
	}

	/** Opens the drawer with the action bar's home button and taps the row. */
	ListView drawer(Activity a, int row) {
		DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		shadowOf(a).clickMenuItem(android.R.id.home);
		slide(layout);
		assertTrue(layout.isDrawerOpen(GravityCompat.START));
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		slide(layout);
		host.run();
		return drawer;
	}

	/** The frames of the drawer's slide, which Robolectric does not draw. */
	static void slide(DrawerLayout layout) {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			layout.computeScroll();
		}
	}

	/** The other build's customization: its strings name SettingsFragmentCH as the settings page. */
	void settingsFragmentCH() throws Exception {
		Context base = host.app.getBaseContext();
		Resources r = base.getResources();
		Resources ch = new Resources(r.getClassLoader()) {
			@Override
			public CharSequence getText(int id) {
				return id == R.string.customization_com_fenmeria_supra_ui_SettingsFragment ? SettingsFragmentCH.class.getName() : super.getText(id);
			}
		};
		ch.setImpl(r.getImpl());
		set(base.getClass(), base, "mResources", ch);
	}

	/** A field of an object of the app, where it keeps what no screen shows (what it handed the engine). */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	void stop() {
		host.close();
		server.stop();
	}
}
