/*
 * Hosts the keypad fragment and, on screens below the large size class, forces portrait and the
 * app theme. The home button navigates up to a tab activity resolved through Customization.
 * isTablet is the shared large-screen test that the history screen also uses.
 */
package com.fenmeria.supra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.Window;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

public class KeypadActivity extends FragmentActivity {
    private final static String TAG = "TestActivityDetails";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

            boolean isTablet = KeypadActivity.isTablet(this);
            if (isTablet == false) {
                // Set before super.onCreate so the theme applies to the window.
                super.setTheme(R.style.AppTheme);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


            }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad);

        // The fragment is added only when none is restored under TAG, avoiding duplicates after
        // recreation.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
        {

            if (isTablet == false)
            {
                super.setTheme(R.style.AppTheme);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            getApplicationContext().setTheme(android.R.style.Theme_Dialog);



            setContentView(R.layout.keypad);
            ft.add(android.R.id.content, KeypadFragment.newInstance(),TAG);

            ft.commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The target class is resolved through Customization from a string resource rather
                // than named directly.
                Intent intent = new Intent(this,Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
                NavUtils.navigateUpTo(this,intent);
                retVal = true;
                break;
        }

        if (!retVal)
            retVal = super.onOptionsItemSelected(item);


        return retVal;
    }


    /**
     * True for the large and xlarge size classes; normal and small screens compare below
     * SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
