package com.fenmeria.supra.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

public class DebugSettingsActivity extends PreferenceActivity {

	Settings settingsInstance = null;
	CheckBoxPreference prefAEC;
	CheckBoxPreference prefAES;
	CheckBoxPreference prefFIM;
	EditTextPreference prefMicGain;
	EditTextPreference prefVolGain;
	ListPreference prefAESMode;
	ListPreference prefAESThreshold;
	ListPreference prefAESAttenuation;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before the
		// preferences are loaded.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.debug_settings_preferences);
		settingsInstance = (Settings)Customization.getSingletonClassInstance(this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		UserSettings.Initialize(this);
		settingsInstance.Initialize(this, "data/data/com.fenmeria.supra/files/");

		// Get a reference to the EditTextPreference of Microphone gain
		prefMicGain = (EditTextPreference) findPreference("pref_mic_gain");
		// Set the summary ("static" desc.) to the current value 
        prefMicGain.setSummary(prefMicGain.getText());
		// Get notified on changes
		prefMicGain.setOnPreferenceChangeListener(prefChangeListener);

		// Get a reference to the EditTextPreference of Volume gain      
		prefVolGain = (EditTextPreference) findPreference("pref_vol_gain");
		// Set the summary ("static" desc.) to the current value 
        prefVolGain.setSummary(prefVolGain.getText());
		// Get notified on changes
		prefVolGain.setOnPreferenceChangeListener(prefChangeListener);
		
		prefAESThreshold = (ListPreference) findPreference("pref_audio_suppresion_threshold");
		// Get notified on changes
		prefAESThreshold.setOnPreferenceChangeListener(prefChangeListener);		
		
		prefAESAttenuation = (ListPreference) findPreference("pref_audio_suppresion_attenuation");
		// Get notified on changes
		prefAESAttenuation.setOnPreferenceChangeListener(prefChangeListener);		
			        
		prefAESMode = (ListPreference) findPreference("pref_audio_aes_mode");
		// Get notified on changes
		prefAESMode.setOnPreferenceChangeListener(prefChangeListener);		

		prefAES = (CheckBoxPreference) findPreference("pref_audio_suppresion");
		// Get notified on changes
		prefAES.setOnPreferenceChangeListener(prefChangeListener);

		prefAEC = (CheckBoxPreference) findPreference("pref_audio_cancellation");
		// Get notified on changes
		prefAEC.setOnPreferenceChangeListener(prefChangeListener);

		prefFIM = (CheckBoxPreference) findPreference("pref_force_incall_mode");
		// Get notified on changes
		prefFIM.setOnPreferenceChangeListener(prefChangeListener);
		
		EditTextPreference et_makeAndModel = (EditTextPreference)findPreference("pref_make_and_model");
        // For a manufacturer "Maker", model "M1" and SDK 19, the summary reads "Maker"   "M1"
        // SDK: 19, with three spaces between the parts.
        String sMakeAndModel = "\"" + android.os.Build.MANUFACTURER + "\"" + " " + "  \"" + android.os.Build.MODEL + "\"" + "   " + "SDK: " + Build.VERSION.SDK_INT; 	        
        et_makeAndModel.setSummary(sMakeAndModel);		
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle KEYCODE_BACK to exit the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR && event.getRepeatCount() == 0) {
        	onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A single listener for all preferences here. It always accepts the value and broadcasts a
     * settings change after every edit.
     */
    public Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference == prefAESMode || preference == prefFIM || preference == prefAES|| preference == prefAEC) {
				// No summary update for these preferences
			}
			else if (preference == prefAESThreshold || preference == prefAESAttenuation) {
				// No summary update for these preferences
			} else {
				//Update value summary for user to see
	            preference.setSummary(newValue.toString());
			}
			   
            Intent data = new Intent();
    		data.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
    		sendBroadcast(data);

			// Accept the new value
			return true;
		}
    };
    
	/**
	 * A change is broadcast on every pause, so listeners reload settings even when no preference
	 * fired.
	 */
	public void onPause() {
        Intent data = new Intent();
  		data.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
	    sendBroadcast(data);
	    
		super.onPause();
	}
    
	/**
	 * Back sends the user to the home screen and sends a settings change. super.onBackPressed is
	 * not called, so this activity is not finished here.
	 */
	public void onBackPressed() {
        Intent data = new Intent();
  		data.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
  		sendBroadcast(data);
  		
  		Intent i = new Intent(Intent.ACTION_MAIN);
  		i.addCategory(Intent.CATEGORY_HOME);
  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		startActivity(i);
  		
    	return;
    }
}
