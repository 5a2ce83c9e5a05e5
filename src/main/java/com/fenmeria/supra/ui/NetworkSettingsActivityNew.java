/*
 * Hosts NetworkSettingsFragment under an action bar with up navigation. The title comes from the
 * settings_advanced_audio string, and the screen is locked to portrait on devices that
 * KeypadActivity does not report as tablets.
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

public class NetworkSettingsActivityNew extends ActionBarActivity
{
	private static final String TAG = "TestActivityDetails";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_details);
		if( KeypadActivity.isTablet(this) == false )
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle( getString(R.string.settings_advanced_audio) );


		// When the activity is recreated, the fragment manager restores a fragment added earlier
		// under this tag, so this check keeps a second copy from being added.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			setContentView(R.layout.activity_test_details);
			ft.add(android.R.id.content, NetworkSettingsFragment.newInstance(), TAG);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		// Up goes explicitly to AdvancedSettingsActivityNew through NavUtils; other items are
		// passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			Intent upIntent = new Intent(this, AdvancedSettingsActivityNew.class);
			NavUtils.navigateUpTo(this, upIntent);
			retval = true;
		}
		else
		{
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
}
