/*
 * Builds the messaging preferences in code: a checkbox for whether messaging is on and a numeric
 * field for the longest message, both showing values read from the Settings singleton.
 * onCreateView stores the inflater, container and context. onCreate2 then initializes the
 * settings, builds the preference screen, binds it to a ListView it creates and returns that list
 * inside a vertical LinearLayout. onPreferenceChange cleans and clamps edits to the length field
 * and writes them back to Settings.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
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
import com.fenmeria.utils.TextColorHelper;

public class MessagingSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{

	CheckBoxPreference	messagingEnabled;
	EditTextPrefScreen	maxMessageSize;
	
	Settings				settingsInstance	= null;
	Context					context;
	private LayoutInflater	mInflater;
	private ViewGroup		mContainer;
	private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
	private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
	private static final String TAG = "NetworkSettingsFragment";
	private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;
	private ListView preferenceView;
	private LinearLayout rootView;
	private TextView textView;

	public static MessagingSettingsFragment newInstance()
	{
		return new MessagingSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mInflater = inflater;
		mContainer = container;
		// onCreate2 reads context, so it must be set first.
		context = getActivity();
		return onCreate2();
	}

	public View onCreate2()
	{
		settingsInstance = (Settings) Customization.getSingletonClassInstance(
				context,
				R.string.customization_com_fenmeria_settingsstoragelib_Settings,
				null,
				null);

		rootView = new LinearLayout(context);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);


		textView = new TextView(context);
		textView.setText(R.string.settings_advanced_messaging_header);
		textView.setTextAppearance(context, R.style.TitleBar);

		textView.setGravity(Gravity.CENTER);
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		preferenceView = new ListView(context);
		preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		preferenceView.setPadding(10, 5, 10, 5);
		preferenceView.setId(android.R.id.list);
		preferenceView.setBackgroundColor(Color.TRANSPARENT);
		preferenceView.setCacheColorHint(Color.TRANSPARENT);
		preferenceView.setBackgroundColor(Color.WHITE);

		// Settings are initialized before createPreferenceHierarchy, which reads the current
		// messaging flag and maximum length from them.
		UserSettings.Initialize(context);
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

		PreferenceScreen screen = createPreferenceHierarchy();
		// The screen is bound to the list this method created and is also handed to the fragment
		// through setPreferenceScreen.
		screen.bind(preferenceView);
		preferenceView.setAdapter(screen.getRootAdapter());

		rootView.addView(preferenceView);
		setPreferenceScreen(screen);

		return rootView;
	}




	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// hide the add, search and share items
		MenuItem item;

		item = menu.findItem(R.id.action_add);
		if (item != null) item.setVisible(false);

		item = menu.findItem(R.id.action_search);
		if (item != null) item.setVisible(false);

		item = menu.findItem(R.id.action_share);
		if (item != null) item.setVisible(false);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.test_actions, menu);
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

		// A category with an empty title, drawn with categorylayout, comes first, ahead of the two
		// settings.
		PreferenceCategory inlinePrefCat = new PreferenceCategory(context);
		inlinePrefCat.setTitle("");
		inlinePrefCat.setLayoutResource(R.layout.categorylayout);
		root.addPreference(inlinePrefCat);

		messagingEnabled = new CheckBoxPreference(context);
		messagingEnabled.setLayoutResource(R.layout.checkbox_preference);
		messagingEnabled.setKey("pref_messaging_enabled");
		messagingEnabled.setTitle(getString(R.string.settings_advanced_messaging_enabled));
		// The initial check state comes from Settings; clicks go to onPreferenceClick, which only
		// reports them as handled.
		messagingEnabled.setChecked(settingsInstance.getMessagingEnabled());

		messagingEnabled.setOnPreferenceClickListener(this);
		root.addPreference(messagingEnabled);
		
		maxMessageSize = new EditTextPrefScreen(context);
		maxMessageSize.setKey("pref_max_message_len");
		maxMessageSize.setTitle(R.string.settings_advanced_messaging_maxLen);
		// Only a numeric keyboard is requested; the typed text is still filtered in
		// onPreferenceChange.
		maxMessageSize.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
		maxMessageSize.setDialogTitle(R.string.settings_advanced_messaging_maxLen);

		// Summary and default both show the stored length, and onPreferenceChange updates them
		// together.
		maxMessageSize.setSummary(TextColorHelper.setSummaryColor(Integer.toString(settingsInstance.getMaxMessageLen())));
		maxMessageSize.setDefaultValue(Integer.toString(settingsInstance.getMaxMessageLen()));
		maxMessageSize.setOnPreferenceChangeListener(this);
		root.addPreference(maxMessageSize);

		return root;
	}

	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean retval = true;

		if( preference.getKey().equals("pref_max_message_len") )
		{
			try
			{
				// Strips every non-digit, so "12a3" becomes "123" and "-5" becomes "5"; text with
				// no digits leaves the setting unchanged.
				String tmp = newValue.toString().replaceAll( "[^\\d]", "" );
				if( tmp.length() != 0 )
				{
					// A digit string too large for an int, such as "99999999999", throws
					// NumberFormatException, which is caught and leaves everything unchanged.
					int maxLen = Integer.parseInt( tmp );
					// Clamps to the range 1 to 1024: "0" is stored as 1 and "5000" as 1024.
					if( maxLen < 1 )
					{
						maxLen = 1;
					}
					if( maxLen > 1024 )
					{
						maxLen = 1024;
					}
					
					// The clamped value is written to the field, Settings, the summary and the
					// default, in that order.
					maxMessageSize.setText( Integer.toString( maxLen ) );

					settingsInstance.setMaxMessageLen( maxLen );
					maxMessageSize.setSummary(TextColorHelper.setSummaryColor(Integer.toString(maxLen)));
					maxMessageSize.setDefaultValue(Integer.toString(maxLen));
				}
			}
			catch( Exception ex )
			{

			}
			// Returns false for this key so the preference does not store the raw value itself,
			// since the cleaned value was already set above. Other keys return true and are
			// accepted as entered.
			retval = false;
		}
		return retval;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Reports every menu item as handled.
		return true;
	}
}
