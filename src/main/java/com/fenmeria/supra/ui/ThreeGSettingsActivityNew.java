/*
 * Hosts ThreeGSettingsFragment in a portrait-locked activity on phones, with free rotation on
 * tablets. Leaving by the Up button or by Back both broadcast SETTINGS_CHANGE and then navigate up
 * to NetworkSettingsActivityNew, so listeners reload settings changed on this screen.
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

public class ThreeGSettingsActivityNew extends ActionBarActivity  {
  /**
   * The tag is used to find the fragment already added before a recreation.
   */
  private final static String TAG = "VideoSettingsActivityNew";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_details);

    // Fixed Portrait orientation for mobile devices
    if (!KeypadActivity.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(getString(R.string.settings_advanced_mobile_header));

    // The fragment is added only when none is found under the tag, so a recreated activity does
    // not get a second copy.
    if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      setContentView(R.layout.activity_test_details);
      ft.add(android.R.id.content, ThreeGSettingsFragment.newInstance(), TAG);
      ft.commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Respond to the action bar's Up/Home button
    boolean bReturn;

    if (item.getItemId() == android.R.id.home) {
      Intent intent = new Intent();
      intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
      sendBroadcast(intent);

      // Up always leads to NetworkSettingsActivityNew, whatever screen opened this one.
      Intent upIntent = new Intent(this, NetworkSettingsActivityNew.class);
      NavUtils.navigateUpTo(this, upIntent);

      bReturn = true;
    } else {
      bReturn = super.onOptionsItemSelected(item);
    }

    return bReturn;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
      // Take care of calling this method on earlier versions of the platform where it doesn't exist.
      onBackPressed();
    }

    // The key event still goes to the superclass after the old-platform back handling.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // Called automatically on newer platforms, or by onKeyDown on older ones.

    Intent intent = new Intent();
    intent.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
    sendBroadcast(intent);

    // The default back handling is not called, so leaving always goes through navigateUpTo after
    // the broadcast.
    Intent upIntent = new Intent(this, NetworkSettingsActivityNew.class);
    NavUtils.navigateUpTo(this, upIntent);
  }
}
