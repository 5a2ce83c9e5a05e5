/*
 * Hosts the signed-in main screen: a ViewPager of contacts, call history, an optional messages
 * page and an optional settings page, with an optional tab strip above it and an optional
 * navigation drawer beside it. Which of these appear is read from the Settings singleton in
 * onCreate. selectTabsItem, onPageSelected and drawer clicks keep the three views in step by
 * moving the pager. Each of them then asks SectionsPagerAdapter.getPageTitle for the title, and
 * that call also repaints the tab highlight through RefreshTabs. The activity also returns the
 * user to InCallActivity during a call, handles dial intents and hardware digit keys, runs
 * provisioning off the UI thread, and refreshes fragment buttons on registration broadcasts.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** TabScreenActivity
 *  Has the history, contacts, messaging and settings tabs.
 */
public class TabScreenActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener	{

	private static final String TAG = "TabScreenActivity";
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Title of the page last selected; the drawer toggle puts it back on the action bar when the
	 * drawer closes.
	 */
	String mTitle = "";
	/**
	 * The four page fragments are built once in onCreate and returned by
	 * SectionsPagerAdapter.getItem. They stay null when the user is not authenticated.
	 */
	ContactsFragment contactsFragment = null;
	HistoryFragment historyFragment = null;
	MessagesFragment messagesFragment = null;
	SettingsFragment settingsFragment = null;
	BroadcastReceiver broadcastReceiver = null;
	ActionBar AB = null;
	Settings settingsInstance = null;
	/**
	 * Read once in onCreate; it fixes the page count, the page order and the drawer entries. Some
	 * handlers read the live setting through settingsInstance instead.
	 */
	private boolean messagingEnabled = false;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    
	
    /**
     * These views are looked up only when the tab strip is shown. Otherwise they stay null, and
     * RefreshTabs checks the same getShowTabs flag before touching them.
     */
    View tab1 = null;
    View tab1_pic = null;
    TextView tab1_text = null;
    View tab2 = null;
    View tab2_pic = null;
    TextView tab2_text = null;
    View tab3 = null;
    View tab3_pic = null;
    TextView tab3_text = null;
    View tab4 = null;
    View tab4_pic = null;
    TextView tab4_text = null;
    
	 @Override
	    public void onCreate(Bundle savedInstanceState)	{
	        super.onCreate(savedInstanceState);

	        // Phones are locked to portrait; tablets keep free rotation.
	        if (!KeypadActivity.isTablet(this)) {
	            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        
	        //create the singleton Settings class and initialize it
	        if (settingsInstance == null) {
	        	settingsInstance = (Settings) Customization.getSingletonClassInstance(this, 
	        			R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
	        	// Initialize needs the application context and the files directory before any
	        	// getter below is called.
	        	settingsInstance.Initialize(getApplicationContext(), "data/data/com.fenmeria.supra/files/");
	        }
	        
	        messagingEnabled = settingsInstance.getMessagingEnabled();
	        
	        // When not authenticated, no content view, fragments, pager or receiver are set up.
	        // onDestroy and onPostCreate check for null because of this.
	        if (settingsInstance.getAuthenticated()) {
	        	
	        	contactsFragment = new ContactsFragment();
	        	historyFragment = new HistoryFragment();
	        	messagesFragment = new MessagesFragment();

	        	// Settings tab might be customized.
	        	settingsFragment = (SettingsFragment) Customization.getClassInstance(
	        			getApplicationContext(), R.string.customization_com_fenmeria_supra_ui_SettingsFragment);
	        	
	        	setContentView(R.layout.main_screen);
	        	
	        	// If a call is already active, the in-call screen is opened on top right away;
	        	// REORDER_TO_FRONT reuses an existing InCallActivity instead of stacking a new
	        	// one.
	        	if(GlobalData.inCall) {
	        		Intent intentInCallActivity = new Intent(this,InCallActivity.class);
	        		intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        		intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        		startActivity(intentInCallActivity);
	        	}
	        	
	        	Intent thisIntent = getIntent();
	        	boolean provision = thisIntent.getBooleanExtra("provision", false);
	        	// A "provision" extra starts BackgroundTask, which fetches the provisioning
	        	// document on a worker thread.
	        	if (provision) {
	        		new BackgroundTask(this).execute();		
	        	}
	        	
	        	AB = getSupportActionBar();
	        	
	        	View.OnClickListener tabOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Maps the tapped view to a pager index; a click on any other view falls
						// back to page 0.
						int position = 0;
						if (v == tab1) {
							position = 0;
						}
						else if (v == tab2) {
							position = 1;
						}
						else if (v == tab3) {
							position = 2;
						}
						// Settings is the third page when messaging is disabled.
						else if (v == tab4) {
							if (settingsInstance.getMessagingEnabled()) {
								position = 3;
							}
							else {
								position = 2;
							}
						}
						
						selectTabsItem(position);
					}
				};
	        	
	            // If it should show the tabs at the top of the screen.
	            if(settingsInstance.getShowTabs()) {
	            	tab1 = findViewById(R.id.tab1);
	            	tab1.setOnClickListener(tabOnClickListener);
	            	tab1_pic = findViewById(R.id.tab1_pic);
	                tab1_text = (TextView) findViewById(R.id.tab1_text);                
	                tab2 = findViewById(R.id.tab2);
	                tab2.setOnClickListener(tabOnClickListener);
	                tab2_pic = findViewById(R.id.tab2_pic);
	                tab2_text = (TextView) findViewById(R.id.tab2_text);
	                tab3 = findViewById(R.id.tab3);
	                tab3.setOnClickListener(tabOnClickListener);
	                tab3_pic = findViewById(R.id.tab3_pic);
	                tab3_text = (TextView) findViewById(R.id.tab3_text); 
	                
	                // If messaging service is disabled, hide the message fragment.
	                if(settingsInstance.getMessagingEnabled()){
	                	tab3.setVisibility(View.VISIBLE);
	                } else {
	                	tab3.setVisibility(View.GONE);
	                }
	                tab4 = findViewById(R.id.tab4);
	                tab4.setOnClickListener(tabOnClickListener);
	                tab4_pic = findViewById(R.id.tab4_pic);
	                tab4_text = (TextView) findViewById(R.id.tab4_text);
	                
	                // If the settings tab is enable.
	                if (settingsInstance.getTabsContainSettings()) {
	                	tab4.setVisibility(View.VISIBLE);
	                } else {
	                	tab4.setVisibility(View.GONE);
	                }

	                // Hide the tabs text if it is disabled, or on low density phones unless it should always be shown.
	                if (!(settingsInstance.getTabsTextEnabled() == true 
	                		&& (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH || KeypadActivity.isTablet(this) 
	                				|| settingsInstance.getAllwaysShowTabText() == true))) {
	                	// Text is kept only when it is enabled and the screen can fit it. For
	                	// example, with text enabled on a high-density (not extra-high) phone and
	                	// "always show" off, all four labels are hidden.
	                	tab1_text.setVisibility(View.GONE);
	                	tab2_text.setVisibility(View.GONE);
	                	tab3_text.setVisibility(View.GONE);
	                	tab4_text.setVisibility(View.GONE);
	                }
	            } else {
	            	findViewById(R.id.tabs).setVisibility(View.GONE);
	            }

	            // The adapter is an inner class and reads messagingEnabled and the fragment
	            // fields, so it must be built after both are set.
	            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),this);

	            mViewPager = (ViewPager) findViewById(R.id.pager);
	            mViewPager.setAdapter(mSectionsPagerAdapter);
	            // With at most four pages, a limit of 3 on each side keeps every page fragment
	            // alive while swiping.
	            mViewPager.setOffscreenPageLimit(3);
	            mViewPager.setOnPageChangeListener(this);
	            
	            // Sets the initial title and, through getPageTitle, the tab highlight for page 0;
	            // AB must already be set.
	            onPageSelected(0);
	            
	            if (settingsInstance.getNavigationDrawerEnabled()) {
	            // Navigation Drawer has to be created only if "show navigation drawer" flag is set.
	            	
	            	mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		            mDrawerList = (ListView) findViewById(R.id.left_drawer);
		            
		            // Add Drawer Item to dreawerItems
		            View header = getLayoutInflater().inflate(R.layout.drawer_header, null);
		            // The header sits at list position 0, so drawer item i is at list position
		            // i+1. The click listener and selectTabsItem depend on this offset.
		            mDrawerList.addHeaderView(header);

		            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		            
		            AB.getThemedContext();
		            
		            // Set up Navigation Drawer
		            navDrawerItems = new ArrayList<NavDrawerItem>();
		            
		            // Populate Navigation Drawer with options.
		            navDrawerItems.add(new NavDrawerItem("-", R.drawable.ic_tab_contacts_selected_p,false,""));
		            // With messaging on, the list positions are: 1 separator, 2 Contacts, 3 Call
		            // log, 4 Messages, 5 separator, 6 Settings, 7 Log out. With messaging off,
		            // Messages is dropped and the later entries shift down by one.
		            navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_contacts),R.drawable.ic_tab_contacts_selected_p,false,""));
		        	String missedCalls = "";
	 	 	 		// Shows, for example, "(3 missed)" beside the call log entry when the
	 	 	 		// missed-call counter is 3; it shows nothing at zero.
	 	 	 		if(GlobalData.COUNTER > 0){
	 	 	 			//Contacts Counter
	 	 	 			missedCalls = "("+ GlobalData.COUNTER + " missed)";
	 	 	 		}
		            navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_call_log),R.drawable.ic_tab_calllog_selected_p,true,missedCalls));
		            String newSMS = "";
		            // The unread count is read once here, so the drawer label does not update
		            // until the activity is recreated.
		            int newSMScount = new MessagingDBHelper(this).getUnreadMsgCount();
		            if (newSMScount > 0) 
			        {
			        	// Unread messages counter
		            	newSMS = "("+ newSMScount + " new)";
			        }
		            if (messagingEnabled) {
		            	navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_msg),R.drawable.ic_tab_msg_selected_p,true,newSMS));
		            }
		            navDrawerItems.add(new NavDrawerItem("-", R.drawable.ic_tab_contacts_selected_p,false,""));
		            navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_settings),R.drawable.ic_tab_settings_selected_p,false,""));
		            navDrawerItems.add(new NavDrawerItem(getString(R.string.settings_log_out),android.R.drawable.ic_menu_close_clear_cancel,false,""));
		            
		            adapter = new NavDrawerListAdapter(getApplicationContext(),
		                    navDrawerItems);
		            
		            // set adapter to ListView
		            mDrawerList.setAdapter(adapter);
		            
		            // Drawer Item click listeners
		            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		            
	            	// enabling action bar app icon and behaving it as toggle button
		            AB.setDisplayHomeAsUpEnabled(true);
		            AB.setHomeButtonEnabled(true);
		                        
		            // The toggle swaps the action bar title between the app name (drawer open) and
		            // mTitle (drawer closed), and redraws the options menu each time.
		            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
		                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
		                @Override
		                public void onDrawerClosed(View view) {
		                	AB.setTitle(mTitle);
		                    // calling onPrepareOptionsMenu() to show action bar icons
		                    invalidateOptionsMenu();
		                }

		                @Override
		                public void onDrawerOpened(View drawerView) {
		                	AB.setTitle(getString(R.string.app_name));
		                    // calling onPrepareOptionsMenu() to hide action bar icons
		                    invalidateOptionsMenu();
		                }
		            };
		            mDrawerLayout.setDrawerListener(mDrawerToggle);
	            } else {
	            // This flag is not set, so Navigation Drawer menu is not needed.
	            // Switch it off.
	            	mDrawerList = (ListView) findViewById(R.id.left_drawer);
	            	mDrawerList.setVisibility(View.GONE);
	            	mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	                
	                // If it should has Home Button on actionbar.
	                if (settingsInstance.getShowHomeButton()) {

		                AB.setHomeButtonEnabled(true);
		                AB.setDisplayHomeAsUpEnabled(true);	
		                AB.setHomeAsUpIndicator(R.drawable.ic_ab_home);
	                }
	            }	        
	            
	            // On first create, start with contacts tab selected.
	            if(savedInstanceState == null) {
	            	// On re-creation the pager restores its own page, so the initial selection is
	            	// forced only on a fresh start.
	            	selectTabsItem(0);
	            }
	        	
	        	// listen for messages from the Supra service
	    		broadcastReceiver = new BroadcastReceiver() {
	    			@Override 
	    			public void onReceive(Context context, Intent intent) {
	    				String action = intent.getAction();
	    				// Both registration actions lead to the same refresh of the contacts and
	    				// history buttons.
	    				if ("com.fenmeria.intent.action.REGISTERED".equals(action)) {
	    					onRegistrationStateChange();
	    				} else if ("com.fenmeria.intent.action.NOT_REGISTERED".equals(action)) {
	    					onRegistrationStateChange();
	    				}
	    			}
	    		};
	    		IntentFilter filter = new IntentFilter();
	    		filter.addAction("com.fenmeria.intent.action.REGISTERED");
	    		filter.addAction("com.fenmeria.intent.action.NOT_REGISTERED");
	    		// Registered on the application context; onDestroy must unregister on that same
	    		// context.
	    		getApplicationContext().registerReceiver(broadcastReceiver, filter);
	        }
	    }
	    
	    @Override
	    public void onDestroy() {
	    	if (broadcastReceiver != null) {
	    		getApplicationContext().unregisterReceiver(broadcastReceiver);
	    	}
	    	super.onDestroy();
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		    // No items are inflated here; the handler only returns true.
		    return true;
	    }

	    @Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        if (mDrawerToggle != null) {
	        	// mDrawerToggle is only built when the user is authenticated and the drawer is enabled.
	        	mDrawerToggle.syncState();
	        }
	    }
	    
	    @Override
	    public void onResume()	{
	        super.onResume();

	        // When addCall is set, this resume skips the redirect. The flag is then cleared, so
	        // the next resume redirects again while inCall is still true.
	        if(GlobalData.inCall && !GlobalData.addCall){
	        	// If in call, on opening the app return to the call screen.
	        	Intent intentInCallActivity = new Intent(this,InCallActivity.class);
	        	intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        	intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	startActivity(intentInCallActivity);
	        }
	        GlobalData.addCall = false;	               
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event){
	    	// onBackPressed exists from API level 5, where the framework calls it itself; below
	    	// that, the first back press is routed to it by hand. The event still goes on to the
	    	// superclass.
	    	if(Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
	    			&& event.getRepeatCount() == 0) {
	    		 onBackPressed();
	    	}
	    	return super.onKeyDown(keyCode, event);
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	// Back never finishes this activity. During a running call it brings up the in-call
	    	// screen; otherwise it opens the home screen and leaves this task in the background.
	    	if(GlobalData.CALL_RUNNING){
	    		Intent intentInCallActivity = new Intent(this,InCallActivity.class);
	    		intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    		intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intentInCallActivity);
	    	}else{
	    		Intent setIntent = new Intent(Intent.ACTION_MAIN);
	    		setIntent.addCategory(Intent.CATEGORY_HOME);
	    		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(setIntent);
	    	}
	    }
	    
	    /**
	     * Append hardware number keys to the number to dial, if it is shown.
	     */
	    @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	    	// The number field is found only when a page showing it is in the view hierarchy;
	    	// without it every key goes to the superclass.
	    	EditText tv = (EditText) findViewById(R.id.tvNumberToDial);
	    	boolean result = true;
	    	if(tv != null){
	    		switch (keyCode) {
		        case KeyEvent.KEYCODE_0:
		        	tv.append("0");
		            break;
		        case KeyEvent.KEYCODE_1:
		        	tv.append("1");
		            break;
		        case KeyEvent.KEYCODE_2:
		        	tv.append("2");
		            break;
		        case KeyEvent.KEYCODE_3:
		        	tv.append("3");
		            break;
		        case KeyEvent.KEYCODE_4:
		        	tv.append("4");
		            break;
		        case KeyEvent.KEYCODE_5:
		        	tv.append("5");
		            break;
		        case KeyEvent.KEYCODE_6:
		        	tv.append("6");
		            break;
		        case KeyEvent.KEYCODE_7:
		        	tv.append("7");
		            break;
		        case KeyEvent.KEYCODE_8:
		        	tv.append("8");
		            break;
		        case KeyEvent.KEYCODE_9:
		        	tv.append("9");
		            break;
		        case KeyEvent.KEYCODE_STAR:
		        	tv.append("*");
		            break;
		        case KeyEvent.KEYCODE_POUND:
		        	tv.append("#");
		            break;
		        default:
		            // Keys other than digits, star and pound are passed on, and their result is
		            // returned; appended keys report true as handled.
		            result = super.onKeyUp(keyCode, event);
		        	break;
	    		}
	    	}else{
				result = super.onKeyUp(keyCode, event);	    		
	    	}
			return result;
	    }

		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		/** OnPageSelected
		 * Update the title to the selected page.
		 * @param position Indicate the position which tab is selected.
		 */
		@Override
		public void onPageSelected(int position) {
			// Positions 0 to 3 are the only valid pages, since getCount never exceeds 4. Going
			// through getPageTitle also repaints the tab highlight.
			if(position < 4){
				mTitle = (String) mSectionsPagerAdapter.getPageTitle(position);
				setTitle(mTitle);
				AB.setTitle(mTitle);
			}
		}
		
		@Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        return super.onPrepareOptionsMenu(menu);
	    }
		
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Pass the event to ActionBarDrawerToggle first, if navigation drawer is enabled;
	        // otherwise handle the settings item.
			if ((!settingsInstance.getNavigationDrawerEnabled() || !mDrawerToggle.onOptionsItemSelected(item))
					&& item.getItemId() == R.id.action_settings) {
                Intent settingsActivity = new Intent(this, SettingsActivityNew.class);
			    startActivity(settingsActivity);
			}
	        
	        // False is returned in every case, including after opening settings or after the
	        // drawer toggle has handled the home icon.
	        return false;
	    }
		
		/**
	     * Slide menu item click listener
	     * */
	    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	        	// Turns a list position into a pager index or an action. itemIndex first holds the
	        	// list position of the separator before Settings: 5 without messaging, 6 with it.
	        	int itemIndex = 0;
	        	
	        	// Messaging
	        	itemIndex = 5;
	        	if (settingsInstance.getMessagingEnabled() == true)
	        		itemIndex++;
	        	
	        	// Calculate task, based on current settings.
	        	if (position < 2) {
	            	Intent settingsActivity = new Intent(TabScreenActivity.this, AboutActivity.class);
	    		    startActivity(settingsActivity);
		         } 
	        	else {
	        		// Entries before that separator lose 2 (the header and the first separator);
	        		// later ones lose 3. With messaging on: Contacts 2→0, Call log 3→1, Messages
	        		// 4→2, Settings 6→3, Log out 7→4.
	        		if (position < itemIndex)
	        			itemIndex = position - 2;
	        		else
	        			itemIndex = position - 3;
	        		
	        		int count = 4;
	        		if (messagingEnabled == false)
	        			count--;	        		
	        		if (settingsInstance.getTabsContainSettings() == false)
	        			count--;
	        		
	        		// Without messaging, Settings 5→2 and Log out 6→3 are shifted up to 3 and 4
	        		// here, so both layouts share the same action numbers.
	        		if (messagingEnabled == false && itemIndex >= 2)
	        			itemIndex++;
	        			
	        		// With messaging on, any index below the page count selects that page. For
	        		// example, Settings (3) opens the settings page when there are four pages, or
	        		// falls through to SettingsActivityNew when the settings tab is off. Without
	        		// messaging, only Contacts and Call log select pages.
	        		if ((messagingEnabled == true || itemIndex < 2) && (itemIndex < count))
	        		{
		        		selectTabsItem(itemIndex); // Will select proper tab
	        		}
	        		else
	        		{
	        			switch (itemIndex)
	        			{
	        				case 3:
	        					Intent settingsActivity = new Intent(TabScreenActivity.this, SettingsActivityNew.class);
	        					startActivity(settingsActivity);
	        					break;
	        				case 4:
	        	            	// Stop the service and close the app.
	            				stopS();
	            				// Returns early because the drawer is not closed after logging
	            				// out; the activity is already finishing.
	            				TabScreenActivity.this.finish();
	            				return;
	        			}
	        		}
	        		
					if (settingsInstance.getNavigationDrawerEnabled())
						// then these navigation drawer methods have to be invoked
						mDrawerLayout.closeDrawer(mDrawerList);	        		
	        	}
		     }
	    }
			
		protected void selectTabsItem(int position){
			// Select the right page.
			mViewPager.setCurrentItem(position);

			// Maps the page back to its drawer row, skipping the header and separators. With
			// messaging on, page 2→4 and page 3→6; with it off, page 2 (settings)→5.
			if (settingsInstance.getNavigationDrawerEnabled())
            	mDrawerList.setItemChecked(position + (position < (messagingEnabled ? 3 : 2) ? 2 : 3), true);
			
			// getPageTitle also runs RefreshTabs, so this call updates the tab highlight as well
			// as the title.
			mTitle = (String) mSectionsPagerAdapter.getPageTitle(position);
			setTitle(mTitle);
		}
		
		/**
	     * Change the tabs with selected status.
	     * @param position
	     */
		protected void RefreshTabs(int position) {
			
			// Every tab is reset to its unselected icon and colour first, so exactly one tab is
			// highlighted afterwards.
			if(settingsInstance.getShowTabs()) {
				
				tab1_pic.setBackgroundResource(R.drawable.ic_tab_contacts_unselected);
				tab2_pic.setBackgroundResource(R.drawable.ic_tab_calllog_unselected);
				tab3_pic.setBackgroundResource(R.drawable.ic_tab_msg_unselected);
				tab4_pic.setBackgroundResource(R.drawable.ic_tab_settings_unselected);
	
	            int col_unselected = getResources().getColor(R.color.tab_unselected_text);
	            int col_selected = getResources().getColor(R.color.tab_selected_text);
	
	            tab1_text.setTextColor(col_unselected);
	            tab2_text.setTextColor(col_unselected);
	            tab3_text.setTextColor(col_unselected);
	            tab4_text.setTextColor(col_unselected);
	
	            switch(position) {
				case 0:
					tab1_pic.setBackgroundResource(R.drawable.ic_tab_contacts_selected);
					tab1_text.setTextColor(col_selected);
					break;
				case 1:
	                tab2_pic.setBackgroundResource(R.drawable.ic_tab_calllog_selected);
	                tab2_text.setTextColor(col_selected);
					break;
				case 2:
					// Without messaging, page 2 is the settings page, so the fourth tab is
					// highlighted instead of the hidden messages tab.
					if(settingsInstance.getMessagingEnabled()){
						tab3_pic.setBackgroundResource(R.drawable.ic_tab_msg_selected);
						tab3_text.setTextColor(col_selected);
					} else {
						tab4_pic.setBackgroundResource(R.drawable.ic_tab_settings_selected);
						tab4_text.setTextColor(col_selected);
					}
					break;
				case 3:
					tab4_pic.setBackgroundResource(R.drawable.ic_tab_settings_selected);
					tab4_text.setTextColor(col_selected);
					break;
				}
			}
		}
		
	    public static class Fila {
	        ImageView icono;
	        TextView titulo_itm;
	    }

		/** SectionsPagerAdapter
		 *  Control the tab content and title text.
		 */
	    public class SectionsPagerAdapter extends FragmentPagerAdapter
	    {
	    	Activity activity = null;
	    	
	        public SectionsPagerAdapter(FragmentManager fm, Activity aActivity)
	        {
	            super(fm);
	            activity = aActivity;
	        }

	        /** (non-Javadoc)
	         * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	         */
	        @Override
	        public Fragment getItem(int position)
	        {
	            // FragmentPagerAdapter asks for a page only when its fragment is not yet in the
	            // FragmentManager, and the instance returned here is then reused.
	            Fragment fragment;
	            switch(position) {
	                case 0:
	                    fragment = contactsFragment;
	                    break;
	                case 1:
	                	fragment = historyFragment;
	                    break;
	                case 2:
	                	if(messagingEnabled) {
	                		fragment = messagesFragment;
	                	} else {
	                		fragment = settingsFragment;
	                	}
	                	break;
	                default:
	                	fragment = settingsFragment;
	                	break;
	            }
	            return fragment;
	        }

	        /** (non-Javadoc)
	         * @see android.support.v4.view.PagerAdapter#getCount()
	         */
	        @Override
	        public int getCount() {
	        	// 4 tabs if messaging and settings enabled.
	        	int count = 4;
	        	// If messaging is disabled.
	        	if(messagingEnabled == false) {
	        		count--;
	        	}
	        	// If settings tab is disabled.
	        	if(settingsInstance.getTabsContainSettings() == false) {
	        		count--;
	        	}
	            // For example, with messaging off and the settings tab on, there are 3 pages:
	            // contacts, history and settings at index 2. With both off, only the first two
	            // pages exist.
	            return count;
	        }

	        /** (non-Javadoc)
	         * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
	         */
	        @Override
	        public CharSequence getPageTitle(int position) {
	        	
	        	String title;
	        	// Called for its side effect: any title lookup repaints the tab strip for this
	        	// position.
	        	RefreshTabs(position);
	        	// When the title does not follow the tab, every page shows the app name.
	        	if (settingsInstance.changeTitleWithTab()) {
		            switch(position) {
		                case 0:
		                	title = getString(R.string.tab_contacts);
		                	break;
		                case 1:
		                	title = getString(R.string.tab_call_log);
		                	break;
		                case 2:
		                	if(messagingEnabled) {
		                		title = getString(R.string.tab_msg);
		                	} else {
		                		title = getString(R.string.tab_settings);
		                	}
		                	break;
		                default:
		                	title = getString(R.string.tab_settings);
		                	break;
		            }
	            } else
	            	title = getString(R.string.app_name);
	        	
	            return title;
	        }
	    }
	    
	    protected void stopS() {
	    	
	        // Stop the OS timer first
	        final String OS_TIMER_STOP = "com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP";
	        // The timer stop is broadcast before the service is stopped.
	        Intent stopTimerIntent = new Intent(OS_TIMER_STOP);
	    	sendBroadcast(stopTimerIntent);
	    	
	    	// now stop the service
	        Intent serviceIntent = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
	        // The service class comes from the customization mapping, so the explicit component
	        // matches whatever class was started under that name.
	        ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, 
	        		R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
	        serviceIntent.setComponent(cn);
	        serviceIntent.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
	        stopService(serviceIntent);
	    }
	    
	    /**
	     * Runs Provision on a worker thread and, on the UI thread, shows the outdated-credentials
	     * dialog only when authentication failed.
	     */
	    private class BackgroundTask extends AsyncTask<String, Void, Void> {

            SettingsProvisioner.TProvisioningResponse result; 
            /**
             * A weak reference lets the activity be collected while the request is in flight.
             * onPostExecute then does nothing if it is gone or finishing.
             */
            private final WeakReference<TabScreenActivity> tabScreenActivityWeakRef;
            
            public BackgroundTask(TabScreenActivity tabScreenActivity) {
            	// If doInBackground never sets a result, this value counts as neither OK nor
            	// auth-failed, so no dialog is shown.
            	result = SettingsProvisioner.TProvisioningResponse.EProvisioningNoResponse;
                this.tabScreenActivityWeakRef = new WeakReference<TabScreenActivity>(tabScreenActivity);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... args) {
                result = Provision();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {

            	if (tabScreenActivityWeakRef.get() == null || tabScreenActivityWeakRef.get().isFinishing()) {
            		return;
            	}

            	if (!result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningOK)
            			&& result.equals(SettingsProvisioner.TProvisioningResponse.EProvisioningAuthFailed)) {
                	
                	InfoMessageObserver observer = new InfoMessageObserver() {

                		@Override
                	    public void OnDaClick(DialogInterface dialog, int id){}
                		
                		@Override
                	    public void OnDaDismiss(DialogInterface dialog) {
                        	// Dismissing the dialog calls CiceroServiceSupra.reactivate and then
                        	// closes this screen.
                        	CiceroServiceSupra.reactivate(getApplicationContext());
                        	finish();
                	    }
                	};
                	InfoMessage infoMessage = new InfoMessage(TabScreenActivity.this, observer, R.string.app_name, R.string.outdated_credentials);
                	infoMessage.Show();
                }
            }
        }
	    
	    // Requests the provisioning document and updates the provisioning schedule with the result.
	        private SettingsProvisioner.TProvisioningResponse Provision() {
			Context appContext = getApplicationContext();
			// The parameter types and values must match in count and order, because together they
			// pick the provisioner constructor that is called.
			Class[] paramClasses = {Context.class, String.class, String.class, String.class, String.class};
			
			Object[] paramInstances = {appContext, 
					DeviceID.getDeviceID(appContext), "data/data/com.fenmeria.supra/files/",
					getString(R.string.application_version_number), DeviceID.getPhoneName(appContext)};
			SettingsProvisioner settingsProv = (SettingsProvisioner) Customization.getClassInstanceWithParams(appContext, 
					R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner, 
					paramClasses, paramInstances);
			
			SettingsProvisioner.TProvisioningResponse res = settingsProv.getProvisioningDoc(1);
			
			// Only an OK response is reported as success to the schedule; any other response
			// counts as a failed attempt.
			settingsInstance.updateProvisioningSchedule(res == SettingsProvisioner.TProvisioningResponse.EProvisioningOK);
			
			return res;
	    }
	        
        protected void onRegistrationStateChange() {
    		// Called from the broadcast receiver, which exists only in the authenticated path,
    		// where both fragments are created.
    		contactsFragment.updateButtons();
    		historyFragment.updateButtons();
        }
        
    	@Override
        public void onNewIntent(Intent intent) {
    		super.onNewIntent(intent);
    		// A non-empty "dial_number" extra is dialled at once through DiallerHelper.
    		String dial_num = intent.getStringExtra("dial_number");
    		if (dial_num != null && dial_num.length() > 0) {
    			DiallerHelper.dial(this, dial_num, this, 1);
    		}
    		
    		if(intent!=null && intent.getAction()!=null && intent.getAction().equals("android.intent.action.CALL_PRIVILEGED") && intent.getDataString()!=null){
    			// substring(4) strips the four-character "tel:" prefix, then the escaped #, + and
    			// comma are restored. For example, "tel:%2B12%2C3" becomes "+12,3".
    			String decodeNum = intent.getDataString().substring(4).replace("%23", "#").replace("%2B", "+").replace("%2C", ",");
    			// Numbers with # or a comma are passed to the platform through ACTION_CALL; other
    			// non-empty numbers go through DiallerHelper, and an empty one shows a toast.
    			if(decodeNum.contains("#") || decodeNum.contains(",")) {
    				Intent callIntent = new Intent(Intent.ACTION_CALL);
    				callIntent.setData(Uri.parse("tel:"+decodeNum));
    				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				this.startActivity(callIntent);
    			} else if(decodeNum!=null && decodeNum.length()!=0){
        			DiallerHelper.dial(this, decodeNum, this, 1);
    			} else{
    				Toast.makeText(this, getString(R.string.invalid_num), Toast.LENGTH_LONG).show();
    			}
    		}
    		
    		// Go to the tab requested by the intent, if any.
    		int tab_num = intent.getIntExtra("tab_screen_num", -1);
    		// Only indexes above 0 move the pager, so an extra of 0 is ignored like a missing one.
    		if(tab_num > 0){
    			selectTabsItem(tab_num);
    		}
    	}
}
