package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.IconPreferenceScreen;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

import java.lang.ref.WeakReference;

/**
 * UI element that displays a group of other preference settings
 * fragments as master/detail format using a {@link ListView} and fragments.
 * On phones the selected settings are opened in their own activity.
 */


public class AdvancedSettingsFragment extends PreferenceFragment
								implements Preference.OnPreferenceClickListener,
								Preference.OnPreferenceChangeListener {
	// Log tag
	@SuppressWarnings("unused")
	private static final String TAG = "AdvancedSettingsFragment";

	// Advanced Settings
	PreferenceFragment detailsFragment;

	IconPreferenceScreen	accountPreferences;
	IconPreferenceScreen 	audioPreferences;
	IconPreferenceScreen 	videoPreferences;
	IconPreferenceScreen 	messagingPreferences;
	IconPreferenceScreen	acmePreferences;
	IconPreferenceScreen refreshConfigPreferences;
	CheckBoxPreference loggingCheck;
	CheckBoxPreference simpleLists;
	CheckBoxPreference togglePrefIntegrate;
	CheckBoxPreference dial_ussd;

	Context context;

	// frame and dialog live outside of onCreate2() so they survive fragment switches
	ProgressDialog dialog = null;
	FrameLayout frame = null;

	// view returned by onCreate2(), needed by the inner handler class
	View mainView = null;

	// Actions for intent filters
	private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
	private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";

	// resolved through the customization attribute when the view is created
	Settings settingsInstance = null;

	// Reference to a handler for updating the UI
	MyHandler myHandler;

	// ListView is the left pane
	private ListView preferenceView;

	/**
	 * Menu.FIRST is 1. An item with this id starts the same provisioning task as the refresh
	 * entry.
	 */
	private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;

	private LinearLayout rootView;

	private TextView textView;

	private LayoutInflater mInflater;
	private ViewGroup mContainer;



	public static AdvancedSettingsFragment newInstance() {
		return new AdvancedSettingsFragment();
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Tells the system that this fragment would like to participate in populating the options menu
        // by receiving a call to onCreateOptionsMenu(Menu, MenuInflater)
        // and related methods.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mInflater=inflater;
		mContainer=container;

		// Assign the activity once view is created
		context = this.getActivity();

		// Created before onCreate2, which posts to it. It is built on the UI thread, so its
		// messages are handled there.
		myHandler = new MyHandler(getActivity());

		mainView=onCreate2();
		return mainView;
	}

	/**
	 * A provisioning request still running when the screen goes finds its activity finishing and
	 * leaves the progress dialog alone, so it is dismissed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public View onCreate2() {
		// Every later settingsInstance call, in building the hierarchy and in click handling,
		// depends on this lookup having returned an instance.
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		rootView = new LinearLayout(context);


		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rootView.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout main = new RelativeLayout(context);
		// portrait orientation weight is 1
		int weight = 1;

		// Both panes are MATCH_PARENT wide, so LinearLayout shares the negative excess by weight.
		// With the frame at weight 1, a weight of 2 gives the list one third of the width and the
		// frame two thirds; with weight 1 each gets half. On phones there is no frame, so the list
		// fills the width either way.
		if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			// landscape weight is 2
			weight = 2;
		}

		main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, weight));

        preferenceView = new ListView(context);
        preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preferenceView.setPadding(10, 5, 10, 5);
        // MyHandler finds the list by this id in mainView.
        preferenceView.setId(android.R.id.list);
		preferenceView.setBackgroundColor(Color.TRANSPARENT);
        preferenceView.setCacheColorHint(Color.TRANSPARENT);
        preferenceView.setBackgroundColor(Color.WHITE);
        preferenceView.setSelector(R.drawable.list_selector_purple_simple);

		UserSettings.Initialize( context );
		// This files path is also passed to the provisioner in ActivateStep3, so both must name
		// the same directory.
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
		// settings must be initialized before the hierarchy reads them
        PreferenceScreen screen = createPreferenceHierarchy();

        screen.bind(preferenceView);
        // The adapter rows follow the screen's hierarchy, so adapter positions match the add order
        // in createPreferenceHierarchy.
        ListAdapter adap = screen.getRootAdapter();
        preferenceView.setAdapter(adap);

       	main.addView(preferenceView);

        setPreferenceScreen(screen);

        rootView.addView(main);

		// frame is created only on tablets. onPreferenceClick uses frame != null to choose between
		// replacing the right pane and starting a separate activity.
		if (KeypadActivity.isTablet(context)) {
			// Create a FrameLayout as a child of our LinearLayout
			// The ID is set here and then referenced in the call to replace
			frame = new FrameLayout(context);
			// Every replace() in onPreferenceClick targets this id. The frame must be added to
			// rootView before the transaction below.
			frame.setId(R.id.details_fragment);
			frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.f));
			frame.setBackgroundResource(R.drawable.layout_border);
			frame.setPadding(5, 0, 0, 0);
			rootView.addView(frame);

			// Initialize a Frame Fragment for the right side
			detailsFragment = new AccountSettingsFragment();

			// Do this once right away to populate the right side pane
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			// The right pane is committed again each time the view is created, starting from the
			// account settings. commitAllowingStateLoss lets this run even after the host has
			// saved its state.
			transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
		}


		// force row 'selection' on first row by sending
		// a delayed message to the handler (1 = highlight first row)
		Message msg = myHandler.obtainMessage(1, "test");
		// For what 1, handleMessage reads mainView, which is only assigned after onCreate2
		// returns. The handler runs on this same thread, so the message cannot be handled before
		// that.
		myHandler.sendMessageDelayed(msg, 5000);			// 5 seconds

		return rootView;
	}


	// Hide action items that do not apply to the settings screen
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

	    // Initialize menu variable.
	    MenuItem menuItem;

	    // findItem returns null when the host's menu lacks the item, so each item is checked
	    // before being hidden.
	    menuItem = menu.findItem(R.id.action_add);
	    if (menuItem != null) {
	    	menuItem.setVisible(false);
	    }

	    menuItem = menu.findItem(R.id.action_search);
	    if (menuItem != null) {
	    	menuItem.setVisible(false);
	    }

	    menuItem = menu.findItem(R.id.action_share);
	    if (menuItem != null) {
	    	menuItem.setVisible(false);
	    }
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.test_actions, menu);
	}

	/**
	 * The order of addPreference calls fixes the list positions: 0 category, 1 account, 2 audio, 3
	 * video, and so on. Each key here must match a branch in onPreferenceClick, or the click
	 * returns false and does nothing.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

		// This empty-titled category is adapter row 0. That is why MyHandler treats position 1 as
		// the first real row, the account entry.
		PreferenceCategory cat2 = new PreferenceCategory(context);
 		cat2.setTitle("");
 		cat2.setLayoutResource(R.layout.categorylayout);
		root.addPreference(cat2);

   		// Account
   		accountPreferences = new IconPreferenceScreen(context, R.drawable.settings_account);
   		accountPreferences.setKey("account_pref_select");
   		accountPreferences.setTitle(R.string.settings_cat_account);
   		accountPreferences.setOnPreferenceClickListener(this);
   		root.addPreference(accountPreferences);

   		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
   		{
	   		// Icons
	   		accountPreferences.setIcon(R.drawable.settings_account);
   		}

   		// Audio
   		audioPreferences = new IconPreferenceScreen(context, R.drawable.settings_audio);
   		// The audio entry carries the key network_pref_select, so clicking it opens the network
   		// settings screen.
   		audioPreferences.setKey("network_pref_select");
   		audioPreferences.setTitle(R.string.settings_advanced_audio);
		audioPreferences.setEnabled(true);
   		audioPreferences.setOnPreferenceClickListener(this);
   		root.addPreference(audioPreferences);

   		// Video
   		videoPreferences = new IconPreferenceScreen(context, R.drawable.settings_video);
   		videoPreferences.setKey("video_pref_select");
   		videoPreferences.setTitle(R.string.settings_advanced_video);
   		videoPreferences.setOnPreferenceClickListener(this);
   		root.addPreference(videoPreferences);

   		// Messaging
   		messagingPreferences = new IconPreferenceScreen(context, R.drawable.settings_messaging);
   		messagingPreferences.setKey("messaging_pref_select");
   		messagingPreferences.setTitle(R.string.settings_advanced_messaging);
   		messagingPreferences.setOnPreferenceClickListener(this);
   		root.addPreference(messagingPreferences);

   		// Variation for simpler list view
   		simpleLists = new CheckBoxPreference(context);
   		simpleLists.setLayoutResource(R.layout.checkbox_preference);
   		simpleLists.setKey("toggle_check_simple_lists");
   		simpleLists.setTitle(getString(R.string.settings_simple_list));
    	simpleLists.setChecked(UserSettings.getSimpleLists());
   		simpleLists.setOnPreferenceClickListener(this);
   		root.addPreference(simpleLists);

   		// Native dialler integration option
   		togglePrefIntegrate = new CheckBoxPreference(context);
   		togglePrefIntegrate.setLayoutResource(R.layout.checkbox_preference);
   		togglePrefIntegrate.setKey("toggle_check_integrate");
   		togglePrefIntegrate.setTitle(context.getString(R.string.intercept_setting));
   		// Any positive stored value shows as checked. The click handler only ever writes 2 or 0.
   		togglePrefIntegrate.setChecked(settingsInstance.interceptNativeDialler() > 0 ? true : false);
   		togglePrefIntegrate.setOnPreferenceClickListener(this);
   		root.addPreference(togglePrefIntegrate);

   		dial_ussd = new CheckBoxPreference(context);
   		dial_ussd.setLayoutResource(R.layout.checkbox_preference);
   		dial_ussd.setKey("toggle_check_ussd_dial");
   		dial_ussd.setTitle(getString(R.string.settings_dial_ussd));
   		dial_ussd.setChecked(settingsInstance.getDialUSSDonRegLoss());
   		dial_ussd.setOnPreferenceClickListener(this);
   		root.addPreference(dial_ussd);

   		// Logging check box
   		loggingCheck = new CheckBoxPreference(context);
   		loggingCheck.setLayoutResource(R.layout.checkbox_preference);
   		loggingCheck.setKey("pref_default_logging");
   		loggingCheck.setTitle(getString(R.string.settings_logging));
   		loggingCheck.setChecked(settingsInstance.getDefaultLogging());
   		loggingCheck.setOnPreferenceClickListener(this);
   		root.addPreference(loggingCheck);

   		// "Download settings from server now" option
   		refreshConfigPreferences = new IconPreferenceScreen(context, 0);
   		refreshConfigPreferences.setKey("refresh_config_pref_select");
   		refreshConfigPreferences.setTitle(R.string.download_settings);
   		refreshConfigPreferences.setOnPreferenceClickListener(this);
   		root.addPreference(refreshConfigPreferences);

   		return root;
	}

	 /**
	  * The preference toggles its own checked state before this listener runs, so isChecked()
	  * below already returns the new value. Every preference given this listener must have a key,
	  * because getKey() is dereferenced directly.
	  */
	 @Override
	    public boolean onPreferenceClick(Preference preference) {

		 boolean ret = false;

		 // On tablets the selected settings replace the right pane,
		 // otherwise they are opened in their own activity
		 if(preference.getKey().equals("acme_pref_select")) {

			 ret = true;

			 if ( frame != null ) {
				 detailsFragment = new AcmeSettingsFragment();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
			 } else {
				 Intent settingsActivity = new Intent(context, AcmeSettingsActivityNew.class);
				 startActivity(settingsActivity);
			 }
		 } else if(preference.getKey().equals("account_pref_select")) {

			 ret = true;

			 if ( frame != null ) {
				 detailsFragment = new AccountSettingsFragment();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
			 } else {
				 Intent settingsActivity = new Intent(context, AccountSettingsActivityNew.class);
				 startActivity(settingsActivity);
			 }

		 } else if(preference.getKey().equals("network_pref_select")) {

			 ret = true;

			 if ( frame != null ) {
				 detailsFragment = new NetworkSettingsFragment();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
			 } else {
				 Intent settingsActivity = new Intent(context, NetworkSettingsActivityNew.class);
				 startActivity(settingsActivity);
			 }

		 } else if(preference.getKey().equals("video_pref_select")) {

			 ret = true;

			 if ( frame != null ) {
				 detailsFragment = new VideoSettingsFragment();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
			 } else {
				 Intent settingsActivity = new Intent(context, VideoSettingsActivityNew.class);
				 startActivity(settingsActivity);
			 }

		 } else if(preference.getKey().equals("messaging_pref_select")) {

			 ret = true;

			 if ( frame != null ) {
				 detailsFragment = new MessagingSettingsFragment();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();
			 } else {
				 Intent settingsActivity = new Intent(context, MessagingSettingsActivityNew.class);
				 startActivity(settingsActivity);
			 }

		 } else if(preference.getKey().equals("toggle_check_simple_lists")) {

			 ret = true;

			 UserSettings.setSimpleLists(simpleLists.isChecked());

		 } else if(preference.getKey().equals("toggle_check_integrate")) {

			 ret = true;

			 // 2 = intercept native dialler, 0 = no interception
			 if(togglePrefIntegrate.isChecked()) {
				 settingsInstance.setInterceptNativeDialler(2);
			 } else {
				 settingsInstance.setInterceptNativeDialler(0);
			 }

		 } else if(preference.getKey().equals("toggle_check_ussd_dial")) {

			 ret = true;

			 settingsInstance.setDialUSSDonRegLoss(dial_ussd.isChecked());

		 } else if(preference.getKey().equals("refresh_config_pref_select")) {

			 ret = true;

				// run the provisioning request in the background while a ProgressDialog is shown
				ActivateStep3Task activateStep3Task = new ActivateStep3Task(getActivity());
				// The progress dialog is not cancelable, so it blocks further clicks until
				// onPostExecute (or onDestroy) dismisses it.
				activateStep3Task.execute();

		 } else if(preference.getKey().equals("pref_default_logging")) {

			 ret = true;

			 if(loggingCheck.isChecked())
			 {
				 settingsInstance.setLoggingLevel("-1");
				 settingsInstance.setDefaultLogging(true);
			 }
			 else
			 {
				 settingsInstance.setLoggingLevel("0");
				 settingsInstance.setDefaultLogging(false);
			 }

			 // The broadcast is sent after both setters, so SETTINGS_CHANGE receivers see the new
			 // level and flag together.
			 Intent x = new Intent();
			 x.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
			 context.sendBroadcast(x);

		 } else if(preference.getKey().equals("settings_beep_packet_loss")) {

			 ret = true;

		 }

		 return ret;
	    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the download item starts work. Returning true for every item consumes all
		// selections, so they don't fall through to other handlers.
		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_SETTINGS:
			// run the provisioning request in the background while a ProgressDialog is shown
			ActivateStep3Task activateStep3Task = new ActivateStep3Task(getActivity());
			activateStep3Task.execute();
			break;
		}
		return (true);
	}

	/**
	 * Fetch the provisioning doc, which contains SIP and any other config info,
	 * and update the provisioning schedule according to the response.
	 */
	private SettingsProvisioner.TProvisioningResponse ActivateStep3() {

		// Runs on the AsyncTask background thread, so it must not touch views. It blocks until
		// getProvisioningDoc returns.
		Context appContext = context;

        // An interface for the SettingsStorage Provisioning Class
		Class<?>[] paramClasses = { Context.class, String.class, String.class, String.class, String.class };
        Object[] paramInstances = { appContext, DeviceID.getDeviceID(appContext), "data/data/com.fenmeria.supra/files/", getString(R.string.application_version_number), DeviceID.getPhoneName(appContext) };
        SettingsProvisioner settingsProv = (SettingsProvisioner) Customization.getClassInstanceWithParams(appContext, R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner, paramClasses, paramInstances);

	    SettingsProvisioner.TProvisioningResponse res = settingsProv.getProvisioningDoc(0);

		// update the schedule according to the message received
		settingsInstance.updateProvisioningSchedule(res == SettingsProvisioner.TProvisioningResponse.EProvisioningOK);

		return res;

	}

	// Handler is used to update the UI
	// what == 1: highlight the first row; any other value: show msg.obj as a message
	class MyHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep a finished activity alive.
		 */
		private final WeakReference<Activity> activityWeakRef;

		public MyHandler(Activity activity) {
			activityWeakRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// This branch skips the activity check and relies on mainView being set.
			if ( 1 == msg.what ) {

				ListView listV = (ListView) mainView.findViewById(android.R.id.list);

				// index 0 is the title category, so the first row is at index 1
				int offY=1;
				View v = listV.getAdapter().getView(offY, null, null);

				if ( v != null ) {
					v.requestFocus();
					v.setBackgroundResource(R.drawable.list_selector_purple_simple);
					v.setBackgroundColor(0xFF00FF);
					listV.setItemChecked( offY, true );
					listV.invalidate();
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						v.setActivated(true);
					}
					v.invalidate();
					listV.invalidate();
				}
			}
			else {
				// If handler is no longer attached to our previous activity...
				if (activityWeakRef.get() == null || activityWeakRef.get().isFinishing()) {
					// ... then skip processing notification message. Otherwise,
					// our alert dialog window will leak with our handler context
					return;
				}

				// msg.obj must be a String. showErrorMessage always posts one.
				String urlAndMessage = (String) msg.obj;

				// Close the dialog on click or dismiss
				InfoMessageObserver observer = new InfoMessageObserver()
				{
					@Override
					public void OnDaClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
					@Override
					public void OnDaDismiss(DialogInterface dialog) {
						dialog.cancel();
					}
				};

				InfoMessage infoMessage = new InfoMessage(getActivity(),observer,getResources().getString(R.string.app_name),urlAndMessage);
				infoMessage.Show();
			}
		}
	}

	/**
	 * Runs the provisioning request off the UI thread.
	 * All message display is deferred to the MyHandler class.
	 */
	private class ActivateStep3Task extends AsyncTask<String, Void, Void> {

		// hold a reference to the activity
		private final WeakReference<Activity> activityWeakRef;
		// default result to a network error
		SettingsProvisioner.TProvisioningResponse result = SettingsProvisioner.TProvisioningResponse.EProvisioningNoResponse;

		public ActivateStep3Task(Activity activity) {
			this.activityWeakRef = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {

			// Kept in the fragment field so onPostExecute can dismiss it. This runs on the UI
			// thread before doInBackground.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Provisioning...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... args) {

			// this is the network request. it will block until the server responds
			result = AdvancedSettingsFragment.this.ActivateStep3();

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// If the task is no longer attached to our previous activity...
			if (activityWeakRef.get() == null || activityWeakRef.get().isFinishing()) {
				// ... then skip processing notification message. Otherwise,
				// our alert dialog window will leak with our handler context
				return;
			}

			if (dialog != null) {
				dialog.dismiss();
			}

			// OK broadcasts SETTINGS_CHANGE and then shows the success text. Any result other than
			// OK, NoResponse or AuthFailed gets the internal server error text.
			if ( result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningOK)) {

				// Notify listeners that the settings have changed
				Intent x = new Intent();
				x.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
				context.sendBroadcast(x);

				// Update message view as needed
				showErrorMessage(getResources().getString(R.string.provisioning_error_200));

			} else if ( result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningNoResponse)) {

				// Update message view as needed
				showErrorMessage(getResources().getString(R.string.activate_service_not_responding));
			} else if ( result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningAuthFailed)) {

				// Update message view as needed
				showErrorMessage(getResources().getString(R.string.activate_invalid_credentials));

			} else {

				// Update message view as needed
				showErrorMessage(getResources().getString(R.string.activate_internal_server_error));
			}
		}

	}


	/**
	 * Posts a message to the handler, which shows it in an InfoMessage
	 * if the activity is still alive.
	 */
	void showErrorMessage(String message) {

		// 0 = show message
		Message msg = myHandler.obtainMessage(0, message);
		// The message is queued rather than shown at once. handleMessage displays it only if the
		// activity is still alive; any what other than 1 reaches that branch.
		myHandler.sendMessage(msg);

	}

}
