/*
 * Builds a video settings screen in code: a vertical layout holding a white ListView bound to a
 * PreferenceScreen whose items show and edit values kept by a Settings singleton. onCreateView
 * saves the inflater, container and host activity, then onCreate2 fetches Settings, initialises
 * both settings stores, builds the preferences through createPreferenceHierarchy and binds them to
 * the list. onPreferenceChange dispatches on the preference key, writes the new value into
 * Settings, refreshes the summary text and, for the enable switch, keyframe method and codec
 * boxes, broadcasts a SETTINGS_CHANGE action. codecCount is recounted while building and then kept
 * current by the change handler so that at least one codec box stays checked.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.text.InputType;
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
import com.fenmeria.utils.EditTextPrefScreen;
import com.fenmeria.utils.ListPrefScreen;
import com.fenmeria.utils.TextColorHelper;

public class VideoSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener 
{
	private final static String TAG = "NetworkSettingsFragment";
	private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;
	
	EditTextPrefScreen videoWidth;
	EditTextPrefScreen videoHeight;
	EditTextPrefScreen videoFPS;
	EditTextPrefScreen videoBitRate;
	ListPrefScreen videoKeyFrameMethod;
	
	CheckBoxPreference prefCodecH264;
    CheckBoxPreference prefCodecVP8;
    CheckBoxPreference prefCodecVP9;
	
    /**
     * Number of codec check boxes currently checked; set from stored values in
     * createPreferenceHierarchy, then raised or lowered by onPreferenceChange on each codec
     * toggle.
     */
    int codecCount = 0;
    
	private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
	private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
    
    CheckBoxPreference videoCheck;
    
    public static VideoSettingsFragment newInstance() 
    {
    	return new VideoSettingsFragment();
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
    	// These fields must be set before onCreate2, which builds every view and preference from
    	// context.
    	mInflater = inflater;
    	mContainer = container;
		context = getActivity();
        
    	return onCreate2();
    }
    
    
	/**
	 * Host activity captured in onCreateView; all views, preferences and broadcasts in this
	 * fragment are created with it.
	 */
	Context context;
	private LinearLayout rootView;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private TextView textView;
	private ListView preferenceView;
	/**
	 * Stays null until onCreate2 runs; createPreferenceHierarchy and onPreferenceChange both call
	 * it, so neither may run before the view is created.
	 */
	Settings settingsInstance=null;
	
	/**
	 * Builds and returns the whole fragment view; the Settings instance and the two Initialize
	 * calls have to come before createPreferenceHierarchy, because that method reads every
	 * displayed value from Settings.
	 */
	public View onCreate2 () 
	{	
		
		// Obtained through Customization by a string resource key; the result is cast to Settings.
		settingsInstance = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		
        rootView = new LinearLayout(context); 
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);
    
        textView = new TextView(context);
        textView.setText(R.string.settings_advanced_video_header);
        
        textView.setTextAppearance(context, R.style.TitleBar);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        
        float dp = 44f;
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        
        preferenceView = new ListView(context);
        preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preferenceView.setPadding(10, 5, 10, 5);
        // Gives the list the standard platform list id, the id list-based preference code looks
        // up.
        preferenceView.setId(android.R.id.list);
        preferenceView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // A transparent cache color hint keeps the list from drawing a solid color behind rows
        // while scrolling.
        preferenceView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        preferenceView.setBackgroundColor(android.graphics.Color.WHITE);
        
        UserSettings.Initialize(context);
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

        PreferenceScreen screen = createPreferenceHierarchy();

        // Binding attaches the screen to this ListView so row clicks reach the preferences; the
        // adapter below supplies the rows themselves.
        screen.bind(preferenceView);
        
        preferenceView.setAdapter(screen.getRootAdapter());
        rootView.addView(preferenceView);
        
        // Registers the same screen with the fragment so its preference manager owns the hierarchy
        // built here.
        setPreferenceScreen(screen);
        
        return rootView;
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) 
	{
	    // Hides the add, search and share actions that onCreateOptionsMenu inflates; each lookup
	    // is null-checked so a menu lacking an item is left as is.
	    MenuItem item = menu.findItem(R.id.action_add);
	    if ( item != null )
            item.setVisible(false);
	    
	    item = menu.findItem(R.id.action_search);
		if ( item != null )
            item.setVisible(false);
		
	    item = menu.findItem(R.id.action_share);
		if ( item != null )
            item.setVisible(false);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Runs only because onCreate called setHasOptionsMenu(true).
		inflater.inflate(R.menu.test_actions, menu);
	}

	private PreferenceScreen createPreferenceHierarchy() 
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
		// Used only for the codec boxes; the other items take their values from Settings.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A view built again counts the codecs anew.
		codecCount = 0;
			
		// Category with an empty title, drawn with a custom layout, placed as the first row.
		PreferenceCategory cat2 = new PreferenceCategory(context);
		cat2.setTitle("");
		cat2.setLayoutResource(R.layout.categorylayout);
		root.addPreference(cat2);
			
        videoCheck = new CheckBoxPreference(context);
        videoCheck.setLayoutResource(R.layout.checkbox_preference);
        videoCheck.setKey("pref_video_enabled");
        videoCheck.setTitle(getString(R.string.settings_video_enabled));
        videoCheck.setSummary(TextColorHelper.setSummaryColor(getString(R.string.settings_video_enabled_summary)));
        // The checked state comes from Settings, not from the stored preference under this key.
        videoCheck.setChecked(settingsInstance.getVideoEnabled());
        videoCheck.setOnPreferenceClickListener(this);
        videoCheck.setOnPreferenceChangeListener(this);
        root.addPreference(videoCheck);
        
        // width, height and fps are created but not shown
        videoWidth = new EditTextPrefScreen(context);
        videoWidth.setKey("pref_video_width");
        videoWidth.setTitle(R.string.settings_advanced_video_width);
        videoWidth.setDialogTitle(R.string.settings_advanced_video_width);
        videoWidth.setSummary(TextColorHelper.setSummaryColor(Integer.toString(settingsInstance.getVideoWidth())));
        // Default values are the current Settings numbers turned to text, since these edit
        // preferences hold strings.
        videoWidth.setDefaultValue(Integer.toString(settingsInstance.getVideoWidth()));
        videoWidth.setOnPreferenceChangeListener(this);
            
        videoHeight = new EditTextPrefScreen(context);
        videoHeight.setKey("pref_video_height");
        videoHeight.setTitle(R.string.settings_advanced_video_height);
        videoHeight.setDialogTitle(R.string.settings_advanced_video_height);
        videoHeight.setSummary(TextColorHelper.setSummaryColor(Integer.toString(settingsInstance.getVideoHeight())));
        videoHeight.setDefaultValue(Integer.toString(settingsInstance.getVideoHeight()));
        videoHeight.setOnPreferenceChangeListener(this);
        
        videoFPS = new EditTextPrefScreen(context);
        videoFPS.setKey("pref_video_fps");
        videoFPS.setTitle(R.string.settings_advanced_video_fps);
        videoFPS.setDialogTitle(R.string.settings_advanced_video_fps);
        videoFPS.setSummary(TextColorHelper.setSummaryColor(Integer.toString(settingsInstance.getVideoFPS())));
        videoFPS.setDefaultValue(Integer.toString(settingsInstance.getVideoFPS()));
        videoFPS.setOnPreferenceChangeListener(this);
        
        videoBitRate = new EditTextPrefScreen(context);
        videoBitRate.setKey("pref_video_startbitrate");
        // Asks for a number keyboard; onPreferenceChange still strips any non-digit characters.
        videoBitRate.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
        videoBitRate.setTitle(R.string.settings_advanced_video_bitrate);
        videoBitRate.setDialogTitle(R.string.settings_advanced_video_bitrate);
        videoBitRate.setSummary(TextColorHelper.setSummaryColor(Integer.toString(settingsInstance.getVideoStartBitRate())));
        videoBitRate.setDefaultValue(Integer.toString(settingsInstance.getVideoStartBitRate()));
        videoBitRate.setOnPreferenceChangeListener(this);
        root.addPreference(videoBitRate);

        videoKeyFrameMethod = new ListPrefScreen(context);
        videoKeyFrameMethod.setKey("pref_video_keyframemethod");
        videoKeyFrameMethod.setTitle(R.string.settings_video_keyframemethod);
        videoKeyFrameMethod.setEntries(R.array.video_keyframe_items);
        videoKeyFrameMethod.setEntryValues(R.array.video_keyframe_values);
        videoKeyFrameMethod.setDialogTitle(R.string.settings_video_keyframemethod_title);
        // The summary shows the label for the stored integer method, looked up by
        // getActualKeyframeString.
        videoKeyFrameMethod.setSummary(TextColorHelper.setSummaryColor(getActualKeyframeString(settingsInstance.getVideoKeyFrameMethod())));
        // The method number is kept as text, for example 2 becomes "2", to compare with the list
        // entry values.
        videoKeyFrameMethod.setDefaultValue(String.valueOf(settingsInstance.getVideoKeyFrameMethod()));
        videoKeyFrameMethod.setOnPreferenceChangeListener(this);
        root.addPreference(videoKeyFrameMethod);
        
        //Video codecs

        prefCodecH264 = new CheckBoxPreference(context);
        prefCodecH264.setTitle(R.string.settings_video_h264);
        prefCodecH264.setKey("pref_video_h264");
        // Default value and checked state come from the same stored key, so the box opens showing
        // what was last saved.
        prefCodecH264.setDefaultValue(    sharedPreferences.getBoolean("pref_video_h264", false));
        prefCodecH264.setChecked(  sharedPreferences.getBoolean("pref_video_h264", false));
        prefCodecH264.setOnPreferenceClickListener(this);
        prefCodecH264.setOnPreferenceChangeListener(this);
        // Each checked codec adds one to codecCount, giving the starting number the change handler
        // works from.
        if (prefCodecH264.isChecked()){
        	codecCount++;
        }
        if( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
        }

        prefCodecVP8 = new CheckBoxPreference(context);
        prefCodecVP8.setLayoutResource(R.layout.checkbox_preference);
        prefCodecVP8.setTitle(R.string.settings_video_vp8);
        prefCodecVP8.setKey("pref_video_vp8");
        prefCodecVP8.setDefaultValue(    sharedPreferences.getBoolean("pref_video_vp8", true));
        prefCodecVP8.setChecked(  sharedPreferences.getBoolean("pref_video_vp8", true));
        prefCodecVP8.setOnPreferenceClickListener(this);
        prefCodecVP8.setOnPreferenceChangeListener(this);
        if (prefCodecVP8.isChecked()){
        	codecCount++;
        }
        root.addPreference(prefCodecVP8);
        
        prefCodecVP9 = new CheckBoxPreference(context);
        prefCodecVP9.setLayoutResource(R.layout.checkbox_preference);
        prefCodecVP9.setTitle(R.string.settings_video_vp9);
        prefCodecVP9.setKey("pref_video_vp9");
        prefCodecVP9.setDefaultValue(    sharedPreferences.getBoolean("pref_video_vp9", false));
        prefCodecVP9.setChecked(  sharedPreferences.getBoolean("pref_video_vp9", false));
        prefCodecVP9.setOnPreferenceClickListener(this);
        prefCodecVP9.setOnPreferenceChangeListener(this);
        if (prefCodecVP9.isChecked()){
        	codecCount++;
        }
        root.addPreference(prefCodecVP9);
        
		return root;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		return true;
	}
	
	@Override
	public boolean onPreferenceChange ( Preference preference, Object newValue) 
	{
		// Check boxes hand in a Boolean and list or text preferences a String, so toString yields
		// "true"/"false" or the chosen entry.
		String val = newValue.toString();
		if (preference.getKey().equals("pref_video_width"))
		{
			// The width, height and fps branches take the number from the dialog's EditText rather
			// than from newValue; parseInt needs that text to be digits only.
			settingsInstance.setVideoWidth(Integer.parseInt(videoWidth.getEditText().getText().toString()));
			videoWidth.setSummary(TextColorHelper.setSummaryColor(videoWidth.getEditText().getText().toString()));
			videoWidth.setDefaultValue(videoWidth.getEditText().getText());
			return true;
		}
		else if (preference.getKey().equals("pref_video_height"))
		{
			settingsInstance.setVideoHeight(Integer.parseInt(videoHeight.getEditText().getText().toString()));
			videoHeight.setSummary(TextColorHelper.setSummaryColor(videoHeight.getEditText().getText().toString()));
			videoHeight.setDefaultValue(videoHeight.getEditText().getText());
			return true;
		}
		else if (preference.getKey().equals("pref_video_fps"))
		{
			settingsInstance.setVideoFPS(Integer.parseInt(videoFPS.getEditText().getText().toString()));
			videoFPS.setSummary(TextColorHelper.setSummaryColor(videoFPS.getEditText().getText().toString()));
			videoFPS.setDefaultValue(videoFPS.getEditText().getText());
			return true;
		}
		else if ( preference.getKey().equals("pref_video_startbitrate"))
		{
			// keep digits only; the value is stored here, so the default update is refused
            String tmp = newValue.toString().replaceAll("[^\\d]", "");
            // For example "12a3" becomes "123" and is stored, while "abc" becomes empty and is
            // rejected with nothing changed.
            if (tmp.length() == 0) {
                return false;
            } else {
            	// setText puts the filtered digits into the preference itself, so the stored value
            	// is the cleaned text even though the change is refused below.
            	videoBitRate.setText(tmp);
            	settingsInstance.setVideoStartBitRate(Integer.parseInt(tmp));
            	videoBitRate.setSummary(TextColorHelper.setSummaryColor(tmp));
            	videoBitRate.setDefaultValue(tmp);
            }
			
			return false;
		}
		else if ( preference.getKey().equals("pref_video_keyframemethod"))
		{
			if ( val != null )
				videoKeyFrameMethod.setSummary(TextColorHelper.setSummaryColor(getActualKeyframeString(Integer.parseInt(val))));
			// Settings reads the method from this screen's stored value, which the list stores on
			// return; the broadcast has it applied.
			Intent intent = new Intent();
			intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
			context.sendBroadcast(intent);
			return true;
		}
		else if ( preference.getKey().equals("pref_video_enabled"))
        {
			// The check box passes a Boolean, so its text is exactly "true" or "false".
			if ( val.equals("true"))
        	{
        		settingsInstance.setVideoEnabled(true);
        	}
        	else
        		settingsInstance.setVideoEnabled(false);
        	
        	Intent intent = new Intent();
        	intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
        	context.sendBroadcast(intent);

			return true;
        }
		else if ( preference.getKey().equals("pref_video_h264") || preference.getKey().equals("pref_video_vp8") || preference.getKey().equals("pref_video_vp9"))
		{
			// Example: only VP8 checked gives codecCount 1; unchecking VP8 drops it to 0, so the
			// count is reset to 1, the box is checked again and false is returned, leaving the
			// stored value alone and sending no broadcast. Checking VP9 instead raises the count
			// to 2.
			if ( newValue.toString().equals("false"))
			{
				codecCount--;
				((CheckBoxPreference) preference).setChecked(false);
				if ( codecCount == 0)
				{
					//must always have at least one selected
					codecCount = 1; 
					((CheckBoxPreference) preference).setChecked(true);

					
					return false;
				}
			}
			else
				codecCount++;
			// Let the preference be updated, but also broadcast a settings change
			Intent intent = new Intent();
        	intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
        	context.sendBroadcast(intent);

			return true;
		}
		// Keys not matched above are accepted unchanged.
		return true;
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Reports every menu item as handled without acting on it, so selections do not pass on to
    	// further handlers.
    	return true;
    }

	/**
	 * Maps a stored keyframe method number to its display label: 1 and 2 have their own strings,
	 * while 0 and any other value, such as 5, give the "none" label.
	 */
	private String getActualKeyframeString(int keyframe)
	{
		String retVal;
		switch(keyframe) 
        {
            case 1:  
                retVal = getString(R.string.settings_video_value_rtcp_nack_pli);
                break;
            case 2:  
                retVal = getString(R.string.settings_video_value_rtcp_fir);
                break;
            
            case 0:
        	default:
                retVal = getString(R.string.settings_video_value_none);
                break;
        }

		return retVal;
	}
	
}
