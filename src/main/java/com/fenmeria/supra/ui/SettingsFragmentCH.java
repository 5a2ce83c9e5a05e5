/*
 * Builds a settings screen as a preference list inside a white vertical LinearLayout, or the
 * locked_settings layout while GlobalData.inCall is set, and onResume swaps one for the other when
 * the call state has changed since the last build. The preferences show values read from the
 * Settings singleton and UserSettings, and a broadcast receiver rewrites their summaries on
 * SETTINGS_CHANGE. A password change or the download menu item runs ActivateStep3Task: a progress
 * dialog on the UI thread, a provisioning fetch in the background, then a SETTINGS_CHANGE
 * broadcast on success or an error dialog through MyHandler on failure. onCreate2 must run first,
 * since it sets settingsInstance and myHandler, which the menu, task and handler paths use.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.settingsstoragelib.SettingsV;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.R;
import com.fenmeria.utils.CicCheckBoxPref;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.EditTextPrefScreen;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.IconPreferenceScreen;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.TextColorHelper;

import java.lang.ref.WeakReference;

/**
 * Preference screen for this build, layered on SettingsFragment's hooks such as onCreate2,
 * onResumeFwd, createPreferenceHierarchy and registerForBroadCasts.
 */
public class SettingsFragmentCH extends SettingsFragment {
  private ListView preferenceView;
  private LinearLayout rootView;

  private static final String TAG = "SettingsFragmentCH";
  /**
   * These preference fields are assigned in createPreferenceHierarchy and rewritten by the
   * SETTINGS_CHANGE receiver, so each rebuild makes the receiver update the newest ones.
   */
  EditTextPrefScreen prefMyNum;
  EditTextPrefScreen prefMyName;
  CicCheckBoxPref togglePrefAutostart;
  CicCheckBoxPref togglePrefdnd;

  private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
  private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";

  BroadcastReceiver broadcastReceiver;
  EditTextPrefScreen passwordPref;
  MyHandler myHandler;

  private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;

  /**
   * Shared by the task's onPreExecute and onPostExecute; a second task started before the first
   * ends replaces this reference.
   */
  ProgressDialog dialog = null;
  /**
   * Call state at the time the views were last built; onResume compares it with GlobalData.inCall
   * to decide whether to rebuild.
   */
  boolean inCall = false;
  /**
   * Stays null until onCreate2 runs; the menu, receiver and task code all read it.
   */
  Settings settingsInstance = null;
  
  public static SettingsFragmentCH newInstance() {
    return new SettingsFragmentCH();
  }
  
  @Override
  public View onCreate2(){
    // The handler is created here on the main thread, so error messages posted through
    // showErrorMessage are shown on that thread.
    myHandler = new MyHandler(getActivity());
    // The cast fails with ClassCastException unless the customized class is a SettingsV, which
    // createPreferenceHierarchy and the receiver also rely on.
    settingsInstance = (SettingsV) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

    View detailView;
    // In a call only the locked layout is shown, and no preferences or receiver are set up.
    if(GlobalData.inCall)
    {
      detailView =  mInflater.inflate(R.layout.locked_settings, mContainer, false);
      inCall = true;
    }
    else {
      inCall = false;
      rootView = new LinearLayout(context);
      rootView.setBackgroundColor(0xFFFFFFFF);

      rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      rootView.setOrientation(LinearLayout.VERTICAL);

      addPreferencesFromResource(R.xml.settings_preferences);
      // The receiver registered here stays in place until onDestroyView or the next rebuild.
      registerForBroadCasts();

      preferenceView = new ListView(context);

      preferenceView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
              android.view.ViewGroup.LayoutParams.MATCH_PARENT,
              android.view.ViewGroup.LayoutParams.MATCH_PARENT));

      preferenceView.setPadding(10,5,10,5);
      preferenceView.setId(android.R.id.list);
      preferenceView.setBackgroundColor(0);
      preferenceView.setCacheColorHint(0);

      int fivepx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.context.getResources().getDisplayMetrics());

      preferenceView.setBackgroundColor(0xFFFFFFFF);

      // Both stores are initialized before createPreferenceHierarchy because it reads the boot,
      // DND, display name and app name values from them.
      UserSettings.Initialize(context);

      settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

      PreferenceScreen screen = createPreferenceHierarchy();
      // The screen is bound to this ListView and its root adapter set by hand, since the list is
      // built in code rather than taken from a layout.
      screen.bind(preferenceView);
      preferenceView.setAdapter(screen.getRootAdapter());
      rootView.addView(preferenceView);
      setPreferenceScreen( screen);
      detailView = rootView;
    }
    return detailView;
  }



  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Remove the following test menu options
    menu.removeItem(777);
    menu.removeItem(778);

    MenuItem item = menu.findItem(R.id.action_add);
    if(item != null)
      item.setVisible(false);
    item = menu.findItem(R.id.action_search);
    if(item != null)
      item.setVisible(false);

    item = menu.findItem(R.id.action_share);
    if(item != null)
      item.setVisible(true);

    item = menu.findItem(R.id.action_settings);
    // The settings item is hidden when showSettingABIcon() returns true and otherwise keeps its
    // current visibility; the keypad and new-message items follow the same pattern.
    if(item != null)
      if(settingsInstance.showSettingABIcon())
        item.setVisible(false);

    item = menu.findItem(R.id.action_kepad);
    if(item != null)
      if(settingsInstance.showKeypadABIcon())
        item.setVisible(false);

    item = menu.findItem(R.id.action_newmsg);
    if(item != null)
      if(!settingsInstance.getShowFAB())
        item.setVisible(false);

  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.

    inflater.inflate(R.menu.test_actions, menu);
    
    // The download item uses id Menu.FIRST, which onOptionsItemSelected matches to start a
    // provisioning run.
    menu.add(Menu.NONE, MENU_ITEM_DOWNLOAD_SETTINGS, Menu.NONE, R.string.download_settings).setIcon(android.R.drawable.stat_sys_download);
    super.onCreateOptionsMenuClean(menu, inflater);
  }

  @Override
  public void onResume() {
    super.onResumeFwd();
    // The views are rebuilt only when the call state differs from the one seen when they were last
    // built; the new one takes the place of the old in the fragment's view.
    if(GlobalData.inCall)
    {
      if(!inCall){
        // The locked layout replaces whatever the fragment's root view held.
        inCall = true;
        ((ViewGroup) getView()).removeAllViews();
        mInflater.inflate(R.layout.locked_settings, (ViewGroup) getView(), true);
      }
    }
    else
    {
      if(inCall){
        inCall = false;
        // This local rootView is separate from the field, which still points at the view built in
        // onCreate2.
        LinearLayout rootView = new LinearLayout(context);

        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);

        // The dp value is scaled by screen density and truncated, so with a density of 2.0 the
        // padding is 10 px.
        int fivepx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.context.getResources().getDisplayMetrics());
        rootView.setPadding(0,0,fivepx,fivepx);
        rootView.setBackgroundColor(0xFFFFFFFF);


        addPreferencesFromResource(R.xml.settings_preferences);
        // Registering again first unregisters the receiver from the previous build.
        registerForBroadCasts();

        preferenceView = new ListView(context);

        preferenceView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        preferenceView.setPadding(10,5,10,5);
        preferenceView.setId(android.R.id.list);
        preferenceView.setBackgroundColor(0);
        preferenceView.setCacheColorHint(0);

        preferenceView.setBackgroundColor(0xFFFFFFFF);
        UserSettings.Initialize(context);

        settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

        PreferenceScreen screen = createPreferenceHierarchy();
        screen.bind(preferenceView);
        preferenceView.setAdapter(screen.getRootAdapter());
        rootView.addView(preferenceView);
        ((ViewGroup) getView()).removeAllViews();
        ((ViewGroup) getView()).addView(rootView);
        // Once the new list is in the fragment's root, the new screen replaces the previous one.
        setPreferenceScreen( screen );
      }
    }
  }
  
  @Override
  protected PreferenceScreen createPreferenceHierarchy() {
    // Adds seven preferences in display order; the click and change listeners all point back to
    // this fragment.
    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SettingsV settingsInstanceV = ((SettingsV)settingsInstance);
    prefMyNum = new EditTextPrefScreen(context);
    prefMyNum.setKey("app_my_number");

    prefMyNum.setTitle(getString(R.string.settings_my_number));
    // The summary is taken from the "pref_my_number" shared preference, falling back to the
    // settings display name when that key is absent.
    prefMyNum.setSummary(TextColorHelper.setSummaryColor(prefs.getString("pref_my_number", settingsInstance.getDisplayName())));
    // Disabled, so the entry only shows its summary and cannot be clicked.
    prefMyNum.setEnabled(false);

    prefMyNum.setOnPreferenceClickListener(this);
    root.addPreference(prefMyNum);

    prefMyName = new EditTextPrefScreen(context);
    prefMyName.setKey("app_name_pref");

    prefMyName.setTitle(getString(R.string.settings_app_name));
    prefMyName.setSummary(TextColorHelper.setSummaryColor(settingsInstanceV.getAppName()));
    prefMyName.setEnabled(false);

    prefMyName.setOnPreferenceClickListener(this);
    root.addPreference(prefMyName);

    passwordPref = new EditTextPrefScreen(context);
    passwordPref.setWidgetLayoutResource( 0 );
    passwordPref.setKey("password_submit");
    passwordPref.setTitle(R.string.change_web_pass);
    passwordPref.setDialogTitle(R.string.change_web_pass_summary);
    passwordPref.setDefaultValue(settingsInstanceV.getLoginPwd());
    // Handled in onPreferenceChange, which saves the typed password and starts a provisioning run.
    passwordPref.setOnPreferenceChangeListener(this);
    passwordPref.setDefaultValue("");

    root.addPreference(passwordPref);

    togglePrefAutostart =  new CicCheckBoxPref(context);
    togglePrefAutostart.setLayoutResource( R.layout.checkbox_preference );
    togglePrefAutostart.setKey("pref_boot_startup");
    togglePrefAutostart.setTitle(getString(R.string.settings_autostart));
    togglePrefAutostart.setSummary(TextColorHelper.setSummaryColor(getString(R.string.settings_autostart_summary)));
    // onPreferenceClick has no branch for this key, so it returns false for clicks on it.
    togglePrefAutostart.setChecked( UserSettings.getBootStartup());
    togglePrefAutostart.setOnPreferenceClickListener(this);
    root.addPreference(togglePrefAutostart);

    togglePrefdnd =  new CicCheckBoxPref(context);
    togglePrefdnd.setLayoutResource( R.layout.checkbox_preference );
    togglePrefdnd.setKey("toggle_check_dnd");
    togglePrefdnd.setTitle(getString(R.string.settings_dnd));
    togglePrefdnd.setSummary(TextColorHelper.setSummaryColor(getString(R.string.settings_dnd_summary)));
    // Initial state comes from UserSettings; each click writes the box's checked state back
    // through onPreferenceClick.
    togglePrefdnd.setChecked(UserSettings.getAlertDND());
    togglePrefdnd.setOnPreferenceClickListener(this);

    root.addPreference(togglePrefdnd);

    IconPreferenceScreen pref = new IconPreferenceScreen(context, 0);
    pref.setKey("app_about_screen");
    pref.setTitle(R.string.settings_about);
    pref.setOnPreferenceClickListener(this);
    root.addPreference(pref);


    IconPreferenceScreen prefLogOut = new IconPreferenceScreen(context, 0);
    prefLogOut.setKey("app_log_out");
    prefLogOut.setTitle(R.string.settings_log_out);
    prefLogOut.setOnPreferenceClickListener(this);
    root.addPreference(prefLogOut);

    return root;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Keys are matched in order; any key without a branch falls through to return false.
    if (preference.getKey().equals("app_about_screen")) {
      Intent intentAboutActivity = new Intent(context, AboutActivity.class);
      startActivity(intentAboutActivity);

    } else if(preference.getKey().equals("toggle_check_dnd"))
    {
      UserSettings.setAlertDND(togglePrefdnd.isChecked());
      return true;
    }
    else  if (preference.getKey().equals("app_log_out")) {
      // The timer stop is broadcast before the service is stopped and the activity finished.
      Intent stopTimerIntent = new Intent("com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP");
      context.sendBroadcast(stopTimerIntent);

      Intent serviceIntent = new Intent ("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
      // The service class is looked up from the customization string, so the stop intent targets
      // whichever class this build uses.
      ComponentName cn = new ComponentName (context,  Customization.getClassDefinition(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
      serviceIntent.setComponent(cn);
      serviceIntent.putExtra ("default_file_path", "data/data/com.fenmeria.supra/files/");
      getActivity().stopService(serviceIntent);
      getActivity().finish();
      return true;
    }
    return false;
  }

  @Override
  protected void registerForBroadCasts() {
    // A list built again after a call replaces the receiver of the one built before.
    if (broadcastReceiver != null)
      context.unregisterReceiver(broadcastReceiver);
    broadcastReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (REGISTERED.equals(action) ||
                NOT_REGISTERED.equals(action)) {
          // Registration state changes need no update on this screen.
        }
        else if ("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE".equals(action))
        {
          // Updates are made only while the fragment is attached to its activity.
          if(isAdded())
          {
            SettingsV settingsInstanceV = ((SettingsV)settingsInstance);
            String displayName = settingsInstanceV.getDisplayName();

            String settings_app_name = settingsInstanceV.getAppName();

            // An empty display name is shown as "Unknown"; the app name gets the same treatment.
            displayName = "".equals(displayName) ? "Unknown" : displayName;

            prefMyNum.setSummary(TextColorHelper.setSummaryColor(displayName));

            settings_app_name = "".equals(settings_app_name) ? "Unknown" : settings_app_name;
            prefMyName.setSummary(TextColorHelper.setSummaryColor(settings_app_name));


            // The password entry's default is refreshed from settings and its typed text is
            // cleared.
            passwordPref.setDefaultValue(settingsInstanceV.getLoginPwd());
            passwordPref.setText("");


            togglePrefdnd.setChecked( UserSettings.getAlertDND());
          }
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
    filter.addAction(REGISTERED);
    filter.addAction(NOT_REGISTERED);
    // Registered on the context, so it must be unregistered in onDestroyView or before the next
    // registration.
    context.registerReceiver(broadcastReceiver, filter);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregistering and then clearing the field keeps a later registerForBroadCasts from
    // unregistering the same receiver twice, which would throw IllegalArgumentException.
    if (broadcastReceiver != null)
      context.unregisterReceiver(broadcastReceiver);
    broadcastReceiver = null;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if(preference.getKey().equals("toggle_cell_dial_options"))
    {
      // newValue must be a decimal integer string, or parseInt throws NumberFormatException.
      UserSettings.setCellularDialling(Integer.parseInt(newValue.toString()));
    }
    else if(preference.getKey().equals("password_submit")) {
      passwordPref.setDefaultValue("");
      settingsInstance.setConfigVersion(0);
      // The password is read from the dialog's edit text rather than from newValue, and is stored
      // before the provisioning task reads settings.
      settingsInstance.setLoginPwd(passwordPref.getEditText().getText().toString());

      ActivateStep3Task activateStep3Task = new ActivateStep3Task(getActivity());
      activateStep3Task.execute();
      return true;
    }
    else    return false;
    return true;
  }

  @Override
  public void onClick(View v) {
    // View id 444 opens the same share chooser as the share menu item.
    if(v.getId() == 444)
    {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      // The subject is formatted with the app name, and the body with the app name and the share
      // URL.
      String shareSubject =String.format(context.getString(R.string.sharing_subject), context.getString(R.string.app_name));
      String shareBody = String.format(getString(R.string.sharing_body),getString(R.string.app_name), getString(R.string.url_share_btn));
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT,  shareSubject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.sharing_header)));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_share) {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      String shareSubject =String.format(context.getString(R.string.sharing_subject), context.getString(R.string.app_name));
      String shareBody = String.format(getString(R.string.sharing_body),getString(R.string.app_name), getString(R.string.url_share_btn));
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT,  shareSubject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.sharing_header)));
    }
    else if(item.getItemId() == MENU_ITEM_DOWNLOAD_SETTINGS){
      ActivateStep3Task activateStep3Task = new ActivateStep3Task(getActivity());
      activateStep3Task.execute();
    }

    return super.onOptionsItemSelectedClean(item);
  }

  @Override
  protected void showReactivatePopUp() {

    InfoMessageObserver infoMessageObserver = new InfoMessageObserver() {
      @Override
      public void OnDaClick(DialogInterface dialog, int which) {
        dialog.cancel();
        reactivate();
      }

      @Override
      public void OnDaDismiss(DialogInterface dialog) {
        dialog.cancel();
        reactivate();
      }
    };

    InfoMessage infoMessage= new InfoMessage(context, infoMessageObserver, R.string.app_name, R.string.settings_reactivation_message);
    infoMessage.Show();
  }

  /**
   * Reactivation goes through the service and then finishes the hosting activity.
   */
  private void reactivate() {
     CiceroServiceSupra.reactivate(context);
     getActivity().finish();
  }

  /**
   * Runs on the AsyncTask background thread; the parameter array matches the provisioner
   * constructor, in order: context, device id, files path, version string and phone name.
   */
  private SettingsProvisioner.TProvisioningResponse ActivateStep3() {
    Class<?>[] paramClasses = new Class[] { Context.class, String.class, String.class, String.class, String.class };
    Object[] paramInstances = new Object[] { context, DeviceID.getDeviceID(context), "data/data/com.fenmeria.supra/files/",  getString(R.string.application_version_number), DeviceID.getPhoneName(context) };
    SettingsProvisioner settingsProv = (SettingsProvisioner)Customization.getClassInstanceWithParams(context, R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner, paramClasses, paramInstances);
    SettingsProvisioner.TProvisioningResponse res = settingsProv.getProvisioningDoc(0);
    // The provisioning schedule gets true only for EProvisioningOK and false for every other
    // response.
    settingsInstance.updateProvisioningSchedule(res == SettingsProvisioner.TProvisioningResponse.EProvisioningOK);
    return res;
  }

  /**
   * Shows a message dialog for each message sent by showErrorMessage, but only while the activity
   * it holds is still alive.
   */
  class MyHandler extends Handler {
     private final WeakReference<Activity> activityWeakRef;

     public MyHandler(Activity activity) {
       activityWeakRef = new WeakReference<Activity>(activity);
     }

     @Override
     public void handleMessage(Message msg)
     {
       // Messages that arrive after the activity is gone or finishing are dropped.
       if (activityWeakRef.get() != null && !activityWeakRef.get().isFinishing())
       {
         // msg.obj is the String passed to showErrorMessage.
         final String message = (String) msg.obj;

          InfoMessageObserver infoMessageObserver = new InfoMessageObserver()
         {
            @Override
            public void OnDaClick(DialogInterface dialog, int which) {

            }
          @Override
          public void OnDaDismiss(DialogInterface dialog) {
            dialog.cancel();
            // The message is matched by its text, so only the string sent for
            // EProvisioningAuthFailed leads to reactivation when the dialog is dismissed.
            if (message.equals(context.getString(R.string.activate_invalid_credentials))) {
              // Rejected credentials require a new activation.
              reactivate();
            }
          }
        };
        InfoMessage infoMessage = new InfoMessage(getActivity(),infoMessageObserver, getResources().getString(R.string.app_name), message);
        infoMessage.Show();
      }
    }
  }
 /**
  * Posts with what 0 and the text as obj; myHandler exists only after onCreate2.
  */
 void showErrorMessage(String message)
  {
    Message msg = myHandler.obtainMessage(0, message);
    myHandler.sendMessage(msg);
  }

  /**
   * Refreshes the device configuration off the UI thread and reports the outcome on it; started by
   * the password change and the download menu item.
   */
  private class ActivateStep3Task  extends AsyncTask<String, Void, Void> {

    private final WeakReference<Activity> activityWeakRef;
    /**
     * Starts as EProvisioningNoResponse until doInBackground assigns the real response.
     */
    SettingsProvisioner.TProvisioningResponse result = SettingsProvisioner.TProvisioningResponse.EProvisioningNoResponse;

    public ActivateStep3Task(Activity tabScreenActivity) {
      this.activityWeakRef = new WeakReference<Activity>(tabScreenActivity);
    }

    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getString(R.string.refresh_device_config));
      dialog.setIndeterminate(true);
      // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
      dialog.setCancelable(false);
      dialog.show();
    }


    @Override
    protected Void doInBackground(final String... args) {
      result = ActivateStep3();
      return null;
    }

    @Override

    protected void onPostExecute(final Void unused) {

      // Nothing is done once the activity is gone or finishing.
      if (activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()) {
        if (dialog != null)
        {
          dialog.dismiss();
        }
        // On success the SETTINGS_CHANGE broadcast makes this fragment's receiver refresh the
        // shown values; no-response and auth-failure results get an error dialog, and any other
        // result shows nothing.
        if (result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningOK)) {
          Intent changeIntent = new Intent();
          changeIntent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
          context.sendBroadcast(changeIntent);
        }
        else if (result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningNoResponse))
        {
          showErrorMessage(getResources().getString(R.string.config_refresh_fail));
        }
        else if (result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningAuthFailed))
        {
          showErrorMessage(getResources().getString(R.string.activate_invalid_credentials));
        }
      }
    }
  }
}
