/*
 * Runs the app's main screen: a swipeable pager of contacts, call log, keypad and settings pages,
 * with an optional custom tab strip and an optional navigation drawer, all set up only when the
 * shared Settings instance reports the user as authenticated. Tab clicks, drawer clicks and
 * incoming intents all go through selectTabsItem, which moves the pager, checks the matching
 * drawer row and sets the title. Asking the adapter for a page title also repaints the tab strip,
 * so highlighting follows every title lookup. Global call flags decide when InCallActivity is
 * brought to the front. Registration broadcasts refresh the fragments' buttons, and a "provision"
 * launch extra starts provisioning on a background task.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import com.fenmeria.settingsstoragelib.SettingsProvisioner.TProvisioningResponse;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself as the pager's page change listener, so page swipes reach onPageSelected.
 */
public class TabScreenActivityCH extends  ActionBarActivity implements ViewPager.OnPageChangeListener  {

	private static final String TAG = "TabScreenActivityCH";
	
	/**
	 * Maps pager positions onto the fragment fields filled in onCreate, returning the same
	 * instances on every call, so those fields must be set before this adapter is attached to the
	 * pager.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		Activity activity = null;

		public SectionsPagerAdapter(FragmentManager fm, Activity aActivity) {
			super(fm);
			activity = aActivity;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				fragment = contactsFragment;
				break;
			case 1:
				fragment = historyFragment;
				break;
			case 2:
				// Position 2 holds the keypad when messaging is on; otherwise settings takes this
				// slot.
				fragment = messagingEnabled ? keypadFragment : settingsFragment;
				break;
			default:
				fragment = settingsFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Counts down from four pages. With messaging on and settings kept out of the tabs,
			// the count is 4 − 1 = 3: contacts, call log and keypad.
			int count = 4;
			if (!messagingEnabled) {
				count--;
			}
			if (!settingsInstance.getTabsContainSettings()) {
				count--;
			}
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Side effect: every title lookup also highlights the tab at this position.
			RefreshTabs(position); 
			String s = "";
			// With this setting off, every page shares the app name as its title.
			if (settingsInstance.changeTitleWithTab()) {
				switch (position) {
				case 0:
					s = getString(R.string.tab_contacts);
					break;
				case 1:
					s = getString(R.string.tab_call_log);
					break;
				case 2:
					s = messagingEnabled ? getString(R.string.tab_phone) : getString(R.string.tab_settings);
					break;
				default:
					s = getString(R.string.tab_settings);
					break;
				}
			} else {
				s = getString(R.string.app_name);
			}
			return s;
		}

	}

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Title of the current page; the drawer toggle restores it when the drawer closes.
	 */
	String mTitle = "";

	ViewPager mViewPager;

    ContactsFragment contactsFragment = null;
	HistoryFragment historyFragment = null;
	KeypadFragment keypadFragment = null;
	SettingsFragment settingsFragment = null;
	
	BroadcastReceiver broadcastReceiver = null;
	
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;


    private ArrayList<NavDrawerItem> navDrawerItems;
     // array used to provide data to the adapter
    private NavDrawerListAdapter adapter; // the adapter object
    
    
    /**
     * Support action bar, assigned in onCreate; it stays null if the user is not authenticated.
     */
    ActionBar AB = null; 
    
    Settings settingsInstance = null;
    /**
     * Starts false, but onCreate sets it to true before the adapter or drawer read it.
     */
    private boolean messagingEnabled = false;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait, while tablets keep rotating.
		if (!KeypadActivity.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		
		if (settingsInstance == null) {
			settingsInstance = (Settings) Customization.getSingletonClassInstance(TabScreenActivityCH.this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
			// Settings is a singleton resolved through Customization and initialised with the
			// app's files directory before anything reads it.
			settingsInstance.Initialize(getApplicationContext(), "data/data/com.fenmeria.supra/files/");
		}
		
		messagingEnabled = true;
		
		// Everything below runs only for an authenticated user. Otherwise no layout, fragments,
		// pager, drawer or receiver are created.
		if (settingsInstance.getAuthenticated()) {
			
			contactsFragment = new ContactsFragment(); 
			
			historyFragment = new HistoryFragment();
			
			keypadFragment = new KeypadFragment();
			
			settingsFragment = (SettingsFragment)Customization.getClassInstance(getApplicationContext(), R.string.customization_com_fenmeria_supra_ui_SettingsFragment);
			
			setContentView(R.layout.main_screen);
			
	    	// If a call is already active, the in-call screen is reordered to the front over this
	    	// one.
	    	if (GlobalData.inCall) {
    			Intent intentInCallActivity = new Intent(this, InCallActivity.class);
    			intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
    			intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    	    	startActivity(intentInCallActivity);
    		}

	    	Intent intent = getIntent();
		    // A launch intent carrying the boolean extra "provision" set to true starts
		    // provisioning off the main thread.
		    boolean provision = intent.getBooleanExtra("provision", false);
		    
		    if (provision) {
		    	new BackgroundTask(this).execute();
		    }
		    
			
			
			AB = getSupportActionBar();

			// setting up interface

	        final View.OnClickListener tabOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps the clicked tab view back to its index. A view that matches none of the
					// four falls back to 0.
					int tabNo = 0;
					if (v == tab1) {
						tabNo = 0;
					} else if (v == tab2) {
						tabNo = 1;
					} else if (v == tab3) {
						tabNo = 2;
					} else if (v == tab4) {
						tabNo = 3;
					}

					selectTabsItem(tabNo);
				}
			};
			
			// The tab views are assigned only in this branch, and RefreshTabs checks the same
			// setting before touching them.
			if (settingsInstance.getShowTabs()) {
			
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
				tab3.setVisibility(View.VISIBLE);
	
				tab4 = findViewById(R.id.tab4);
				tab4.setOnClickListener(tabOnClickListener);
				tab4_pic = findViewById(R.id.tab4_pic);
				tab4_text = (TextView) findViewById(R.id.tab4_text);
				if (settingsInstance.getTabsContainSettings()) {
					tab4.setVisibility(View.VISIBLE);
				} else {
					tab4.setVisibility(View.GONE);
				}
				
				
				// Labels stay visible only if tab text is enabled and the screen is at least xhigh
				// density, the device is a tablet, or the always-show setting is on. Otherwise all
				// four labels are hidden.
				if (settingsInstance.getTabsTextEnabled() && (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH || KeypadActivity.isTablet(this) || settingsInstance.getAllwaysShowTabText())) {
					// Default settings, showing all tab titles
				} else {
					tab1_text.setVisibility(View.GONE);				    
					tab2_text.setVisibility(View.GONE);				    
					tab3_text.setVisibility(View.GONE);				    				
					tab4_text.setVisibility(View.GONE);				    
				}
				
				
			} else {
				findViewById(R.id.tabs).setVisibility(View.GONE);
			}
	        	        

			// ViewPager and its adapters use support library
			// fragments, so use getSupportFragmentManager.
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager(), this);			

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);

			// Set up ViewPager page change callback
			mViewPager.setOffscreenPageLimit(3);
			// With an offscreen limit of 3 and at most four pages, all fragments stay attached
			// while the user switches pages.
			mViewPager.setOnPageChangeListener(this);
			
			// Sets the first title and tab highlight right away. AB is already assigned above, so
			// onPageSelected can use it.
			onPageSelected(0);
			
		
			// can be set from settings
			if (settingsInstance.getNavigationDrawerEnabled()) {
				//Get a reference to the NavigationDrawer 'DrawerLayout' widget
				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				mDrawerList = (ListView) findViewById(R.id.left_drawer);
				
				View header = getLayoutInflater().inflate(R.layout.drawer_header, null);
				// The header takes list position 0 and shifts every row by one.
				// DrawerItemClickListener and selectTabsItem both rely on this offset.
				mDrawerList.addHeaderView(header);
				

				mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				        Gravity.START);
		        
		        AB.getThemedContext();

		        
		        // List positions after the header: divider 1, contacts 2, call log 3, phone 4
		        // (only with messaging), divider 5, settings 6, log out 7.
		        navDrawerItems = new ArrayList<NavDrawerItem>();
		        navDrawerItems.add(new NavDrawerItem("-", R.drawable.ic_tab_contacts_selected_p, false, ""));
		        navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_contacts), R.drawable.ic_tab_contacts_selected_p, false, ""));
		        // Missed Calls counter
		        String counting = "";
		        if (GlobalData.COUNTER>0){
		        	// For example, a COUNTER of 2 shows "(2 missed)" on the call log row.
		        	counting="("+GlobalData.COUNTER+" missed)";
		        }
		        navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_call_log), R.drawable.ic_tab_calllog_selected_p, true, counting)); 
		        int newSMScount = new MessagingDBHelper(this).getUnreadMsgCount();
		        if (newSMScount>0) {
		        	counting="("+newSMScount+" new)";
		        }
		        if (messagingEnabled) navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_phone), R.drawable.ic_tab_phone_selected_p, false, ""));  
		        navDrawerItems.add(new NavDrawerItem("-", R.drawable.ic_tab_contacts_selected_p, false, ""));   
		        navDrawerItems.add(new NavDrawerItem(getString(R.string.tab_settings), R.drawable.ic_tab_settings_selected_p, false, ""));  
		        navDrawerItems.add(new NavDrawerItem(getString(R.string.settings_log_out), android.R.drawable.ic_menu_close_clear_cancel, false, "")); 
		        

		        
		        
		        adapter = new NavDrawerListAdapter(getApplicationContext(),
		            	navDrawerItems);
		            mDrawerList.setAdapter(adapter);
		            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		        			
				AB.setDisplayHomeAsUpEnabled(true);
		        AB.setHomeButtonEnabled(true);
		        
		        
		        // ActionBarDrawerToggle ties together the the proper interactions
		        // between the sliding drawer and the action bar app icon
		        mDrawerToggle = new ActionBarDrawerToggle(this , mDrawerLayout, /* host Activity */
	                R.string.navigation_drawer_open, /* "open drawer" description */
	                R.string.navigation_drawer_close /* "close drawer" description */
	        ) {

	            /** Called when a drawer has settled in a completely closed state. */
	            public void onDrawerClosed(View view) {
	                // Closing the drawer restores the current page's title; opening it shows the
	                // app name instead.
	                AB.setTitle(mTitle);
	                // creates call to onPrepareOptionsMenu()
	                invalidateOptionsMenu();
	            }

	            /** Called when a drawer has settled in a completely open state. */
	            public void onDrawerOpened(View drawerView) {
	            	AB.setTitle(getString(R.string.app_name));
	                // creates call to onPrepareOptionsMenu()
	                invalidateOptionsMenu();
	            }
	        };

		        // Set the drawer toggle as the DrawerListener
		        mDrawerLayout.setDrawerListener(mDrawerToggle);				        
			} else {
				//To disable drawer
				mDrawerList = (ListView) findViewById(R.id.left_drawer);

				// With the drawer disabled, its list is hidden and the drawer is locked closed.
				// mDrawerToggle stays null, so every later use of it first checks
				// getNavigationDrawerEnabled.
				mDrawerList.setVisibility(View.GONE);

		        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		        // disable drawer swipe
		        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			    
			    // Without a drawer, the home button can still be shown, using its own icon.
			    if (settingsInstance.getShowHomeButton()) {
			    	AB.setHomeButtonEnabled(true);
			    	AB.setDisplayHomeAsUpEnabled(true);
			    	AB.setHomeAsUpIndicator(R.drawable.ic_ab_home);
			    }
								
			}
			
			// Only a fresh start forces the first tab; after recreation the pager restores its own
			// page.
			if (savedInstanceState == null) {
				selectTabsItem(0);
			}
			
			// Both registered and not-registered broadcasts lead to the same button refresh in the
			// fragments.
			broadcastReceiver = new BroadcastReceiver() {
	             @Override
	             public void onReceive(Context context, Intent intent) {
	                 String action = intent.getAction();
	                 if ("com.fenmeria.intent.action.REGISTERED".equals(action)){
	                	 onRegistrationStateChange();	                	 
	                 } else if ("com.fenmeria.intent.action.NOT_REGISTERED".equals(action)) {
	                	 onRegistrationStateChange();	                	 
	                 }
	             }
	         };

			IntentFilter ff = new IntentFilter();
			ff.addAction("com.fenmeria.intent.action.REGISTERED");
			ff.addAction("com.fenmeria.intent.action.NOT_REGISTERED");
			// The receiver is registered on the application context, so onDestroy must unregister
			// it from that same context.
			getApplicationContext().registerReceiver(broadcastReceiver, ff);
			
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver is null only when onCreate skipped the authenticated setup.
		if (broadcastReceiver != null) getApplicationContext().unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Called when the scroll state changes. Useful for discovering when the
	 * user begins dragging, when the pager is automatically settling to the
	 * current page, or when it is fully stopped/idle.
	 *
	 * @param state
	 * The new scroll state.
	 * @see ViewPager#SCROLL_STATE_IDLE
	 * @see ViewPager#SCROLL_STATE_DRAGGING
	 * @see ViewPager#SCROLL_STATE_SETTLING
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * This method will be invoked when the current page is scrolled, either
	 * as part
	 * of a programmatically initiated smooth scroll or a user initiated touch
	 * scroll.
	 *
	 * @param position
	 * Position index of the first page currently being displayed.
	 * Page position+1 will be visible if positionOffset is
	 * nonzero.
	 * @param positionOffset
	 * Value from [0, 1) indicating the offset from the page at
	 * position.
	 * @param positionOffsetPixels
	 * Value in pixels indicating the offset from position.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * This method will be invoked when a new page becomes selected.
	 * Animation is
	 * not necessarily complete.
	 *
	 * @param position
	 * Position index of the new selected page.
	 */
	@Override
	public void onPageSelected(int position) {
		// Only positions 0–3 exist as pages, so other values leave the title unchanged.
		if (position < 4) {
			mTitle = (String) mSectionsPagerAdapter.getPageTitle(position);

			setTitle(mTitle);
			AB.setTitle(mTitle);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * When the drawer is disabled, the toggle is null and the short-circuit test never calls it.
	 * Otherwise the toggle first gets the home button press. Only the settings item is handled
	 * here, and the method returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if ((!settingsInstance.getNavigationDrawerEnabled()) || !mDrawerToggle.onOptionsItemSelected(item)) {
			// Handle your other action bar items...
			int id = item.getItemId();
	        if (id == R.id.action_settings) {            
	        	Intent settingsActivity = new Intent(this, SettingsActivityNew.class);
				startActivity(settingsActivity);
	        }
		}
		return false;
	}

	// The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // drawer rows from here on lie after the divider
            int dividerPos = 6;
            // Positions 0 and 1 (the header and the first divider) open AboutActivity.
            if (position<2) {
            	//If AboutItem
                Intent settingsActivity = new Intent(TabScreenActivityCH.this, AboutActivity.class);
                startActivity(settingsActivity);
            } else {
	            int tabNo;
	            // Worked mapping: contacts 2→0, call log 3→1, phone 4→2, then past the divider
	            // settings 6→3 and log out 7→4.
	            if (position<dividerPos) {
	            	tabNo = position - 2;
	            } else {
	            	tabNo = position - 3;
	            }
	            int tabsCount = 4;
	            if (!messagingEnabled) {
	            	tabsCount = tabsCount-1;
	            }
	            if (!settingsInstance.getTabsContainSettings()) {
	            	tabsCount = tabsCount-1;
	            }
	            // With messaging on and settings in the tabs (tabsCount 4), the settings row
	            // selects tab 3. If settings is not in the tabs (tabsCount 3), tabNo 3 falls
	            // through to the switch and opens SettingsActivityNew instead.
	            if (messagingEnabled && (tabNo<tabsCount)) {
	            	selectTabsItem(tabNo);
	            } else {
	                // Without messaging there is no phone row, so tabNo is raised by one to line
	                // up with the case values.
	                switch (!messagingEnabled ? tabNo+1 : tabNo) {
	                case 3:
	                    Intent settingsActivity = new Intent(TabScreenActivityCH.this, SettingsActivityNew.class);
	    				startActivity(settingsActivity);
	                    break;
	                case 4:
	                	// Log out stops the service and finishes the activity. The return skips
	                	// closing the drawer because the screen is going away.
	                	stopS();
						finish();
						return;
	                }

	            }

	            // close the drawer
	            if (settingsInstance.getNavigationDrawerEnabled()) mDrawerLayout.closeDrawer(mDrawerList);
	        }
        }
    }
    
	/**
	 * Common entry point for tab changes from the tab strip, the drawer, onCreate and onNewIntent.
	 */
	protected void selectTabsItem(int position) {
		mViewPager.setCurrentItem(position);

		// This is the inverse of the drawer mapping: tabs 0–2 check rows 2–4, and tab 3 skips the
		// divider to check row 6.
		if (settingsInstance.getNavigationDrawerEnabled()) mDrawerList.setItemChecked(position < 3 ? position + 2 : position + 3, true);
		
		// Getting the title here also refreshes the tab highlight for the new position.
		mTitle = (String) mSectionsPagerAdapter.getPageTitle(position);
		setTitle(mTitle);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
    public static class Fila {
		ImageView icono;
		TextView titulo_itm;		
	}
    
    /**
     * The toggle exists only when the drawer is enabled, so syncState is guarded by the same
     * setting.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (settingsInstance.getNavigationDrawerEnabled()) mDrawerToggle.syncState();
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	// GlobalData.addCall suppresses the jump back to the call screen for one resume. It is
    	// cleared on every resume, so the next resume during a call redirects again.
    	if (GlobalData.inCall && !GlobalData.addCall) {
    		Intent intentInCallActivity = new Intent(this, InCallActivity.class);
    		intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
    		intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intentInCallActivity);
    	}
    	GlobalData.addCall = false;
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// Below API level 5, the framework does not route Back to onBackPressed, so the first Back
    	// press is forwarded here by hand.
    	if (Build.VERSION.SDK_INT < 5) {
    		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    			onBackPressed();
    		}
    	}    
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
    	// Back never finishes this activity. During a running call it returns to the call screen;
    	// otherwise it brings the home screen forward and leaves this task in the background.
    	if (GlobalData.CALL_RUNNING) {
    		Intent intentInCallActivity = new Intent(this, InCallActivity.class);
    		intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
    		intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intentInCallActivity);
    	} else {
	    	Intent setIntent = new Intent(Intent.ACTION_MAIN);
	    	setIntent.addCategory(Intent.CATEGORY_HOME);
	    	setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(setIntent);
    	}
    }

    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = true;

		// The number field exists only while the keypad fragment's view is in the layout. Hardware
		// digit, star and pound keys are appended to it and reported as handled; other keys go to
		// the superclass.
		EditText tv = (EditText) findViewById(R.id.tvNumberToDial);
		if (tv != null) {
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
				res = super.onKeyUp(keyCode, event);
				break;
			}
		} else {
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}
    
    protected void RefreshTabs(int selected) {
		// The tab views are set only when tabs are shown. All four are reset to the unselected
		// look, then the tab at `selected` gets its selected icon and colour. A value outside 0–3
		// leaves all four unselected.
		if (settingsInstance.getShowTabs()) {
			tab1_pic.setBackgroundResource(R.drawable.ic_tab_contacts_unselected);
			tab2_pic.setBackgroundResource(R.drawable.ic_tab_calllog_unselected);
			tab3_pic.setBackgroundResource(R.drawable.ic_tab_phone_unselected);
			tab4_pic.setBackgroundResource(R.drawable.ic_tab_settings_unselected);

			int col_unselected = getResources().getColor(R.color.tab_unselected_text);
			int col_selected = getResources().getColor(R.color.tab_selected_text);

			tab1_text.setTextColor(col_unselected);
			tab2_text.setTextColor(col_unselected);
			tab3_text.setTextColor(col_unselected);
			tab4_text.setTextColor(col_unselected);

			switch (selected) {
			case 0:
				tab1_pic.setBackgroundResource(R.drawable.ic_tab_contacts_selected);
				tab1_text.setTextColor(col_selected);
				break;
			case 1:
				tab2_pic.setBackgroundResource(R.drawable.ic_tab_calllog_selected);
				tab2_text.setTextColor(col_selected);
				break;
			case 2:
				tab3_pic.setBackgroundResource(R.drawable.ic_tab_phone_selected);
				tab3_text.setTextColor(col_selected);
				break;
			case 3:
				tab4_pic.setBackgroundResource(R.drawable.ic_tab_settings_selected);
				tab4_text.setTextColor(col_selected);
				break;
			}
		}
	}

	/**
	 * Tab strip views, assigned in onCreate only when the settings show tabs.
	 */
	View tab1;
	View tab1_pic;
	TextView tab1_text;
	View tab2;
	View tab2_pic;
	TextView tab2_text;
	View tab3;
	View tab3_pic;
	TextView tab3_text;
	View tab4;
	View tab4_pic;
	TextView tab4_text;

	protected void stopS() {
		// First broadcasts a timer-stop action, then stops the service. The service class is
		// resolved through Customization, so the customized service is the one stopped.
		Intent stopTimerIntent = new Intent("com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP");
		sendBroadcast(stopTimerIntent);
		Intent i = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
		ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
		i.setComponent(cn);
		i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
		stopService(i);
	}

	/**
	 * Builds the provisioner by reflection through Customization; the order of params_types must
	 * match params_instances and the constructor. It fetches the provisioning document and records
	 * success or failure in the provisioning schedule. Called from BackgroundTask.doInBackground,
	 * off the main thread.
	 */
	private TProvisioningResponse Provision() {

		Context appContext = this.getApplicationContext();
		Class[] params_types = {Context.class, String.class, String.class, String.class, String.class};
		Object[] params_instances = { appContext, DeviceID.getDeviceID(appContext), "data/data/com.fenmeria.supra/files/", getString(R.string.application_version_number), DeviceID.getPhoneName(appContext)};				
		SettingsProvisioner settingsProv = (SettingsProvisioner)Customization.getClassInstanceWithParams(appContext, R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner, params_types, params_instances);

		TProvisioningResponse res = settingsProv.getProvisioningDoc(1);

		if (res == TProvisioningResponse.EProvisioningOK) {
			settingsInstance.updateProvisioningSchedule(true);
		} else {
			settingsInstance.updateProvisioningSchedule(false);
		}
		return res;

	}

	private class BackgroundTask extends AsyncTask<String, Void, Void> {

		TProvisioningResponse result = TProvisioningResponse.EProvisioningNoResponse;
		/**
		 * onPostExecute checks this reference, so no dialog appears if the activity has been
		 * collected or is finishing.
		 */
		private final WeakReference<TabScreenActivityCH> tabScreenActivityWeakRef;

		public BackgroundTask(TabScreenActivityCH tabScreenActivity) {
			tabScreenActivityWeakRef = new WeakReference<TabScreenActivityCH>(tabScreenActivity);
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

			// Success shows nothing, and neither do failures other than an authentication failure.
			// An authentication failure shows an outdated-credentials message.
			if (tabScreenActivityWeakRef.get() != null && !tabScreenActivityWeakRef.get().isFinishing() && !result.equals(TProvisioningResponse.EProvisioningOK)) {

				if (result.equals(TProvisioningResponse.EProvisioningAuthFailed)) {

					InfoMessageObserver observer = new InfoMessageObserver() {
						@Override
						public void OnDaDismiss(DialogInterface dialog) {
							// Dismissing the message reactivates the service and closes this
							// screen.
							CiceroServiceSupra.reactivate(getApplicationContext());
							TabScreenActivityCH.this.finish();
						}
	
						@Override
						public void OnDaClick(DialogInterface dialog, int which) {
	
						}
					};
	
					InfoMessage infoMessage = new InfoMessage(TabScreenActivityCH.this, observer,
							R.string.app_name, R.string.outdated_credentials);
	
					infoMessage.Show();
				}
			}

		}

	}
	
    protected void onRegistrationStateChange(){
		   	// All three fragments exist at this point, because the receiver that calls this method
		   	// is registered only after onCreate creates them.
		   	contactsFragment.updateButtons();
		   	historyFragment.updateButtons();
		   	keypadFragment.updateButtons();
	   }

	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// A non-empty "dial_number" extra is dialled straight through DiallerHelper.
		String dial_num = i.getStringExtra("dial_number");
		if (dial_num!=null && dial_num.length()>0) {
            DiallerHelper.dial(this, dial_num, this, 1);
		}
        if (i!=null && i.getAction()!=null && i.getAction().equals("android.intent.action.CALL_PRIVILEGED") && i.getDataString()!=null) {
            // Strips "tel:" and decodes %23, %2B and %2C; for example, "tel:123%23" becomes
            // "123#". Numbers containing # or , are handed back out as ACTION_CALL, other
            // non-empty numbers dial in-app, and a bare "tel:" leaves an empty string that shows
            // the invalid-number toast.
            String numToDial = i.getDataString().substring("tel:".length()).replace("%23","#").replace("%2B","+").replace("%2C",",");
            if (numToDial.contains("#") || numToDial.contains(",")) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + numToDial));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            } else if (numToDial!=null && numToDial.length()!=0) {
                DiallerHelper.dial(this, numToDial, this, 1);
            } else {
                Toast.makeText(this, getString(R.string.invalid_num), Toast.LENGTH_LONG).show();
            }
        }

		// Only positive tab numbers switch pages. A missing extra gives -1, and 0 is ignored as
		// well.
		int selected_tab_no = i.getIntExtra("tab_screen_num", -1);
		if (selected_tab_no>0) {
			selectTabsItem(selected_tab_no);
		}
	}


	
}
