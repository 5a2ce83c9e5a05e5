/*
 * Hosts the message-details fragment under a fixed tag, with an Up arrow leading to the tab
 * screen. The tag lets onCreate skip adding a second fragment when one already exists, and lets
 * onBackPressed forward the back press to it.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

public class MessagesDetailsActivity extends ActionBarActivity {
	
	private static final String TAG = "TestActivityDetails4";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_details);
        if (!KeypadActivity.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(R.string.tab_msg);

		// After recreation the fragment manager restores the tagged fragment, so adding it only
		// when absent avoids a duplicate.
		if (null == getSupportFragmentManager().findFragmentByTag(TAG)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			setContentView(R.layout.activity_test_details);
			Fragment fragment = MessagesDetailsFragment.newInstance();

			// Adding to android.R.id.content places the fragment in the window's root content
			// view.
			ft.add(android.R.id.content, fragment, TAG);
			ft.commit();
		}

	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// If back key is pressed, do nothing
		if(Build.VERSION.SDK_INT < 5)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				onBackPressed();
			}
		}

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		 // super is not called, so back does only what the fragment's handler does.
		 MessagesDetailsFragment f = (MessagesDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG);
		 
		 if (null != f) {
			 f.onBackPressed();
		 }
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			// The Up target class is resolved through Customization, and navigateUpTo returns to
			// that activity.
			Intent upIntent = new Intent(this, Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
			NavUtils.navigateUpTo(this, upIntent);

		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	

}
