/*
 * Builds and runs the main settings list. When the view is created and GlobalData.inCall is not
 * set, it builds checkbox and icon preferences in createPreferenceHierarchy, binds them to a
 * ListView it makes itself and registers a broadcast receiver. During a call it shows a locked
 * layout instead, and onResume swaps between the two views when the call state has changed, using
 * the inCall field to remember which one is showing. Preference clicks write values through the
 * Settings singleton and UserSettings, broadcast a settings-change action or start other
 * activities. The receiver reads the stored values back into the checkboxes when that broadcast
 * arrives.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.CicPreferenceCategory;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.EditTextPrefScreen;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.IconPreferenceScreen;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

public class SettingsFragment extends PreferenceFragment implements 
  Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    
    private static final String TAG = "SettingsFragment";

    private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
    private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
    /// some preferences
    private ListView preferenceView;
    /**
     * Each createPreferenceHierarchy call makes new instances, so these always refer to the list
     * built most recently; onPreferenceClick and the receiver read them.
     */
    CheckBoxPreference togglePref3g;
    CheckBoxPreference togglePrefdnd;
    CheckBoxPreference togglePrefAutostart;
    EditTextPrefScreen videoBitRate;
    EditTextPrefScreen videoFPS;
    EditTextPrefScreen videoHeight;
    EditTextPrefScreen videoWidth;
    IconPreferenceScreen acmePreferences;
    /**
     * At most one receiver is registered at a time: registerForBroadCasts drops the earlier one,
     * and onDestroyView unregisters it and sets the field to null.
     */
    BroadcastReceiver broadcastReceiver;
    protected ViewGroup mContainer;
      
    /**
     * The host activity, set in onCreateView. The receiver is registered on it, so it must also be
     * unregistered through it.
     */
    Context context;

    /**
     * True while the locked layout is showing. onResume compares it with GlobalData.inCall to
     * decide whether to swap views.
     */
    boolean inCall = false; 
    
    /**
     * Fetched in onCreate2 before the call check, so it is set on both paths; onPrepareOptionsMenu
     * and the receiver dereference it.
     */
    Settings settingsInstance = null; 
    
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
    
    protected LayoutInflater mInflater; 
    
    private  LinearLayout rootView;
    
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never called.
      setHasOptionsMenu(true);
      
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      // The inflater and container are kept so onCreate2, and later onResume, can inflate the
      // locked layout.
      mInflater = inflater;
      mContainer = container;
      context = getActivity();
      return onCreate2();
    }
    

    /**
     * Returns either the locked layout, during a call, or a white LinearLayout holding the
     * preference list; the fragment manager attaches whichever is returned.
     */
    public View onCreate2() {
     
      View detailView = null; 
      settingsInstance = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
      if (GlobalData.inCall) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        detailView = mInflater.inflate(R.layout.locked_settings, mContainer, false);
        inCall = true;
      } else {
        inCall = false;
        
        rootView = new LinearLayout(context);
        
        rootView.setBackgroundColor(0xFFFFFFFF);
        
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT));
        
        rootView.setOrientation(LinearLayout.VERTICAL);
        
        // The screen loaded from XML is later replaced by setPreferenceScreen with the hierarchy
        // built in code.
        this.addPreferencesFromResource(R.xml.settings_preferences);
        
        // The receiver is registered before the checkboxes exist; its isAdded check and the order
        // of these steps keep it from reaching them too early on this thread.
        registerForBroadCasts();

        
        preferenceView = new ListView(getActivity());
        preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        preferenceView.setPadding(10, 5, 10, 5);
        // With this id, the fragment's own list lookup finds this ListView even though
        // onCreateView is overridden.
        preferenceView.setId(android.R.id.list);
        
        preferenceView.setBackgroundColor(Color.TRANSPARENT);
        preferenceView.setCacheColorHint(Color.TRANSPARENT);
        
        
        // This is ugly and should not be hardcoded, really.
        float fivepx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        
        // This white background overrides the transparent one set just above; only the cache
        // colour hint stays transparent.
        preferenceView.setBackgroundColor(0xFFFFFFFF);
        
        // Both stores are initialised before createPreferenceHierarchy, which reads the
        // checkboxes' starting states from them.
        UserSettings.Initialize(context);
        
        settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
        
        PreferenceScreen screen = this.createPreferenceHierarchy();
        
        // bind sends item clicks on this list to the preferences, and setAdapter supplies the
        // rows; both use the same screen.
        screen.bind(preferenceView);
        
        preferenceView.setAdapter(screen.getRootAdapter());
        
        rootView.addView(preferenceView);
        detailView = rootView;
        
        this.setPreferenceScreen(screen);

      }
      
      return detailView;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Menu.removeItem does nothing when no item has the given id, so these calls are harmless
        // on menus that lack them.
        menu.removeItem(777);
        menu.removeItem(778);
        
        // Each lookup is checked for null because the host's menu may not contain the item.
        MenuItem item = menu.findItem(R.id.action_add);
        if(item != null){
          item.setVisible(false);
        }
        item = menu.findItem(R.id.action_search);
        if(item != null){
          item.setVisible(false);
        }
        item = menu.findItem(R.id.action_share);
        if(item != null){
          item.setVisible(true);
        }
        item = menu.findItem(R.id.action_settings);
        if(item != null){
          // These checks only hide an item. When the flag is false, the item keeps the visibility
          // it already had.
          if(settingsInstance.showSettingABIcon()){
            item.setVisible(false);
          }
        }
        
        item = menu.findItem(R.id.action_kepad);
        if(item != null){
          if(settingsInstance.showKeypadABIcon()){
            item.setVisible(false);
          } 
        }
        
        item = menu.findItem(R.id.action_newmsg);
        if(item != null){
          // This one works the other way: the new-message item is hidden when getShowFAB returns
          // false.
          if(!settingsInstance.getShowFAB())
            item.setVisible(false);  
        }
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuinflater) 
    {
        // The fragment's own actions are inflated first, then the superclass adds its own.
        menuinflater.inflate(R.menu.test_actions, menu);
        super.onCreateOptionsMenu(menu, menuinflater);
        
    }
    
    /**
     * Runs the superclass menu creation without inflating test_actions.
     */
    public void onCreateOptionsMenuClean(final Menu menu, final MenuInflater menuinflater) 
    {
        super.onCreateOptionsMenu(menu, menuinflater);
        
    }
 
  /**
   * Keeps the view in step with GlobalData.inCall. Entering a call puts the locked layout in the
   * fragment's view in place of the list; leaving one builds the preference hierarchy again, as in
   * onCreate2, and puts it there.
   */
  @Override
  public void onResume()
    {
      super.onResume();
    
      if (GlobalData.inCall)
      {
        // Acts only when the call state differs from what is showing, so an ordinary resume leaves
        // the view as it is.
        if(!inCall)
        {
          inCall = true;
          ((ViewGroup) getView()).removeAllViews();
          mInflater.inflate(R.layout.locked_settings, (ViewGroup) getView(), true);
        }
      }
      else
      {
        if (inCall)
        {
          inCall = false;
          
          LinearLayout rootView = new LinearLayout(context);
          
          rootView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT));
          
          rootView.setOrientation(LinearLayout.VERTICAL);
          
          // The padding here is 5 dp, unlike the onCreate2 path. applyDimension multiplies by the
          // display density, so at density 2.0 this gives 10 px, and the int cast truncates.
          float fivepx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
          
          rootView.setPadding(0, 0, (int) fivepx, (int) fivepx);
                 
          rootView.setBackgroundColor(0xFFFFFFFF);
          
          this.addPreferencesFromResource(R.xml.settings_preferences);
          
          
          // registerForBroadCasts unregisters the receiver from the earlier list before
          // registering a new one.
          registerForBroadCasts();
          
          preferenceView = new ListView(getActivity());
          preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          preferenceView.setPadding(10, 5, 10, 5);
          preferenceView.setId(android.R.id.list);
          
          preferenceView.setBackgroundColor(Color.TRANSPARENT);
          preferenceView.setCacheColorHint(Color.TRANSPARENT);
          
          preferenceView.setBackgroundColor(0xFFFFFFFF);
          
          UserSettings.Initialize(context);
          
          settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
          
          PreferenceScreen screen = this.createPreferenceHierarchy();
          
          screen.bind(preferenceView);
          
          preferenceView.setAdapter(screen.getRootAdapter());
          
          rootView.addView(preferenceView);
          ((ViewGroup) getView()).removeAllViews();
          ((ViewGroup) getView()).addView(rootView);
          this.setPreferenceScreen(screen);

        }
      }
    }
  
  /**
   * The receiver registered with the list in onCreate2 or onResume goes with the view.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
    // registered. Setting the field to null stops a later registerForBroadCasts from trying again.
    if (broadcastReceiver != null)
      context.unregisterReceiver(broadcastReceiver);
    broadcastReceiver = null;
  }

  /**
   * Runs only the superclass onResume and skips the in-call view swap.
   */
  public void onResumeFwd() 
  {
    super.onResume();
  }
  
  /**
   * Builds a new root each time, in this order: three checkboxes, then an advanced category
   * holding the advanced, about and deactivate entries, plus log out when the navigation drawer is
   * off. The keys set here are what onPreferenceClick branches on, so a renamed key must change in
   * both places. Every clickable entry gets this fragment as its click listener and has a key.
   */
  protected PreferenceScreen createPreferenceHierarchy()
    {
      final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);  

      togglePref3g = new CheckBoxPreference(context);
      togglePref3g.setLayoutResource(R.layout.checkbox_preference);
      togglePref3g.setKey("toggle_check_3g");
      togglePref3g.setTitle(context.getString(R.string.settings_use_3g));
      // The starting states come from the stores initialised just before this method is called.
      togglePref3g.setChecked(settingsInstance.getUseMobileData());

      // A click listener is enough here: Preference.performClick runs the checkbox's own onClick,
      // which toggles it, before calling the listener, so isChecked already gives the new value.
      togglePref3g.setOnPreferenceClickListener(this);
      
      root.addPreference(togglePref3g);
      
      togglePrefdnd = new CheckBoxPreference(context);
      togglePrefdnd.setLayoutResource(R.layout.checkbox_preference);
      togglePrefdnd.setKey("toggle_check_dnd");
      togglePrefdnd.setTitle(context.getString(R.string.settings_dnd));
      togglePrefdnd.setChecked(UserSettings.getAlertDND());

      togglePrefdnd.setOnPreferenceClickListener(this);
      
      root.addPreference(togglePrefdnd);
     
      
      togglePrefAutostart = new CheckBoxPreference(context);
      togglePrefAutostart.setLayoutResource(R.layout.checkbox_preference);
      togglePrefAutostart.setKey("pref_boot_startup");
      togglePrefAutostart.setTitle(context.getString(R.string.settings_autostart));
      togglePrefAutostart.setChecked(UserSettings.getBootStartup());
      
      togglePrefAutostart.setOnPreferenceClickListener(this);
      
      root.addPreference(togglePrefAutostart);

      // The two arrays go together by position, describing a single Context argument.
      Class[] paramClasses = {Context.class}; 
      Object[] paramInstances = {context};

      CicPreferenceCategory advancedCat 
        = (CicPreferenceCategory) Customization.getClassInstanceWithParams(context, R.string.customization_com_fenmeria_utils_CicPreferenceCategory, paramClasses, paramInstances);
      advancedCat.setTitle(R.string.settings_advanced_title);
      // The category joins root before any child is added, so it already has a preference manager
      // to pass on to its children.
      root.addPreference(advancedCat);

      acmePreferences = new IconPreferenceScreen(context, R.drawable.settings_advanced);  
      acmePreferences.setKey("advanced_pref_select");
      acmePreferences.setTitle(R.string.settings_advanced_title);
      acmePreferences.setEnabled(true);
      
      acmePreferences.setOnPreferenceClickListener(this);
      
      advancedCat.addPreference(acmePreferences);
      
      IconPreferenceScreen pref = new IconPreferenceScreen(context, R.drawable.settings_about);     
      pref.setKey("app_about_screen");
      pref.setTitle(context.getString(R.string.settings_about) + " " + context.getString(R.string.app_name));

      pref.setOnPreferenceClickListener(this);    
      
      advancedCat.addPreference(pref);
      
      
      IconPreferenceScreen prefDeactivate = new IconPreferenceScreen(context, 0);     
      prefDeactivate.setLayoutResource(R.layout.checkbox_preference);
      prefDeactivate.setKey("app_deactivate");
      prefDeactivate.setTitle(R.string.settings_deactivate);

      prefDeactivate.setOnPreferenceClickListener(this);
      
      advancedCat.addPreference(prefDeactivate);
      
      // With the navigation drawer enabled there is no log-out entry, and the app_log_out branch
      // in onPreferenceClick cannot be reached.
      if(!settingsInstance.getNavigationDrawerEnabled()){
        IconPreferenceScreen prefLogOut = new IconPreferenceScreen(context, 0);     
        prefLogOut.setLayoutResource(R.layout.checkbox_preference);
        prefLogOut.setKey("app_log_out");
        prefLogOut.setTitle(R.string.settings_log_out);
  
        prefLogOut.setOnPreferenceClickListener(this);
        
        advancedCat.addPreference(prefLogOut);
      }
      
      return root;
    }

  


  @Override
  public boolean onPreferenceClick(Preference preference)
    {
      // The preference's key chooses the action. About returns false, the other handled keys
      // return true, and any other key returns false.
      boolean rv = false;

      if (preference.getKey().equals("app_about_screen"))
      {
        Intent intentAboutActivity = new Intent(context,
          AboutActivity.class);
        startActivity(intentAboutActivity);
        
       
      }
      else if (preference.getKey().equals("toggle_check_3g"))
      {
        // The new value is stored first and then broadcast. This fragment's own receiver also gets
        // the broadcast and resets the checkboxes from storage, which now agrees with them.
        settingsInstance.setUseMobileData(togglePref3g.isChecked()); 
        rv = true;
        
        Intent x = new Intent();
        x.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
        context.sendBroadcast(x);
      } 
      else if (preference.getKey().equals("toggle_check_dnd"))
      {
        UserSettings.setAlertDND(togglePrefdnd.isChecked());
        rv = true;
      } 
      else if (preference.getKey().equals("app_deactivate"))
      {
        showReactivatePopUp();
        rv = true;
      } 
      else if (preference.getKey().equals("app_log_out"))
      {
        Intent stopTimerIntent = new Intent("com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP");
        // The timer is told to stop before the service is stopped.
        context.sendBroadcast(stopTimerIntent);
        
        Intent i = new Intent(
          "com.fenmeria.supra.CiceroServiceSupra.SERVICE");
        ComponentName cn = new ComponentName(context, Customization.getClassDefinition(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
        // Setting a component makes the Intent explicit, so the component, not the action string,
        // decides which service stops.
        i.setComponent(cn);
        
        i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
        getActivity().stopService(i);
        
        // Ends the host activity after the service is asked to stop.
        getActivity().finish();
        rv = true;
      } else  if (preference.getKey().equals("advanced_pref_select"))
      {
        Intent settingsActivity = new Intent(context,
                AdvancedSettingsActivityNew.class);
        startActivity(settingsActivity);
        rv = true;
      } 
      return rv;
    }
  
 

// Listen for registration and settings changes 
  protected void registerForBroadCasts()
  {
    // A list built again after a call replaces the receiver of the one built before.
    if (broadcastReceiver != null)
      context.unregisterReceiver(broadcastReceiver);
    broadcastReceiver = new BroadcastReceiver() {
      
      @SuppressWarnings("deprecation")
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        
        if (REGISTERED.equals(action))
        {
        }
        else if (NOT_REGISTERED.equals(action))
        {
        }
        else if("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE".equals(action))
        {
          // A broadcast can arrive while the fragment is detached from its activity; the update is
          // skipped then.
          if (isAdded())
          {
            String username = settingsInstance.getCustomPhoneNumber();
            if(username == "")
              username = context.getString(R.string.unknown_number_text);
            
            // Both checkboxes are set again from the stored values, which picks up changes made
            // elsewhere.
            togglePref3g.setChecked(settingsInstance.getUseMobileData());
            togglePrefdnd.setChecked(UserSettings.getAlertDND());
          } 
        }
      }
    };
    
    IntentFilter filter = new IntentFilter();
    
    filter.addAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
    filter.addAction(REGISTERED);
    filter.addAction(NOT_REGISTERED);
    
    // The receiver is registered on the activity context and stays registered until onDestroyView,
    // or until the next registerForBroadCasts replaces it.
    context.registerReceiver(broadcastReceiver, filter);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
    { 
      boolean rv = false;
      if (preference.getKey().equals("toggle_cell_dial_options"))
      {
        // Integer.parseInt throws NumberFormatException unless newValue's text is a whole number;
        // for example "2" stores 2.
        UserSettings.setCellularDialling(Integer.parseInt(newValue.toString()));
        rv = true;
      } 
      else if (preference.getKey().equals("custom_pref_aec_application"))
      {
        Intent i = new Intent();
        i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
        context.sendBroadcast(i);
        rv = true;
      }
      
      
      return rv;
    }

  public void onClick(View v) 
  {
    if(v.getId() == 444){
     
      // Implement social networking 
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      // String.format puts the app name into the subject and body templates; Java ignores extra
      // arguments that a template does not use.
      String shareSubject = String.format(context.getString(R.string.sharing_subject)
        ,context.getString(R.string.app_name));
      String shareBody    = String.format(context.getString(R.string.sharing_body)
        ,context.getString(R.string.app_name));
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.sharing_header)) );
      
        
    }
    
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_share){
      // Implement social networking 
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      String shareSubject = String.format(context.getString(R.string.sharing_subject)
        ,context.getString(R.string.app_name));
      String shareBody    = String.format(context.getString(R.string.sharing_body)
        ,context.getString(R.string.app_name));
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.sharing_header)) );
    }
    // The superclass result is returned in every case, including after the share chooser has been
    // started.
    return super.onOptionsItemSelected(item);
  }
  
  public boolean onOptionsItemSelectedClean(MenuItem item) {
    // Runs the superclass handling without the share branch.
    return super.onOptionsItemSelected(item); 
  }
  
  /**
   * Shows a message with the app name as its title. Closing it in any way that reaches OnDaDismiss
   * leads to reactivate, and the click handler only closes the dialog.
   */
  protected void showReactivatePopUp()
  {

    InfoMessageObserver observer = new InfoMessageObserver()
    {

      @Override
      public void OnDaClick(DialogInterface dialog, int which)
      {
        // cancel() dismisses the dialog, and OnDaDismiss reactivates
        dialog.cancel();
        
      }

      @Override
      public void OnDaDismiss(DialogInterface dialog)
      {
        dialog.cancel();
        
        reactivate();
        
      }

    };

    InfoMessage infoMessage = new InfoMessage(context, observer,
                             R.string.app_name, 
                             R.string.settings_reactivation_message);

    infoMessage.Show();
  }

  private void reactivate()
  {
     // After reactivation is requested, the host activity is finished, so the settings screen does
     // not stay open.
     CiceroServiceSupra.reactivate(context); 
     getActivity().finish();
  }

}
