/*
 * Shows the welcome layout and applies typefaces to whichever of its title, subtitle and button
 * views exist. When that button is tapped, it opens the activity class that Customization resolves
 * from a string resource, then closes itself.
 */
package com.fenmeria.supra.ui.authentication;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.RobotoFont;

public class WelcomeScreensActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome_screen);

		// Only devices that KeypadActivity.isTablet rejects are held in portrait; tablets keep
		// free rotation.
		if(!KeypadActivity.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		TextView titleTV = (TextView)findViewById(R.id.welcome_title);
		// Each view lookup is null-checked, so a layout without that id still loads, just without
		// the typeface or the button action.
		if (titleTV != null) {
			titleTV.setTypeface(RobotoFont.getRegular(this));
		}
		TextView subTitleTV = (TextView)findViewById(R.id.welcome_subtitle);
		if (subTitleTV != null) {
			subTitleTV.setTypeface(RobotoFont.getThin(this));
		}
		Button buttonGetStarted = (Button)findViewById(R.id.button1);
		if (buttonGetStarted != null) {
			buttonGetStarted.setTypeface(RobotoFont.getLight(this));			
			buttonGetStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target class is looked up by Customization from a string resource rather
					// than named directly here.
					Intent intentLoginActivity = new Intent(WelcomeScreensActivity.this, Customization.getClassDefinition(WelcomeScreensActivity.this, R.string.customization_com_fenmeria_supra_ui_LoginActivity));
					startActivity(intentLoginActivity);
					// Finishing removes the welcome screen from the back stack, so Back from the
					// next screen does not return here.
					finish();
				}
				
			});
		}
	}

}
