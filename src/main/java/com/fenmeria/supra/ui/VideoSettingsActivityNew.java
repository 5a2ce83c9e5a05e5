/*
 * Hosts VideoSettingsFragment under a fixed tag, with an Up button in the action bar. Phones are
 * locked to portrait, while tablets may rotate. The fragment is added only when none with the tag
 * exists yet, and Up goes to AdvancedSettingsActivityNew.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenmeria.suprabase.R;

public class VideoSettingsActivityNew extends ActionBarActivity {
	private static final String TAG = "VideoSettingsActivityNew";
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_details);


		// KeypadActivity.isTablet decides the lock; on tablets the requested orientation is left
		// unchanged.
		if (!KeypadActivity.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.settings_advanced_video));
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment detailFragment = fragmentManager.findFragmentByTag(TAG);
		// After recreation the fragment manager restores the tagged fragment, so adding only when
		// the lookup is null avoids a second copy on top of it.
		if (detailFragment == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			setContentView(R.layout.activity_test_details);
			// Placed in android.R.id.content, so the fragment fills the content area.
			ft.add(android.R.id.content, VideoSettingsFragment.newInstance(), TAG);
			ft.commit();
		}
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item ) 
	{
    	boolean retVal = false;
        switch ( item.getItemId() ) 
        {
        	case android.R.id.home:
                    // This ID represents the Home or Up button. Use NavUtils to
                    // navigate up one level in the application structure.
                    NavUtils.navigateUpTo(this, new Intent(this, AdvancedSettingsActivityNew.class));
	
                    retVal = true;
                    break;
                default:
                    retVal = super.onOptionsItemSelected( item );
                    break;
        }
         
        return retVal;
    }
}
