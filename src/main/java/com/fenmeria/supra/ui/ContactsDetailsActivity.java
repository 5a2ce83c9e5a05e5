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
import com.fenmeria.utils.Customization;

/**
 * We attach a Fragment object that we have created to the current activity
 * by using the fragment manager found in the current activity.
 */

public class ContactsDetailsActivity extends ActionBarActivity {
	// Log tag, also used as the fragment tag
	private static final String TAG = "TestActivityDetails";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_details);

		// Only phones are locked to portrait; tablets keep following the device orientation.
		if (! KeypadActivity.isTablet(this)) {
			// lock phones to portrait
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.tab_contacts);

        // Here, we add our fragment (that's all the logic below does),
		// but only do it the first time the activity is created
        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored by the FragmentManager after recreation is found by this tag. Adding
        // again would stack a second copy.
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment == null) {
            // Note the use of the support library. To use native fragments, we would
            // use getFragmentManager(), which is only available in API 11 and above
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		setContentView(R.layout.activity_test_details);
            fragment = ContactsDetailsFragment.newInstance();
            // "android.R.id.content" instead of a custom constant
            ft.add(android.R.id.content, fragment, TAG);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // convert to switch statement if adding additional menu items
        if (item.getItemId() == android.R.id.home) {
			// The "up" button was tapped on the ContactsDetailsActivity
			// load the parent tab as the back target
			Intent intent = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
			NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
