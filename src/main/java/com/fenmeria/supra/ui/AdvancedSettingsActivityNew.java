/*
 * Shows the advanced settings fragment from AdvancedSettingsFragment.newInstance in a screen that
 * has the advanced settings title and an Up button. Phones are locked to portrait, as on the other
 * settings screens. The fragment is added under TAG only when the fragment manager holds none, so
 * a restored activity gets no second copy. Up resolves the tab screen class through Customization
 * from a string resource and returns to it.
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

public class AdvancedSettingsActivityNew extends ActionBarActivity {
    private static final String TAG = "AdvancedSettingsActivityNew";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);
        if(!KeypadActivity.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.settings_advanced_title));
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            setContentView(R.layout.activity_test_details);
            ft.add(android.R.id.content, AdvancedSettingsFragment.newInstance(), TAG);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes to the settings' host, the tab screen, resolved as in SettingsActivityNew.
            Intent upIntent = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            // navigateUpTo brings up that tab screen activity and finishes this one.
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        } else {
            // Any other item falls to the default handling.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
