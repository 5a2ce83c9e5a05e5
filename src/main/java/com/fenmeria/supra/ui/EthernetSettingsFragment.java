/*
 * Builds an Ethernet call-settings screen in code: a DTMF type list, an iLBC mode list and six
 * codec checkboxes, shown in a ListView the fragment creates itself. onCreateView hands off to
 * onCreate2, which initializes the shared settings objects before createPreferenceHierarchy reads
 * from them, then binds the resulting screen to that list. createPreferenceHierarchy seeds
 * codecCount with the number of codecs already checked in default shared preferences, and
 * onPreferenceChange keeps that count in step so that unchecking the last checked codec is undone
 * and rejected. The iLBC mode list is enabled only while the iLBC codec checkbox is checked.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.ListPrefScreen;
import com.fenmeria.utils.TextColorHelper;

/**
 * Serves as both the click and the change listener for every preference it creates, so the
 * handlers tell preferences apart by key or by type.
 */
public class EthernetSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final String TAG = "NetworkSettingsFragment";
	private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
	private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private final static int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;
    ListPrefScreen listDTMF;
    ListPrefScreen iLBCMode;
    CheckBoxPreference prefCodecG711u;
    CheckBoxPreference prefCodecG711a;
    CheckBoxPreference prefCodecIlbc;
    CheckBoxPreference prefCodecGSM;
    CheckBoxPreference prefCodecOpus;
    CheckBoxPreference prefCodecIsac;
	/**
	 * Number of codec checkboxes currently checked, set in createPreferenceHierarchy and moved by
	 * one on each codec change in onPreferenceChange.
	 */
	int codecCount;
	private LinearLayout rootView;
    Context context;
    private ListView preferenceView;
    private TextView textView;
    /**
     * Settings singleton resolved through Customization; it must be initialized before
     * createPreferenceHierarchy reads the Ethernet DTMF type from it.
     */
    Settings settingsInstance = null;
    
	public static EthernetSettingsFragment newInstance() {
		return new EthernetSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework would not call onCreateOptionsMenu and onPrepareOptionsMenu
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mContainer = container;
		
		context = this.getActivity();

		// The whole view tree comes from onCreate2, so each time the view is created the
		// preferences are rebuilt from stored values and codecCount is recounted.
		return onCreate2();
	}

	public View onCreate2() {
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		
		rootView = new LinearLayout(context);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);

		// Title view is prepared but not added to the layout
		textView = new TextView(context);
		textView.setText(R.string.settings_advanced_ethernet_header);
		textView.setTextAppearance(context, R.style.TitleBar);
		textView.setGravity(Gravity.CENTER);
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		
		preferenceView = new ListView(context);
		preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		preferenceView.setPadding(10, 5, 10, 5);
		preferenceView.setId(android.R.id.list);
		preferenceView.setBackgroundColor(0x00000000);

		// A zero cache color hint keeps the list from drawing a solid color behind rows while
		// scrolling.
		preferenceView.setCacheColorHint(0);

		preferenceView.setBackgroundColor(Color.WHITE);

        // Both settings stores are initialized here, before the hierarchy is built, because
        // createPreferenceHierarchy reads the DTMF type from settingsInstance.
        UserSettings.Initialize(context);
        settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

        PreferenceScreen preferenceScreen = createPreferenceHierarchy();
        

        // Binding connects the screen's rows to the ListView built above; setPreferenceScreen then
        // registers the same screen with the fragment.
        preferenceScreen.bind(preferenceView);
        preferenceView.setAdapter(preferenceScreen.getRootAdapter());
        rootView.addView(preferenceView);
		setPreferenceScreen(preferenceScreen);
		
		return rootView;
	}	

	
	public void onPrepareOptionsMenu(Menu menu) {
		// The test_actions menu carries add, search and share actions this screen does not use;
		// each lookup is null-checked because findItem returns null when an item is absent.
		MenuItem mAdd = menu.findItem(R.id.action_add);
		if (mAdd != null) {
			mAdd.setVisible(false);
		}
		MenuItem mSearch = menu.findItem(R.id.action_search);
		if (mSearch != null) {
			mSearch.setVisible(false);
		}
		MenuItem mShare = menu.findItem(R.id.action_share);
		if (mShare != null) {
			mShare.setVisible(false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the shared action menu; onPrepareOptionsMenu hides its unused items afterwards.
		inflater.inflate(R.menu.test_actions, menu);
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
		// A view built again counts the codecs anew.
		codecCount = 0;

		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context); 

		
		// Empty-titled category drawn with a custom layout at the top of the list; the other
		// preferences are added to root directly, not into it.
		PreferenceCategory ethernetOptions = new PreferenceCategory(context);
		ethernetOptions.setTitle("");
		ethernetOptions.setLayoutResource(R.layout.categorylayout);
		root.addPreference(ethernetOptions);
		
		listDTMF = new ListPrefScreen(context);
		listDTMF.setTitle("DTMF type");
		listDTMF.setKey("pref_default_dtmf_ethernet");
		// The summary shows the readable name of the stored code, e.g. 2 shows the RTP events
		// string, and setValue below stores the same code as text so the list marks the matching
		// entry.
		listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(settingsInstance.getDtmfTypeForEthernet())));
		listDTMF.setEntries(R.array.dtmf);
		listDTMF.setEntryValues(R.array.dtmf_values);
		listDTMF.setValue(Integer.toString(settingsInstance.getDtmfTypeForEthernet()));
		listDTMF.setOnPreferenceChangeListener(this);
		root.addPreference(listDTMF);

		// Mode and the iLBC codec state are read straight from default shared preferences,
		// defaulting to "20" and to on.
		String prefIlbcMode = appSharedPrefs.getString("pref_ilbc_mode_ethernet", "20");
		boolean prefIlbc = appSharedPrefs.getBoolean("pref_audio_ilbc_ethernet",true);
		iLBCMode = new ListPrefScreen(context);
		iLBCMode.setTitle(R.string.settings_advanced_ilbc_mode);
		iLBCMode.setKey("pref_ilbc_mode_ethernet");
		iLBCMode.setEntries(R.array.ilbc_mode_items);
		iLBCMode.setEntryValues(R.array.ilbc_mode_items_values);
		iLBCMode.setOnPreferenceChangeListener(this);
		// Only "30" is kept as stored; any other text, including the "20" default for a missing
		// value, shows as "20".
		if(prefIlbcMode.equals("30")){
			iLBCMode.setValue("30");
		}else{
			iLBCMode.setValue("20");
		}
		// Greyed out while the iLBC codec is off; onPreferenceChange enables it again when that
		// checkbox is checked.
		if(!prefIlbc)
			iLBCMode.setEnabled(false);
		root.addPreference(iLBCMode);
		
		// g711acodec
		prefCodecG711a = new CheckBoxPreference(context);
		prefCodecG711a.setLayoutResource(R.layout.checkbox_preference);
		prefCodecG711a.setTitle(R.string.settings_advanced_g7a);
		prefCodecG711a.setKey("pref_audio_g711a_ethernet");
		// Default and checked state both come from the stored value with a default of true, so a
		// codec never saved shows, and counts, as checked.
		prefCodecG711a.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_g711a_ethernet",true));
		prefCodecG711a.setChecked(appSharedPrefs.getBoolean("pref_audio_g711a_ethernet",true));
		prefCodecG711a.setOnPreferenceClickListener(this);
		prefCodecG711a.setOnPreferenceChangeListener(this);
		// Each checked codec adds one; if all six are stored as checked or never stored,
		// codecCount ends at 6.
		if (prefCodecG711a.isChecked())
			codecCount++;
		root.addPreference(prefCodecG711a);
		
		// g711ucodec
		prefCodecG711u = new CheckBoxPreference(context);
		prefCodecG711u.setLayoutResource(R.layout.checkbox_preference);
		prefCodecG711u.setTitle(R.string.settings_advanced_g7u);
		prefCodecG711u.setKey("pref_audio_g711u_ethernet");
		prefCodecG711u.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_g711u_ethernet",true));
		prefCodecG711u.setChecked(appSharedPrefs.getBoolean("pref_audio_g711u_ethernet",true));
		prefCodecG711u.setOnPreferenceClickListener(this);
		prefCodecG711u.setOnPreferenceChangeListener(this);
		if (prefCodecG711u.isChecked())
			codecCount++;
		root.addPreference(prefCodecG711u);

		// ilbccodec
		prefCodecIlbc = new CheckBoxPreference(context);
		prefCodecIlbc.setLayoutResource(R.layout.checkbox_preference);
		prefCodecIlbc.setTitle(R.string.settings_advanced_ilbc);
		prefCodecIlbc.setKey("pref_audio_ilbc_ethernet");
		prefCodecIlbc.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_ilbc_ethernet",true));
		prefCodecIlbc.setChecked(appSharedPrefs.getBoolean("pref_audio_ilbc_ethernet",true));
		prefCodecIlbc.setOnPreferenceClickListener(this);
		prefCodecIlbc.setOnPreferenceChangeListener(this);
		if (prefCodecIlbc.isChecked())
			codecCount++;


		root.addPreference(prefCodecIlbc);

		// gsmcodec
		prefCodecGSM = new CheckBoxPreference(context);
		prefCodecGSM.setLayoutResource(R.layout.checkbox_preference);
		prefCodecGSM.setTitle(R.string.settings_advanced_gsm);
		prefCodecGSM.setKey("pref_audio_gsm_ethernet");
		prefCodecGSM.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_gsm_ethernet",true));
		prefCodecGSM.setChecked(appSharedPrefs.getBoolean("pref_audio_gsm_ethernet",true));
		prefCodecGSM.setOnPreferenceClickListener(this);
		prefCodecGSM.setOnPreferenceChangeListener(this);
		if (prefCodecGSM.isChecked())
			codecCount++;
		root.addPreference(prefCodecGSM);

		// Opus codec
		prefCodecOpus = new CheckBoxPreference(context);
		prefCodecOpus.setLayoutResource(R.layout.checkbox_preference);
		prefCodecOpus.setTitle(R.string.settings_advanced_opus);
		prefCodecOpus.setKey("pref_audio_opus_ethernet");
		prefCodecOpus.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_opus_ethernet",true));
		prefCodecOpus.setChecked(appSharedPrefs.getBoolean("pref_audio_opus_ethernet",true));
		prefCodecOpus.setOnPreferenceClickListener(this);
		prefCodecOpus.setOnPreferenceChangeListener(this);
		if (prefCodecOpus.isChecked())
			codecCount++;
		root.addPreference(prefCodecOpus);

		// Isac codec
		prefCodecIsac = new CheckBoxPreference(context);
		prefCodecIsac.setLayoutResource(R.layout.checkbox_preference);
		prefCodecIsac.setTitle(R.string.settings_advanced_isac);
		prefCodecIsac.setKey("pref_audio_isac_ethernet");
		prefCodecIsac.setDefaultValue(appSharedPrefs.getBoolean("pref_audio_isac_ethernet",true));
		prefCodecIsac.setChecked(appSharedPrefs.getBoolean("pref_audio_isac_ethernet",true));
		prefCodecIsac.setOnPreferenceClickListener(this);
		prefCodecIsac.setOnPreferenceChangeListener(this);
		if (prefCodecIsac.isChecked())
			codecCount++;
		root.addPreference(prefCodecIsac);
		
		return root;
	}
	
	

	/**
	 * Reports the click as handled; checking and unchecking are validated in onPreferenceChange
	 * instead.
	 */
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	/**
	 * Runs before a new value is stored: returning true lets the preference keep it, false rejects
	 * it.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Checkboxes pass a Boolean, so value is "true" or "false"; the lists pass the chosen
		// entry value as text.
		String value = newValue.toString();
		
		boolean changeChecked = true;
		if(preference.getKey().equals("pref_default_dtmf_ethernet")){
			// Refreshes the summary from the new code, e.g. "3" shows the RTP tones string.
			listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(Integer.parseInt(newValue.toString()))));
		}
		if(value.equals("false")){
			 if(preference.getKey().equals("pref_audio_ilbc_ethernet")){
				 iLBCMode.setEnabled(false);
			}
			// The box is unchecked and the count lowered before testing for zero. Example: with
			// only G.711a checked codecCount is 1; unchecking it drops the count to 0, so the box
			// is checked again, the count restored to 1 and false returned, leaving the stored
			// value true.
			codecCount--;
			((CheckBoxPreference)preference).setChecked(false);
			// Keep at least one codec enabled
			if(codecCount==0){
				codecCount=1;
				((CheckBoxPreference)preference).setChecked(true);
				if(preference.getKey().equals("pref_audio_ilbc_ethernet"))
					iLBCMode.setEnabled(true);
				changeChecked = false;
			}
		}else{
			 // A checkbox turning on or any list choice lands here; checking the iLBC codec also
			 // enables its mode list again.
			 if(preference.getKey().equals("pref_audio_ilbc_ethernet")){
				iLBCMode.setEnabled(true);
			}
			// Only codec checkboxes count as enabled codecs
			if (preference instanceof CheckBoxPreference)
				codecCount++;
		}
		
		return changeChecked;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every item as handled without acting on it; Up is handled by the hosting
		// activity, whose onOptionsItemSelected runs before its fragments get the item.
		return true;
	}
	
	/**
	 * Maps DTMF codes 1 to 4 to display strings; any other code, such as 0 or 5, yields "Unknown".
	 */
	private String switchDTMFValue(int value) {
		String ret = "Unknown";
		switch(value) {
			case 1:
				ret = getString(R.string.dtmf_sip_info);
				break;
			case 2:
				ret = getString(R.string.dtmf_rtp_events);
				break;
			case 3:
				ret = getString(R.string.dtmf_rtp_tones);
				break;
			case 4:
				ret = getString(R.string.dtmf_inband);
				break;
			default:
				break;
		}
		return ret;
	}	

}
