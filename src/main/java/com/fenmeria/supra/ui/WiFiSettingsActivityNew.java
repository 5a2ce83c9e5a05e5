/*
 * Shows the WiFi settings fragment inside an action bar activity, locking phones to portrait while
 * tablets may rotate. The fragment is added once under a tag, and every way out of the screen, the
 * Up arrow or the back key, broadcasts a SETTINGS_CHANGE action and then navigates up to
 * NetworkSettingsActivityNew, so listeners can reload settings saved here.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.fenmeria.suprabase.R;

public class WiFiSettingsActivityNew extends ActionBarActivity {

	private static final String TAG = "WiFiSettingsActivityNew";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_test_details);
        if ( !KeypadActivity.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //always show back arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	setTitle(getString(R.string.settings_advanced_wifi_header));
				
        // After recreation, such as a rotation on a tablet, the fragment manager already holds the
        // tagged fragment, so this check keeps a second copy from being added.
        if ( getSupportFragmentManager().findFragmentByTag( TAG ) == null )
        {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		
    	        //set content to a new list view
    			setContentView(R.layout.activity_test_details);
    			
		        // Added to the activity's content root rather than to a view in the inflated
		        // layout.
		        ft.add(android.R.id.content, WiFiSettingsFragment.newInstance(), TAG);
		        ft.commit();
        }
        
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {       
		boolean handled = false;
		switch (item.getItemId()) 
        {
            case android.R.id.home:
                
                // This ID represents the Home or Up button. In the case of this
                 // activity, the Up button is shown. Use NavUtils to allow users
                 // to navigate up one level in the application structure.
            	 Intent intent = new Intent();
            	 // Broadcast before navigating so the settings change is announced while leaving
            	 // the screen.
            	 intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
                 this.sendBroadcast(intent);

            	NavUtils.navigateUpTo(this, new Intent(this, NetworkSettingsActivityNew.class));
            	
                 handled = true;
                 break;
            
            default:
            	handled = super.onOptionsItemSelected(item);
		}
		
        return handled;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Below API level 5 the platform does not call onBackPressed for the back key, so it is
	    // called here; newer versions reach onBackPressed on their own.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) { // Android 2.0
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	            onBackPressed();
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() 
	{
		
		// Replaces the default back handling without calling super, so back always sends the
		// broadcast and goes up to NetworkSettingsActivityNew.
		Intent intent = new Intent();
   	 	intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
		this.sendBroadcast(intent);
        
		NavUtils.navigateUpTo(this, new Intent(this, NetworkSettingsActivityNew.class));
		return;
	}
}
