/*
 * Shows an about screen for the app. It picks a dialog or full-screen theme from the device type
 * and the Settings modal-dialog flag, then fills in the app name and version text and applies
 * light and regular typefaces from RobotoFont. It also wires buttons that open WebActivity with a
 * title and URL taken from string resources. Everything is set up in onCreate, where the theme
 * must be chosen before super.onCreate, and Up in the action bar leads to
 * AdvancedSettingsActivityNew.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.RobotoFont;

public class AboutActivity extends ActionBarActivity {

    /**
     * Buttons looked up in onCreate; btn_about may stay null when the inflated layout has no view
     * with that id.
     */
    Button btn_acknowledgements;
    Button btn_tandc;
    Button btn_about;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings is fetched through Customization before super.onCreate because its modal-dialog
        // flag decides the theme, and setTheme only takes effect when called before the activity
        // creates its views.
        Settings settingsInstance = (Settings) Customization.getSingletonClassInstance(AboutActivity.this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        boolean tablet = KeypadActivity.isTablet(this);
        if (tablet && settingsInstance.useModalIncallDlg()) {
            super.setTheme(R.style.Theme_AppCompat_Dialog);
            // In dialog mode on a tablet the screen is held in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        // This repeats the theme condition. The dialog theme has no action bar (null here), so Up
        // navigation is offered only in full-screen mode.
        if (tablet && settingsInstance.useModalIncallDlg()) {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        } else {
            // The title is the about label, a space, then the app name.
            getSupportActionBar().setTitle(getString(R.string.settings_about) + " " + getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btn_acknowledgements = (Button) findViewById(R.id.btn_acknowledgements);
        btn_acknowledgements.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentWebActivity = new Intent(AboutActivity.this, WebActivity.class);
                intentWebActivity.putExtra("title", getString(R.string.settings_acknowledgements));
                intentWebActivity.putExtra("url", getString(R.string.url_acknowledgements));
                // With CLEAR_TOP, if a WebActivity is already in this task, the activities above
                // it are closed, so repeated taps do not pile up pages.
                intentWebActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentWebActivity);
            }
        });

        btn_tandc = (Button) findViewById(R.id.btn_tandc);
        btn_tandc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same launch as the acknowledgements button, with the terms title and URL.
                Intent intentWebActivity = new Intent(AboutActivity.this, WebActivity.class);
                intentWebActivity.putExtra("title", getString(R.string.settings_tandc));
                intentWebActivity.putExtra("url", getString(R.string.url_full_terms));
                intentWebActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentWebActivity);
            }
        });

        btn_about = (Button) findViewById(R.id.btn_aboutapp);
        // findViewById returns null when the layout lacks this button, and a button marked GONE
        // gets no listener, so both cases are skipped.
        if(btn_about!=null && btn_about.getVisibility() != View.GONE) {
            btn_about.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intentWebActivity = new Intent(AboutActivity.this, WebActivity.class);
                    intentWebActivity.putExtra("title", getString(R.string.settings_information));
                    intentWebActivity.putExtra("url", getString(R.string.url_information));
                    intentWebActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentWebActivity);
                }
            });
        }

        TextView appName = (TextView) findViewById(R.id.tvAppName);

        TextView appVersion = (TextView) findViewById(R.id.tvAppVersion);
        // When the layout hides the separate version view, tvAppName shows the name and version
        // number joined by a space; otherwise tvAppName shows only the name and tvAppVersion shows
        // the version label plus the number.
        if (appVersion.getVisibility() == View.GONE) {
            appName.setText(getString(R.string.app_name) + " " + getString(R.string.application_version_number));
        } else {
            appName.setText(getString(R.string.app_name));
            appVersion.setText(getString(R.string.about_version) + " " + getString(R.string.application_version_number));
        }

        // set fonts
        appName.setTypeface(RobotoFont.getLight(this));
        appVersion.setTypeface(RobotoFont.getLight(this));
        ((TextView) findViewById(R.id.tvTitle1)).setTypeface(RobotoFont.getRegular(this));
        ((TextView) findViewById(R.id.tvTitle2)).setTypeface(RobotoFont.getRegular(this));
        ((TextView) findViewById(R.id.tvAboutTxt1)).setTypeface(RobotoFont.getLight(this));
        ((TextView) findViewById(R.id.tvAboutTxt2)).setTypeface(RobotoFont.getLight(this));
        ((TextView) findViewById(R.id.tvAboutTxt3)).setTypeface(RobotoFont.getLight(this));
        ((TextView) findViewById(R.id.tvCop)).setTypeface(RobotoFont.getLight(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Up always goes to AdvancedSettingsActivityNew, whichever screen opened this one;
        // NavUtils starts that activity and finishes this one.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(AboutActivity.this, AdvancedSettingsActivityNew.class);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        } else {
            // Every other item gets the default handling.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
