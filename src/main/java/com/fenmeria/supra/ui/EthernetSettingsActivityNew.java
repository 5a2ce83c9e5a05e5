/*
 * Hosts EthernetSettingsFragment as the whole content of an action-bar activity, locked to
 * portrait on devices that KeypadActivity does not report as tablets. The fragment is added only
 * when none is found under TAG, so a recreated activity reuses the fragment the fragment manager
 * restored instead of stacking a second one. The Up button and Back both send the settings-change
 * broadcast before navigating up to NetworkSettingsActivityNew.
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

public class EthernetSettingsActivityNew extends ActionBarActivity {
	private final static String TAG = "EthernetSettingsActivityNew";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);

        if(!KeypadActivity.isTablet(this))
        	//force portrait view
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.settings_advanced_ethernet_header));

		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    		setContentView(R.layout.activity_test_details);
    		EthernetSettingsFragment fDetails = EthernetSettingsFragment.newInstance();
    		// android.R.id.content places the fragment over the activity's whole content area, on
    		// top of the layout set above.
    		ft.add(android.R.id.content, fDetails, TAG);

    		ft.commit();
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
	        Intent data2 = new Intent();
	    	// This is the same action Back sends, so leaving by either route broadcasts the change
	    	// before this screen closes.
	    	data2.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
	    	sendBroadcast(data2);

			NavUtils.navigateUpTo(this, new Intent(this, NetworkSettingsActivityNew.class));
			res = true;
			break;
		default:
			res= super.onOptionsItemSelected(item);
		}
		return res;
	}

    /**
     * onBackPressed is only called by the framework itself from ECLAIR on, so on older platforms
     * the first Back press, not its key repeats, is routed there by hand; the key still goes on to
     * the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle KEYCODE_BACK to exit the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR && event.getRepeatCount() == 0) {
        	onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onBackPressed() {
        Intent data2 = new Intent();
    	data2.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
    	sendBroadcast(data2);

		// navigateUpTo finishes this activity and brings up NetworkSettingsActivityNew, which is
		// why the default back handling is not called here.
		NavUtils.navigateUpTo(this, new Intent(this, NetworkSettingsActivityNew.class));

    	return;
    }

}
