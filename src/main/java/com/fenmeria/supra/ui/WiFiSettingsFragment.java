/*
 * Builds the WiFi preference screen in code: a DTMF type list, an iLBC mode list and six codec
 * checkboxes. onCreateView initializes the settings stores and builds the hierarchy. It then binds
 * the hierarchy to a plain ListView in its own layout and registers it as the fragment's screen.
 * codecCount is counted as the checkboxes are created and then kept current by onPreferenceChange,
 * which refuses the change that would leave no codec checked. The iLBC mode list is enabled only
 * while the iLBC checkbox is checked.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.ListPrefScreen;
import com.fenmeria.utils.TextColorHelper;

/**
 * Preference screen for the WiFi codec and DTMF settings, the same as the mobile and Ethernet
 * screens but for the "_wifi" keys. Nothing is sent from here; the host broadcasts the change on
 * Up and Back.
 */
public class WiFiSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Kept as fields so onPreferenceChange can rewrite the DTMF summary and enable or disable the
	 * mode list.
	 */
	ListPrefScreen iLBCMode;
	ListPrefScreen listDTMF;

	/**
	 * Number of codec checkboxes currently checked. onPreferenceChange keeps it at 1 or more.
	 */
	int codecCount;

	Context context;
	Settings settingsInstance = null;

	public static WiFiSettingsFragment newInstance() {
		return new WiFiSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// The Settings object is resolved through Customization from a string resource and must be
		// a Settings for this cast to hold.
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		LinearLayout rootView = new LinearLayout(context);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);

		ListView preferenceView = new ListView(context);
		preferenceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		preferenceView.setPadding(10, 5, 10, 5);
		// android.R.id.list is the id PreferenceFragment looks for when it finds its list view.
		preferenceView.setId(android.R.id.list);
		preferenceView.setCacheColorHint(Color.TRANSPARENT);
		preferenceView.setBackgroundColor(Color.WHITE);

		// The DTMF summary and value come from settingsInstance, so both stores are initialized
		// before the hierarchy is built.
		UserSettings.Initialize(context);
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

		PreferenceScreen screen = createPreferenceHierarchy();
		// bind attaches the screen to this ListView and the root adapter supplies its rows.
		// setPreferenceScreen then registers the same screen with the fragment.
		screen.bind(preferenceView);
		preferenceView.setAdapter(screen.getRootAdapter());
		rootView.addView(preferenceView);

		setPreferenceScreen(screen);
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides actions of the shared menu; each item may be missing.
		MenuItem item = menu.findItem(R.id.action_add);
		if (item != null)
			item.setVisible(false);

		item = menu.findItem(R.id.action_search);
		if (item != null)
			item.setVisible(false);

		item = menu.findItem(R.id.action_share);
		if (item != null)
			item.setVisible(false);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the shared action menu, whose add, search and share items onPrepareOptionsMenu
		// hides.
		inflater.inflate(R.menu.test_actions, menu);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
		// A view built again counts the codecs anew.
		codecCount = 0;

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		PreferenceCategory settings = new PreferenceCategory(context);
		settings.setTitle("");
		settings.setLayoutResource(R.layout.categorylayout);
		root.addPreference(settings);

		listDTMF = new ListPrefScreen(context);
		listDTMF.setTitle("DTMF type");
		listDTMF.setKey("pref_default_dtmf_wifi");
		listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(settingsInstance.getDtmfTypeForWiFi())));
		listDTMF.setEntries(R.array.dtmf);
		listDTMF.setEntryValues(R.array.dtmf_values);
		listDTMF.setValue(Integer.toString(settingsInstance.getDtmfTypeForWiFi()));
		listDTMF.setOnPreferenceChangeListener(this);
		root.addPreference(listDTMF);

		// Any stored mode other than "30" shows as "20".
		iLBCMode = new ListPrefScreen(context);
		iLBCMode.setTitle(R.string.settings_advanced_ilbc_mode);
		iLBCMode.setKey("pref_ilbc_mode_wifi");
		iLBCMode.setEntries(R.array.ilbc_mode_items);
		iLBCMode.setEntryValues(R.array.ilbc_mode_items_values);
		iLBCMode.setOnPreferenceChangeListener(this);
		iLBCMode.setValue(p.getString("pref_ilbc_mode_wifi", "20").equals("30") ? "30" : "20");
		// The mode list starts enabled only when the iLBC codec is on. A missing key counts as on,
		// which matches the checkbox default.
		iLBCMode.setEnabled(p.getBoolean("pref_audio_ilbc_wifi", true));
		root.addPreference(iLBCMode);

		// The checkboxes are added after codecCount is reset, so it ends as the number of codecs
		// stored as on. With no stored values all six are on and it is 6.
		addCodec(root, p, R.string.settings_advanced_g7a, "pref_audio_g711a_wifi");
		addCodec(root, p, R.string.settings_advanced_g7u, "pref_audio_g711u_wifi");
		addCodec(root, p, R.string.settings_advanced_ilbc, "pref_audio_ilbc_wifi");
		addCodec(root, p, R.string.settings_advanced_gsm, "pref_audio_gsm_wifi");
		addCodec(root, p, R.string.settings_advanced_opus, "pref_audio_opus_wifi");
		addCodec(root, p, R.string.settings_advanced_isac, "pref_audio_isac_wifi");

		return root;
	}

	/**
	 * Adds one codec checkbox. Every codec defaults to on.
	 */
	private void addCodec(PreferenceScreen root, SharedPreferences p, int title, String key) {
		CheckBoxPreference codec = new CheckBoxPreference(context);
		codec.setLayoutResource(R.layout.checkbox_preference);
		codec.setTitle(title);
		codec.setKey(key);
		// Both the default and the checked state come from the stored value, which is true when
		// the key is absent.
		codec.setDefaultValue(p.getBoolean(key, true));
		codec.setChecked(p.getBoolean(key, true));
		codec.setOnPreferenceClickListener(this);
		codec.setOnPreferenceChangeListener(this);
		if (codec.isChecked())
			codecCount++;
		root.addPreference(codec);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Nothing is done on a click; the new checkbox value is checked in onPreferenceChange.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Checkbox values arrive as Boolean and list values as String.
		String val = newValue.toString();
		// The list value is a code string that is parsed for the summary, so "2" shows the RTP
		// events name.
		if (preference.getKey().equals("pref_default_dtmf_wifi"))
			listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(Integer.parseInt(val))));

		// Only the codec checkboxes take part in the count below; both lists are accepted here.
		if (!(preference instanceof CheckBoxPreference))
			return true;

		// at least one codec must stay enabled: the last uncheck is refused
		if (val.equals("false") && codecCount == 1)
			return false;

		// Example: with two codecs checked, unchecking one sets codecCount to 1. Unchecking the
		// other is then refused above, so that box stays checked.
		codecCount += val.equals("false") ? -1 : 1;
		// Toggling the iLBC codec enables or disables its mode list to match.
		if (preference.getKey().equals("pref_audio_ilbc_wifi"))
			iLBCMode.setEnabled(val.equals("true"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, and no action is taken.
		return true;
	}

	/**
	 * Maps stored DTMF codes 1 to 4 to their names; any other code shows "Unknown".
	 */
	private String switchDTMFValue(int dtmfState) {
		switch (dtmfState) {
			case 1:
				return getString(R.string.dtmf_sip_info);
			case 2:
				return getString(R.string.dtmf_rtp_events);
			case 3:
				return getString(R.string.dtmf_rtp_tones);
			case 4:
				return getString(R.string.dtmf_inband);
			default:
				// Zero, negative codes and codes above 4 end up here.
				return "Unknown";
		}
	}
}
