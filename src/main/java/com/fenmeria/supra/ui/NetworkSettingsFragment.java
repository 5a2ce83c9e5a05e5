/*
 * Builds a network settings screen from code: three entries that each open a separate activity for
 * Wi-Fi, mobile or Ethernet settings, and a list preference that picks the AEC setting held by a
 * shared Settings object. onCreateView captures the inflater, container and activity, then
 * onCreate2 obtains and initializes Settings, builds the preference hierarchy and binds it to a
 * ListView of its own, which it returns inside a LinearLayout. The hierarchy must be built after
 * Settings is initialized, because the AEC entry takes its default from it. Clicks are dispatched
 * by preference key, and an AEC change is written back to Settings and announced with a broadcast.
 * The options menu is inflated here, and its add, search and share actions are hidden.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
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
import com.fenmeria.utils.IconPreferenceScreen;
import com.fenmeria.utils.ListPrefScreen;

public class NetworkSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	private static final String TAG = "NetworkSettingsFragment";
	private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;
	private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
	private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
	/**
	 * Stays null until onCreateView runs onCreate2, and both listeners below dereference it.
	 */
	Settings settingsInstance = null;
    ListPrefScreen listAEC;
    
    private ListView preferenceView;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    IconPreferenceScreen wifiPreferences;
    IconPreferenceScreen threeGPreferences;
    IconPreferenceScreen ethernetPreferences;
    
    private LinearLayout rootView;
    
    private TextView textView;
    
    /**
     * Captured in onCreateView; the click and change handlers use it, so they rely on the view
     * having been created first.
     */
    Context context;
	
	public static NetworkSettingsFragment newInstance() 
	{
        return new NetworkSettingsFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mInflater = inflater;
        mContainer = container;
        context = getActivity();
        
        return onCreate2();
    }
	
	public View onCreate2() 
	{	     
       
       // Fetches the shared Settings object through the Customization lookup keyed by a string
       // resource; the two trailing nulls are passed as they stand.
       settingsInstance = (Settings) Customization.getSingletonClassInstance(context,
			R.string.customization_com_fenmeria_settingsstoragelib_Settings,
			null, 
			null);

       rootView = new LinearLayout(context);
       rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       rootView.setOrientation(LinearLayout.VERTICAL);
       
       textView = new TextView(context);
       textView.setText(R.string.settings_advanced_audio_header);
       textView.setTextAppearance(context, R.style.TitleBar);
       textView.setGravity(Gravity.CENTER);
       
       
       // Loads the XML screen first; setPreferenceScreen at the end of this method replaces it
       // with the hierarchy built in code.
       this.addPreferencesFromResource(R.xml.settings_preferences);

       preferenceView = new ListView(context);
       preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       
       preferenceView.setPadding(10, 5, 10, 5);
       // Gives the list the id that PreferenceFragment looks up when it searches for its list
       // view.
       preferenceView.setId(android.R.id.list);
       preferenceView.setBackgroundColor(Color.TRANSPARENT);
       preferenceView.setCacheColorHint(Color.TRANSPARENT);
       preferenceView.setBackgroundColor(Color.WHITE);
       
       UserSettings.Initialize(context);
       
       // Must run before createPreferenceHierarchy, which reads getAECApplication to set the
       // list's default.
       settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
       
       PreferenceScreen screen = createPreferenceHierarchy();
       // Binds the screen to this ListView, then uses the screen's root adapter as the list's data
       // so that its preferences appear as rows.
       screen.bind(preferenceView);
       preferenceView.setAdapter(screen.getRootAdapter());
       rootView.addView(preferenceView);
       this.setPreferenceScreen(screen);

       return rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Each lookup is null-checked because an item is only present if the current menu contains
		// it.
		MenuItem addItem = menu.findItem(R.id.action_add);
		if (addItem != null) {
			addItem.setVisible(false);
		}
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			searchItem.setVisible(false);
		}
		
		MenuItem shareItem = menu.findItem(R.id.action_share);
		if (shareItem != null) {
			shareItem.setVisible(false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Adds the items from this menu resource; onPrepareOptionsMenu then hides three of them.
		inflater.inflate(R.menu.test_actions, menu);
	}

	private PreferenceScreen createPreferenceHierarchy() 
	{
	   // Root
	   PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
	   
	   // An untitled category with a custom layout, placed first as the top row of the list.
	   PreferenceCategory category = new PreferenceCategory(context);
       category.setTitle("");
       category.setLayoutResource(R.layout.categorylayout);
       root.addPreference(category);
       
	   // Wi-Fi Settings
       wifiPreferences = new IconPreferenceScreen(context, 0);
       // These keys are matched literally in onPreferenceClick; renaming one here without also
       // changing it there stops that entry from opening its activity.
       wifiPreferences.setKey("wifi_pref_select");
	   wifiPreferences.setTitle(R.string.settings_advanced_wifi);
	   wifiPreferences.setEnabled(true);
	   wifiPreferences.setOnPreferenceClickListener(this);
	   
	   root.addPreference(wifiPreferences);

	   // 3G Settings
	   threeGPreferences = new IconPreferenceScreen(context, 0);
	   threeGPreferences.setKey("threeg_pref_select");
	   threeGPreferences.setTitle(R.string.settings_advanced_mobile);
	   threeGPreferences.setEnabled(true);
	   threeGPreferences.setOnPreferenceClickListener(this);
	   
	   root.addPreference(threeGPreferences);

	   // Ethernet Settings
	   ethernetPreferences = new IconPreferenceScreen(context, 0);
	   ethernetPreferences.setKey("ethernet_pref_select");
	   ethernetPreferences.setTitle(R.string.settings_advanced_ethernet);
	   ethernetPreferences.setEnabled(true);
	   ethernetPreferences.setOnPreferenceClickListener(this);

	   root.addPreference(ethernetPreferences);
       
       
       
	   // The stored AEC value is an int, so it is turned into a string to match the string entry
	   // values; the default only applies while the key has no persisted value.
	   listAEC = new ListPrefScreen(context);
       listAEC.setKey("custom_pref_aec_application");
       listAEC.setTitle(R.string.settings_aec);
       listAEC.setEntries(R.array.aec_items);
       listAEC.setEntryValues(R.array.aec_items_values);
       listAEC.setDialogTitle("AEC");
       listAEC.setDefaultValue(Integer.toString(settingsInstance.getAECApplication()));
       listAEC.setOnPreferenceChangeListener(this);
       
       root.addPreference(listAEC);

	   return root;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		boolean handled = true;
		
		// Only the three screen entries register this listener, and each has a key, so getKey is
		// not null here.
		if(preference.getKey().equals("wifi_pref_select"))
		{
			Intent settingsActivity = new Intent(context,
					 WiFiSettingsActivityNew.class);
					 startActivity(settingsActivity);
		}
		
		else if(preference.getKey().equals("threeg_pref_select"))
		{
			Intent settingsActivity = new Intent(context,
					 ThreeGSettingsActivityNew.class);
					 startActivity(settingsActivity);
		}
		
		else if(preference.getKey().equals("ethernet_pref_select"))
		{
			Intent settingsActivity = new Intent(context,
					 EthernetSettingsActivityNew.class);
					 startActivity(settingsActivity);
		}
		
		else handled = false;
		
		// False for any other key, so the framework's own click handling still runs.
		return handled;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
    {
    	// A list preference passes the chosen entry value as a String, which is why the cast below
    	// holds.
    	if(preference.getKey().equals("custom_pref_aec_application"))
        {
        	settingsInstance.setAECApplication((String) newValue);
        	
        	// Keeps the default in step with the value just stored in Settings.
        	listAEC.setDefaultValue(newValue);
        	
        	Intent i = new Intent();
			 // Notifies any receiver registered for this action that settings have changed.
			 i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
			 context.sendBroadcast(i);
        }
        
    	// Returning true for every key lets the framework accept and persist the new value.
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Consumes every item selection without acting on it.
		return true;
	}
}
