/*
 * Builds, in code rather than from XML, a settings screen holding a DTMF type list, an iLBC mode
 * list and six codec checkboxes, and shows it in a hand-made ListView. onCreateView hands off to
 * onCreate2, which gets and initialises the settings storage, calls createPreferenceHierarchy and
 * binds the result to the list. Checkbox states are read from the default shared preferences, with
 * true when a key is missing. The codecCount field is set while the hierarchy is built and changed
 * in onPreferenceChange, which refuses to uncheck the last checked codec.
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
import android.view.ViewGroup.LayoutParams;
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
 * Registers itself as the click and change listener of every preference it creates, so all user
 * edits on this screen reach onPreferenceChange.
 */
public class ThreeGSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final String TAG = "NetworkSettingsFragment";
	
	CheckBoxPreference prefCodecG711a;
	CheckBoxPreference prefCodecG711u;
	CheckBoxPreference prefCodecIlbc;
	CheckBoxPreference prefCodecGSM;
	CheckBoxPreference prefCodecOpus;
	CheckBoxPreference prefCodecIsac;
	
	ListPrefScreen iLBCMode;
	ListPrefScreen listDTMF;
	
	/**
	 * Number of codec checkboxes now checked; lists are never counted, and onPreferenceChange
	 * keeps it at one or more.
	 */
	int codecCount;
	
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	
	private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;
    
    private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
    private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
    
    private LinearLayout rootView;
    private ListView preferenceView;
    private TextView textView;
    Context context;

	public static ThreeGSettingsFragment newInstance() {
		return new ThreeGSettingsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
        mContainer = container;        
        context = getActivity();
        // The view is assembled by hand in onCreate2 instead of being inflated from a layout.
        return onCreate2();
	}
	Settings settingsInstance = null;
	public View onCreate2() {
		// Must be set before createPreferenceHierarchy runs, since that method reads the current
		// DTMF type from this instance.
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, 
				  R.string.customization_com_fenmeria_settingsstoragelib_Settings, 
				  null, 
				  null);
		
		rootView = new LinearLayout(context);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
	      		
		textView = new TextView(context);
		textView.setText(R.string.settings_advanced_mobile_header);
		textView.setTextAppearance(context, R.style.TitleBar);
		textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		
		preferenceView = new ListView(context);
		preferenceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		preferenceView.setPadding(10, 5, 10, 5);
		// Gets the standard list id, the id a preference fragment looks up for its list.
		preferenceView.setId(android.R.id.list);
		preferenceView.setBackgroundColor(Color.TRANSPARENT);
		preferenceView.setCacheColorHint(Color.TRANSPARENT);
		
		preferenceView.setBackgroundColor(Color.WHITE);
        
		// Both stores are initialised before the hierarchy is built, because building it reads
		// values from them.
		UserSettings.Initialize(context);
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

		PreferenceScreen screen = createPreferenceHierarchy();
		
		// The screen is bound to the list and given as its adapter before it is handed to the
		// fragment, so the rows appear in the hand-made ListView.
		screen.bind(preferenceView);
		preferenceView.setAdapter(screen.getRootAdapter());
		
		rootView.addView(preferenceView);
		
		setPreferenceScreen(screen);
        return  rootView; 
	}
	@Override
    public void onPrepareOptionsMenu (Menu menu) {
    	
    	// Each lookup is null-checked because the inflated menu may not contain all three items.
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
    		inflater.inflate(R.menu.test_actions, menu);
	}
    
    /**
     * Adds the DTMF list, the iLBC mode list and the six codec checkboxes under one untitled
     * category, counting checked codecs into codecCount as it goes.
     */
    private PreferenceScreen createPreferenceHierarchy() {
				
    	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
    	// A view built again counts the codecs anew.
    	codecCount = 0;

    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		
		PreferenceCategory settings = new PreferenceCategory(context);
		settings.setTitle("");
		settings.setLayoutResource( R.layout.categorylayout);
		root.addPreference(settings);

		listDTMF = new ListPrefScreen(context);
		listDTMF.setTitle("DTMF type");
		
		listDTMF.setKey("pref_default_dtmf_mobile");
		// The stored DTMF number is turned into readable text for the summary, while the list
		// value is that same number as a string.
		listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(settingsInstance.getDtmfTypeForMobile())));		
		listDTMF.setEntries(R.array.dtmf);
		listDTMF.setEntryValues(R.array.dtmf_values);
		listDTMF.setValue(Integer.toString(settingsInstance.getDtmfTypeForMobile()));
		listDTMF.setOnPreferenceChangeListener(this);
		root.addPreference(listDTMF);
		
		
		// Any stored mode other than "30" is shown as "20": for example "25" or a missing key both
		// select "20".
		String ilbc =  p.getString("pref_ilbc_mode_mobile", "20");
		boolean checked = p.getBoolean("pref_audio_ilbc_mobile", true);//Default codec is always on
		iLBCMode = new ListPrefScreen(context);
		iLBCMode.setTitle(R.string.settings_advanced_ilbc_mode);
		iLBCMode.setKey("pref_ilbc_mode_mobile");
		iLBCMode.setEntries(R.array.ilbc_mode_items);
		iLBCMode.setEntryValues(R.array.ilbc_mode_items_values);
		iLBCMode.setOnPreferenceChangeListener(this);
		if (ilbc.equals("30"))
			iLBCMode.setValue("30");
		else
			iLBCMode.setValue("20");
		
		// The mode list is only usable while the iLBC codec checkbox is checked;
		// onPreferenceChange keeps the two in step afterwards.
		if (!checked)
			iLBCMode.setEnabled(false);
		root.addPreference(iLBCMode);

		//pcma
		prefCodecG711a = new CheckBoxPreference(context);
		prefCodecG711a.setLayoutResource(R.layout.checkbox_preference);
		prefCodecG711a.setTitle(R.string.settings_advanced_g7a);
		prefCodecG711a.setKey("pref_audio_g711a_mobile");
		// Default and current state read the same key with a true fallback, so a codec with no
		// stored value starts checked.
		prefCodecG711a.setDefaultValue(p.getBoolean("pref_audio_g711a_mobile", true));
		prefCodecG711a.setChecked(p.getBoolean("pref_audio_g711a_mobile", true));
		prefCodecG711a.setOnPreferenceClickListener(this);
		prefCodecG711a.setOnPreferenceChangeListener(this);
		// Each checked codec adds one: with only GSM and Opus stored as false, the count ends at
		// 4.
		if (prefCodecG711a.isChecked())
			codecCount++;
		root.addPreference(prefCodecG711a);
		//pcmu
		prefCodecG711u = new CheckBoxPreference(context);
		prefCodecG711u.setLayoutResource(R.layout.checkbox_preference);
		prefCodecG711u.setTitle(R.string.settings_advanced_g7u);
		prefCodecG711u.setKey("pref_audio_g711u_mobile");
		prefCodecG711u.setDefaultValue(p.getBoolean("pref_audio_g711u_mobile", true));
		prefCodecG711u.setChecked(p.getBoolean("pref_audio_g711u_mobile", true));
		prefCodecG711u.setOnPreferenceClickListener(this);
		prefCodecG711u.setOnPreferenceChangeListener(this);
		if (prefCodecG711u.isChecked())
			codecCount++;
		root.addPreference(prefCodecG711u);
		//ilbc
		prefCodecIlbc = new CheckBoxPreference(context);
		prefCodecIlbc.setLayoutResource(R.layout.checkbox_preference);
		prefCodecIlbc.setTitle(R.string.settings_advanced_ilbc);
		prefCodecIlbc.setKey("pref_audio_ilbc_mobile");
		prefCodecIlbc.setDefaultValue(p.getBoolean("pref_audio_ilbc_mobile", true));
		prefCodecIlbc.setChecked(p.getBoolean("pref_audio_ilbc_mobile", true));
		prefCodecIlbc.setOnPreferenceClickListener(this);
		prefCodecIlbc.setOnPreferenceChangeListener(this);
		if (prefCodecIlbc.isChecked())
			codecCount++;
		root.addPreference(prefCodecIlbc);
		//gsm
		prefCodecGSM = new CheckBoxPreference(context);
		prefCodecGSM.setLayoutResource(R.layout.checkbox_preference);
		prefCodecGSM.setTitle(R.string.settings_advanced_gsm);
		prefCodecGSM.setKey("pref_audio_gsm_mobile");
		prefCodecGSM.setDefaultValue(p.getBoolean("pref_audio_gsm_mobile", true));
		prefCodecGSM.setChecked(p.getBoolean("pref_audio_gsm_mobile", true));
		prefCodecGSM.setOnPreferenceClickListener(this);
		prefCodecGSM.setOnPreferenceChangeListener(this);
		if (prefCodecGSM.isChecked())
			codecCount++;
		root.addPreference(prefCodecGSM);
		//opus
		prefCodecOpus = new CheckBoxPreference(context);
		prefCodecOpus.setLayoutResource(R.layout.checkbox_preference);
		prefCodecOpus.setTitle(R.string.settings_advanced_opus);
		prefCodecOpus.setKey("pref_audio_opus_mobile");
		prefCodecOpus.setDefaultValue(p.getBoolean("pref_audio_opus_mobile", true));
		prefCodecOpus.setChecked(p.getBoolean("pref_audio_opus_mobile", true));
		prefCodecOpus.setOnPreferenceClickListener(this);
		prefCodecOpus.setOnPreferenceChangeListener(this);
		if (prefCodecOpus.isChecked())
			codecCount++;
		root.addPreference(prefCodecOpus);
		//isac
		prefCodecIsac = new CheckBoxPreference(context);
		prefCodecIsac.setLayoutResource(R.layout.checkbox_preference);
		prefCodecIsac.setTitle(R.string.settings_advanced_isac);
		prefCodecIsac.setKey("pref_audio_isac_mobile");
		prefCodecIsac.setDefaultValue(p.getBoolean("pref_audio_isac_mobile", true));
		prefCodecIsac.setChecked(p.getBoolean("pref_audio_isac_mobile", true));
		prefCodecIsac.setOnPreferenceClickListener(this);
		prefCodecIsac.setOnPreferenceChangeListener(this);
		if (prefCodecIsac.isChecked())
			codecCount++;
		root.addPreference(prefCodecIsac);

    	return root;
    }
    
	
    
    @Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns true and does nothing more; check state is handled in onPreferenceChange.
		return true;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Returning true accepts the new value and false rejects it, which keeps the old stored
    	// value.
    	boolean changed = false;
    	String val = newValue.toString();
		if (preference.getKey().equals("pref_default_dtmf_mobile")){
			// Assumes the DTMF entry values parse as integers; the summary follows the chosen
			// value at once.
			listDTMF.setSummary(TextColorHelper.setSummaryColor(switchDTMFValue(Integer.parseInt(newValue.toString()))));
		}
		
		// Only an unchecked checkbox sends "false"; list values such as "20" or a DTMF number go
		// to the else branch.
		if (val.equals("false")) {
			if (preference.getKey().equals("pref_audio_ilbc_mobile")){
				iLBCMode.setEnabled(false);
			}
			codecCount--;
			((CheckBoxPreference)preference).setChecked(false);
			
			// at least one codec must stay enabled
	    	if (codecCount == 0) {
	    		codecCount = 1;
	    		((CheckBoxPreference)preference).setChecked(true);
	    		if (preference.getKey().equals("pref_audio_ilbc_mobile"))
	    			iLBCMode.setEnabled(true);
	    		changed = false;
	    	}
	    	else 
	    		changed = true;
		}
		else {
			if (preference.getKey().equals("pref_audio_ilbc_mobile")){
				iLBCMode.setEnabled(true);
			}
			// only codec checkboxes are counted
			if (preference instanceof CheckBoxPreference)
				codecCount++;
			changed = true;
		}

		return changed;
	}
		
 	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  return true;
	}	 
	/**
	 * Maps the stored DTMF number to display text: 1 to 4 each pick a string resource, and any
	 * other value, such as 0 or 5, gives "Unknown".
	 */
	private String switchDTMFValue(int dtmfState){
		String dtmfType = "Unknown";

		switch (dtmfState) {
			case 1:
				dtmfType = getString(R.string.dtmf_sip_info);
				break;
			case 2:
				dtmfType = getString(R.string.dtmf_rtp_events);
				break;
			case 3:
				dtmfType = getString(R.string.dtmf_rtp_tones);
				break;
			case 4:
				dtmfType = getString(R.string.dtmf_inband);
				break;
			default:
				break;
		}
		return dtmfType;
	}

}
