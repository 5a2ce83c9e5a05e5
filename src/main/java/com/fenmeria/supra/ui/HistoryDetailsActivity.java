/*
 * Hosts HistoryDetailsFragment as the whole content of an action-bar activity titled with the
 * call-log string, locked to portrait unless KeypadActivity reports a tablet. The fragment is
 * added only when none exists under TAG, so a recreated activity reuses the restored fragment
 * instead of adding another.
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

public class HistoryDetailsActivity extends ActionBarActivity {
	private final static String TAG = "TestActivityDetails";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);

        if(!KeypadActivity.isTablet(this))
        	//force portrait view
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.tab_call_log);

		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    		setContentView(R.layout.activity_test_details);
    		HistoryDetailsFragment fDetails = HistoryDetailsFragment.newInstance();
    		ft.add(android.R.id.content, fDetails, TAG);
    		
    		ft.commit();
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up target class is looked up at run time from a customization string resource
			// instead of being named directly; navigateUpTo then finishes this activity and brings
			// that one up. Any other item falls through to the default handling.
			NavUtils.navigateUpTo(this, new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity)));
			res = true;
			break;
		default:
			res= super.onOptionsItemSelected(item);
		}
		return res;
	}

}
