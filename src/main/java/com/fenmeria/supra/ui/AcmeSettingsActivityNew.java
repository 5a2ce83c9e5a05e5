/*
 * Shows AcmeSettingsFragment under the tag TAG in a screen with an Up button, and sends Up back to
 * AdvancedSettingsActivityNew. The layout is set and phones are locked to portrait before the
 * fragment is added. The fragment is added only when the fragment manager holds none with that
 * tag, so a recreated activity keeps the restored fragment instead of stacking a second one on it.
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

public class AcmeSettingsActivityNew extends ActionBarActivity {
    private static final String TAG = "AcmeSettingsActivityNew";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);
        if(!KeypadActivity.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            setContentView(R.layout.activity_test_details);
            ft.add(android.R.id.content, new AcmeSettingsFragment(), TAG);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes back to the advanced settings, which open this screen.
            Intent upIntent = new Intent(this, AdvancedSettingsActivityNew.class);
            // navigateUpTo brings up the advanced settings activity and finishes this one.
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        } else {
            // Any other item falls to the default handling, whose result reports whether it was
            // consumed.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
