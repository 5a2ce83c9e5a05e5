/*
 * Stand-in for android.support.v4.preference.PreferenceFragment: the support library does not have
 * it. A small port of the framework PreferenceFragment onto the support Fragment. It shows framework
 * android.preference screens backed by the default SharedPreferences, through the hidden
 * PreferenceManager API reached by reflection.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
	private static final String PREFERENCES_TAG = "android:preferences";
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// PreferenceManager(Activity, int) uses the default SharedPreferences of the activity.
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
		if (mPreferenceScreen != null && savedInstanceState != null) {
			Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
			if (container != null)
				mPreferenceScreen.restoreHierarchyState(container);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPreferenceScreen != null) {
			Bundle container = new Bundle();
			mPreferenceScreen.saveHierarchyState(container);
			outState.putBundle(PREFERENCES_TAG, container);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialogs of the preferences still showing one.
		callManager("dispatchActivityDestroy", new Class[0]);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		if ((Boolean) callManager("setPreferences", new Class[] {PreferenceScreen.class}, preferenceScreen) && preferenceScreen != null) {
			mPreferenceScreen = preferenceScreen;
			bindPreferences();
		}
	}

	public void addPreferencesFromResource(int preferencesResId) {
		setPreferenceScreen((PreferenceScreen) callManager("inflateFromResource",
				new Class[] {Context.class, int.class, PreferenceScreen.class},
				getActivity(), preferencesResId, mPreferenceScreen));
	}

	/**
	 * Binds the screen to the android.R.id.list ListView of the shown view, if both exist. Before
	 * onCreateView has returned there is no view yet; onActivityCreated binds then.
	 */
	private void bindPreferences() {
		View list = getView() == null ? null : getView().findViewById(android.R.id.list);
		if (mPreferenceScreen != null && list instanceof ListView)
			mPreferenceScreen.bind((ListView) list);
	}

	private Object callManager(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
