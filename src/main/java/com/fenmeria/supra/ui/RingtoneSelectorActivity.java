/*
 * Shows the ringtones from a RingtoneSelectorAdapter in a full-screen list and lets the user hear
 * each one and choose one. onCreate builds the list through createList. Each tap stops the
 * ringtone that was playing, plays the tapped one, stores its position through RingtoneHelper and
 * refreshes the adapter. selectedRingtone holds the last ringtone tapped, and onPause and
 * onDestroy stop it so it does not keep sounding after the screen is gone. The Up button returns
 * to SettingsActivityNew.
 */
package com.fenmeria.supra.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.CicRingtone;
import com.fenmeria.utils.RingtoneHelper;
import com.fenmeria.utils.RingtoneSelectorAdapter;

/**
 * Allows the user to pick a ringtone from the values in the RingtoneSelectorAdapter
 */
public class RingtoneSelectorActivity extends ActionBarActivity {

    /**
     * Created in createList and told of each new pick, so its rows can be redrawn to show the new
     * selection.
     */
    RingtoneSelectorAdapter ringtoneSelectorAdapter;
    ViewGroup rootView;
    /**
     * Null until the first tap. It is the only ringtone this activity starts, so it is the only
     * one the lifecycle methods stop.
     */
    CicRingtone selectedRingtone;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);
        // Phones are held in portrait; when KeypadActivity.isTablet is true the orientation is
        // left to the system.
        if (!KeypadActivity.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list made in createList is added to this content frame in code rather than found in
        // the inflated layout.
        rootView = (ViewGroup) findViewById(android.R.id.content);

        setTitle(getString(R.string.settings_select_ringtone));

        // createList adds its list to rootView, so rootView must be assigned first.
        createList();
    }

    @Override
    protected void onPause() {

        // The preview stops when the activity leaves the foreground; onDestroy makes the same
        // check in case the activity is destroyed while the ringtone is still set.
        if (selectedRingtone != null)
            selectedRingtone.stop(this);

        super.onPause();
    }


    @Override
    protected void onDestroy() {

        if (selectedRingtone != null)
            selectedRingtone.stop(this);

        super.onDestroy();
    }

    void createList() {
        ringtoneSelectorAdapter = new RingtoneSelectorAdapter(this);

        ListView ringtonesListView = new ListView(this);
        // 0x00000000 is fully transparent ARGB; clearing both the background and the cache colour
        // hint lets the frame behind show through, also while scrolling.
        ringtonesListView.setBackgroundColor(0x00000000);
        ringtonesListView.setCacheColorHint(0x00000000);
        ringtonesListView.setAdapter(ringtoneSelectorAdapter);
        ringtonesListView.setSelector(R.drawable.list_gray_selector);

        RelativeLayout.LayoutParams ringtoneLVRLLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(ringtonesListView, ringtoneLVRLLP);

        ringtonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ringtoneParent, View view, int position, long id) {

                // The previous ringtone is stopped before its reference is replaced; after that
                // nothing would be left to stop it.
                if (selectedRingtone != null)
                    selectedRingtone.stop(RingtoneSelectorActivity.this);

                // The cast requires every adapter item to be a CicRingtone.
                selectedRingtone = (CicRingtone) ringtoneParent.getItemAtPosition(position);
                selectedRingtone.play(RingtoneSelectorActivity.this);

                // The list position is stored as the ringtone id, so ids follow the adapter's
                // order. Tapping the third row stores 2.
                RingtoneHelper.setSelectedRingtoneId(position);
                ringtoneSelectorAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up always leads to SettingsActivityNew, whichever screen opened this one.
                Intent upIntent = new Intent(this, SettingsActivityNew.class);
                NavUtils.navigateUpTo(this, upIntent);
                break;

            default:
                // Other items go to the superclass, and its result is returned.
                rv = super.onOptionsItemSelected(item);
                break;
        }

        return rv;
    }
}
