/*
 * Hosts the settings screen. The SettingsFragment instance that Customization returns is added to
 * the content view under TAG, and Up goes to the activity class that Customization resolves for
 * the tab screen. Phones are held in portrait.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

public class SettingsActivityNew extends ActionBarActivity {
  
  private static final String TAG = "TestActivityDetails";
  
  
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      setContentView(R.layout.activity_test_details);
      if (!KeypadActivity.isTablet(this))
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      setTitle(getString(R.string.settings_title));
      
      // Fragments come back on their own when the activity is recreated, for example on a tablet
      // rotation. The lookup by TAG stops a second copy from being added on top.
      if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
      {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        setContentView(R.layout.activity_test_details);
        // Customization builds the object from a string resource. Whatever it returns must be a
        // SettingsFragment, or the cast throws ClassCastException.
        ft.add(android.R.id.content, (SettingsFragment)Customization.getClassInstance(this, R.string.customization_com_fenmeria_supra_ui_SettingsFragment ), TAG);
        ft.commit();
      }
  }
  
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean rv = true;

    switch(item.getItemId())
    {
        case android.R.id.home: 
            // The Up target class is looked up at run time through Customization instead of being
            // fixed in code.
            Intent upIntent = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            NavUtils.navigateUpTo(this, upIntent);
            break;
              
        default:
            // Items other than Up go to the superclass, and its result is returned.
            rv = super.onOptionsItemSelected(item);
            break;
    }
    
    return rv;
  }
  
}
