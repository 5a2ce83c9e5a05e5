/*
 * Shows the call history as a list loaded through a CursorLoader, either from the platform call
 * log or from the app's own call-log provider depending on the call-log storage setting, and
 * filtered by call type from the saved recents filter. onCreateView builds the views through
 * onCreate2, which wires the buttons, registers a content observer, starts loader 0 and creates
 * the adapter. onLoadFinished then swaps in the cursor and, on large screens, opens a nested
 * details fragment for the number held in curItem. Taps open details, long presses offer per-row
 * actions, and the menu can clear the log; content changes, a changed list setting on resume, and
 * updateButtons all restart loader 0 to requery.
 */
package com.fenmeria.supra.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeria.callloglib.CallLogControllerCicero;
import com.fenmeria.callloglib.CallLogControllerInterface;
import com.fenmeria.callloglib.CallLogControllerNative;
import com.fenmeria.callloglib.CiceroCallLogsCP;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.NotificationHelper;
import com.fenmeria.utils.RecentsAdapter;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.UIListObserver;

public class HistoryFragment  extends ListFragment implements AdapterView.OnItemLongClickListener,LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "TestFragment2";

    /**
     * Menu ids offset from Menu.FIRST. The VIEWBY values double as the recents filter stored in
     * UserSettings and read by onCreateLoader, so changing them changes how an already saved
     * filter is interpreted.
     */
    private static final int MENU_ITEM_CLEAR = Menu.FIRST + 1;
    private static final int MENU_ITEM_VIEWBY_ALL = Menu.FIRST + 2;
    private static final int MENU_ITEM_VIEWBY_OUTGOING = Menu.FIRST + 3;
    private static final int MENU_ITEM_VIEWBY_INCOMING = Menu.FIRST + 4;
    private static final int MENU_ITEM_VIEWBY_MISSED = Menu.FIRST + 5;

    /**
     * List adapter, created in onCreate2 with no cursor and fed by onLoadFinished and
     * onLoaderReset.
     */
    RecentsAdapter calls = null;
    /**
     * Optional listener told about selection and clicks on large screens; set by the host through
     * setObserver and may stay null.
     */
    UIListObserver listObserver = null;

    ViewGroup mainView = null;

    /**
     * Nested details pane, made visible only on large screens when nested list detail is enabled.
     */
    ViewGroup detailView = null;
    Settings settingsInstance = null;


    BroadcastReceiver broadcastReceiver;

    /**
     * Latest details fragment placed in the pane; a new one replaces it on each selection or load.
     */
    HistoryDetailsFragment detailsFragment = null;
    /**
     * Chosen once in onCreate2 from the call-log storage setting, with 0 selecting the native
     * controller; used for item lookup, delete and clear.
     */
    CallLogControllerInterface callLogControllerInterface = null;

    ListView myView = null;


    LinearLayout refreshMe;

    NotificationHelper helper;

    /**
     * Snapshot of the simple-lists setting that onResume compares against to decide whether to
     * reload.
     */
    boolean listCheck = false;

    Button btnAll = null;
    Button btnMissed = null;


    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be resolved here because onCreateView and onCreate2 read settingsInstance straight
        // away.
        settingsInstance = (Settings)Customization.getSingletonClassInstance(getActivity(),R.string.customization_com_fenmeria_settingsstoragelib_Settings,null,null);
        UserSettings.Initialize(getActivity());

        setHasOptionsMenu(true);

        // Makes the activity rebuild its menu so this fragment's onPrepareOptionsMenu can adjust
        // the shared action items.
        this.getActivity().supportInvalidateOptionsMenu();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.recent, container, false);

        // context must be set before onCreate2, which uses it for the resolver, fonts and adapter.
        context = getActivity();

        // Runs before the pane lookup so that myView is assigned before updateOrientation sets its
        // scrollbar position.
        onCreate2(rootView);

        this.mainView = (ViewGroup)rootView.findViewById(R.id.mainView) ;
        this.detailView = (ViewGroup)rootView.findViewById(R.id.details_fragment);

        currentOrientation = context.getResources().getConfiguration().orientation;
        updateOrientation(currentOrientation);

        // Hides the All/Missed toggle row; onCreate2 also skips attaching the toggle listeners in
        // this case.
        if (settingsInstance.getUseHistoryMissed() == false)
        {
            View v = rootView.findViewById(R.id.table1);
                v.setVisibility(View.GONE);
        }

        return rootView;
    }


    public void setObserver(UIListObserver aObserver)
    {
        this.listObserver = aObserver;
    }

    /**
     * Hides add, search and share, shows the settings and keypad icons only when the settings
     * allow them, and hides new-message when the floating button is off. Items not matched keep
     * the visibility they were inflated with.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.action_add);
        if (menuItem != null)
            menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null)
            menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.action_share);
        if (menuItem != null)
            menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.action_settings);
        if ((menuItem != null)&&(settingsInstance.showSettingABIcon()))
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.action_kepad);
        if ((menuItem != null)&&(settingsInstance.showKeypadABIcon()))
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.action_newmsg);
        if ((menuItem != null)&&(settingsInstance.getShowFAB() == false))
            menuItem.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.test_actions, menu);

        // Added in group 1 with id MENU_ITEM_CLEAR, which onOptionsItemSelected handles.
        MenuItem myMenu = menu.add(1, MENU_ITEM_CLEAR, 0, context.getString(R.string.call_logs_clear));
        myMenu.setIcon(android.R.drawable.ic_delete);

        super.onCreateOptionsMenu(menu, inflater);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId()  == R.id.action_kepad)
        {

            Intent keypadActivity = new Intent(context,
                    KeypadActivity.class);
            startActivity(keypadActivity);

        }
        else if ((item.getItemId() == MENU_ITEM_CLEAR)&&(callLogControllerInterface != null))
        {
            // The log is cleared only from the positive button of the confirmation dialog;
            // dismissing or cancelling does nothing.
            DecisionMessageObserver observer = new DecisionMessageObserver() {

                @Override
                public void OnDaDismiss(DialogInterface dialog) {

                }

                @Override
                public void OnDaClickPositive(DialogInterface dialog, int which)
                {
                    callLogControllerInterface.Clear(context);
                }

                @Override
                public void OnDaClickNegative(DialogInterface dialog, int which) {

                }

            };

            DecisionMessage decisionMessage = new DecisionMessage(context, observer, R.string.call_logs_clear, R.string.call_logs_clear_question, R.string.str_ok, R.string.str_cancel);
            decisionMessage.Show();
        }


        // The item is passed to super even after it was handled here, so the returned value comes
        // from the base implementation.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns the number in the adapter's first row and stores it in curItem. Returns null when
     * there is no adapter, the list is empty, or the number is empty or one of "-1" and "-2",
     * which this class treats as no selection everywhere.
     */
    private String getFirstItem()
    {

        if (calls == null) return null;
        if (calls.isEmpty()) return null;

        Cursor c = (Cursor)calls.getItem(0);
        if (c != null) {
            String number = c.getString(c
                    .getColumnIndex(CallLog.Calls.NUMBER));
            if ((number == null) || (number.length() <= 0))
                return null;
            if (number.equals("-1")) return null;
            if (number.equals("-2")) return null;

            curItem = number;
            return curItem;
        }

        return null;

    }

    /**
     * Last orientation applied, written by updateOrientation.
     */
    int currentOrientation;

    /**
     * On large screens with nested detail enabled, the list gets weight 2 in landscape and 1
     * otherwise, and the pane shows the current or first number. Otherwise the pane is hidden and
     * the scrollbar follows the forced-left setting. The weight is taken from the current
     * configuration rather than from aOrientation, and scroll bars are updated in both cases.
     */
    private void updateOrientation(int aOrientation) {
        currentOrientation = aOrientation;
        if (this.detailView != null) {
            if ((KeypadActivity.isTablet(context) && (settingsInstance.getHasNestedListDetail()))){
                int weight = 1;
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    weight = 2;
                }

                mainView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, weight));

                this.detailView.setVisibility(View.VISIBLE);

                // This is for multipanel device so set the scrollbar on the
                // left
                if (Build.VERSION.SDK_INT >= 11) {
                    // The scrollbar position API exists only from API 11, hence the version guard.
                    myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                }


                // Falls back to the first row. Before the first load the adapter has no cursor, so
                // this can stay null; onLoadFinished tries again.
                if (curItem == null)
                    curItem = getFirstItem();

                if (curItem != null) {

                    detailsFragment = new HistoryDetailsFragment();
                    detailsFragment.SetItem(curItem);
                    FragmentTransaction transaction = getChildFragmentManager()
                            .beginTransaction();

                    // commitAllowingStateLoss lets this run from configuration and load callbacks
                    // after state is saved, at the cost of the change being lost on restore.
                    transaction.replace(R.id.details_fragment, detailsFragment)
                            .commitAllowingStateLoss();

                }


            } else {

                this.detailView.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= 11) {
                    if (settingsInstance.getForceScrollBarOnLeft())
                        myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                    else
                        myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                }

                // Stops a hidden details fragment from contributing menu items.
                if (detailsFragment != null)
                    detailsFragment.setHasOptionsMenu(false);
            }
        }

        UpdateScrollBars();

    }



    Context context;
    /**
     * Binds the views and clears the missed-call counter and notification. Registers watcher for
     * contacts and the call log (unregistered in onDestroy), marks the toggle buttons from the
     * saved filter, starts loader 0, picks the call-log controller and builds the adapter. Needs
     * context and settingsInstance set first.
     */
    public void onCreate2(View rootView)
    {

        myView = (ListView)rootView.findViewById(android.R.id.list);
        refreshMe = (LinearLayout)rootView.findViewById(R.id.recentsScreen);

        UserSettings.Initialize(context);

        // Hides the header on one specific device model.
        if ((Build.MANUFACTURER.equals("Grandstream"))&&(Build.MODEL.contains("GXP2200"))) {
            TextView tv = (TextView)rootView.findViewById(R.id.header);
            tv.setVisibility(View.GONE);
        }

        // Opening the history counts as seeing missed calls, so the counter and flag are reset;
        // onResume repeats this.
        GlobalData.COUNTER = 0;

        helper = new NotificationHelper(context);
        helper.clearMissedCall();
        GlobalData.missedCallNotification = false;

        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, watcher);
        cr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, watcher);

        listCheck = UserSettings.getSimpleLists();


        myView.setOnItemLongClickListener(this);

        btnAll = (Button) rootView.findViewById(R.id.button_all);
        btnAll.setTypeface(RobotoFont.getLight(context));
        btnMissed = (Button) rootView.findViewById(R.id.button_missed);
        btnMissed.setTypeface(RobotoFont.getLight(context));

        // Any filter other than missed, including outgoing or incoming, marks All as active.
        if (UserSettings.getRecentsFilter() != MENU_ITEM_VIEWBY_MISSED)
        {
            btnAll.setBackgroundResource(R.drawable.twin_btn_left_active);
            btnMissed.setBackgroundResource(R.drawable.twin_btn_right_inactive);
        }
        else
        {
            btnAll.setBackgroundResource(R.drawable.twin_btn_left_inactive);
            btnMissed.setBackgroundResource(R.drawable.twin_btn_right_active);
        }

        if (settingsInstance.getUseHistoryMissed())
        {
            btnAll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    btnAll.setBackgroundResource(R.drawable.twin_btn_left_active);
                    btnMissed.setBackgroundResource(R.drawable.twin_btn_right_inactive);
                    UserSettings.setRecentsFilter(MENU_ITEM_VIEWBY_ALL);
                    // Restart rather than init, so that onCreateLoader builds the query again with
                    // the new filter.
                    getLoaderManager().restartLoader(0, null, HistoryFragment.this);
                }
            });

            btnMissed.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    btnAll.setBackgroundResource(R.drawable.twin_btn_left_inactive);
                    btnMissed.setBackgroundResource(R.drawable.twin_btn_right_active);
                    UserSettings.setRecentsFilter(MENU_ITEM_VIEWBY_MISSED);
                    getLoaderManager().restartLoader(0, null, HistoryFragment.this);
                }
            });
        }


        ImageButton btnFab = (ImageButton) rootView.findViewById(R.id.fab2);
        if (settingsInstance.getShowFAB())
        {
            btnFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent keypadActivity = new Intent(context,
                            KeypadActivity.class);
                    startActivity(keypadActivity);
                }
            });
        }
        else
        {
            // not Checked so don't show
            btnFab.setVisibility(View.GONE);
        }


        // Loader 0 is the only loader here; every requery in this class restarts this id.
        getLoaderManager().initLoader(0, null, this);

        if (callLogControllerInterface == null) {
            if (settingsInstance.getCallLogStorage() == 0)
                callLogControllerInterface = new CallLogControllerNative();
            else
                callLogControllerInterface = new CallLogControllerCicero();
        }


        // Mapped by position to the row views: CACHED_NAME to displayname and NUMBER to number.
        String[] fromColumns = new String[] { CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER };

        int[] toItems = { R.id.displayname, R.id.number };

        // Built with a null cursor; data arrives in onLoadFinished.
        calls = new RecentsAdapter(context, R.layout.recent_row, null,
                fromColumns, toItems, myView,callLogControllerInterface,this.getActivity());

        myView.setAdapter(calls);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate2. One unregister covers both URIs because the
        // same observer was registered for each.
        ContentResolver cr = context.getContentResolver();
        cr.unregisterContentObserver(watcher);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        GlobalData.COUNTER = 0;
        GlobalData.missedCallNotification = false;
        helper.clearMissedCall();

        // Requery only when the setting differs from the snapshot taken in onCreate2 or at the
        // last resume.
        if (UserSettings.getSimpleLists() != listCheck) {

            listCheck = UserSettings.getSimpleLists();
            getLoaderManager().restartLoader(0, null, this);

        }


        refreshMe.invalidate();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The row id is looked up in the active controller's store rather than read from the
        // list's own cursor.
        Cursor c = callLogControllerInterface.GetItemCursor(context, id);

        if (c != null) {
            String number = c.getString(c
                    .getColumnIndex(CallLog.Calls.NUMBER));
            if ((number == null) || (number.length() <= 0))
                return;
            if (number.equals("-1")) return;
            if (number.equals("-2")) return;
            curItem = number;

            // SetCurSelectedPos returns the previously selected position, or -1, and both the new
            // row and the old row are rebound in place through getView to move the highlight.
            int currentListIndex = myView.getFirstVisiblePosition();
            int lastSelection = calls.SetCurSelectedPos(position);

            myView.getAdapter().getView(position, v, myView);

            if (lastSelection > -1)
            {
                // Child views are indexed from the first visible row. For example, with the first
                // visible row at 10 and the previous selection at 13, child 3 is rebound.
                int offset = lastSelection - currentListIndex;
                View uv = myView.getChildAt(offset);
                myView.getAdapter().getView(lastSelection, uv, myView);
            }

            // Phones open a separate details activity with the number; large screens refresh the
            // nested pane when enabled and notify listObserver.
            if (KeypadActivity.isTablet(context) == false)
            {

                Intent intentTabActivity = new Intent(context,
                        HistoryDetailsActivity.class);

                intentTabActivity.putExtra("phoneNumber",
                        number);
                startActivity(intentTabActivity);
            }
            else
            {
                if (settingsInstance.getHasNestedListDetail()) {
                    detailsFragment = new HistoryDetailsFragment();
                    detailsFragment.SetItem(curItem);
                    FragmentTransaction transaction = getChildFragmentManager()
                            .beginTransaction();

                    transaction.replace(R.id.details_fragment, detailsFragment)
                            .commitAllowingStateLoss();
                }
                if (listObserver != null) {
                    listObserver.OnItemSelectionChanged(curItem, 1);
                    listObserver.OnItemClicked(1);
                }
            }
        }

    }




    /**
     * Reads the name and number from the row's text views and ignores the placeholder values
     * checked below. Builds a menu whose entries depend on video capability, messaging and the
     * online requirement, then dispatches the chosen index. Always returns true so the long press
     * is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {



        // Copied to a final value for the dialog listener; an id of 0 blocks deletion.
        final long itemID = id;

        TextView t = ((TextView) view.findViewById(R.id.number));
        TextView c = ((TextView) view.findViewById(R.id.displayname));
        String from = "";
        if (c != null)
            from = c.getText().toString();

        if (t != null) {

            final String number = t.getText().toString();


            if (number == null)
                return true;
            if (number.isEmpty())
                return true;

            if (number.equals("-1"))
                return true;
            if (number.equals("-2"))
                return true;
            // These are literal display texts compared as shown, so only those exact strings or
            // prefixes are skipped.
            if (number.equals("Anonymous"))
                return true;
            if (number.startsWith("Unavailable"))
                return true;
            if (number.startsWith("Private number"))
                return true;
            if (number.startsWith("Dolt nummer"))
                return true;
            if (number.startsWith("Okant nummer"))
                return true;

            CharSequence items[];

            // Video entries appear only when videoCaps is above 1 and no line is active; case 2
            // below tests the same condition again.
            if (((DiallerHelper.videoCaps(context) > 1)&&(UserSettings.getActiveLines() < 1)))
            {
                if (settingsInstance.getMessagingEnabled()) {

                    // When calls need registration and the service is not registered, the Call
                    // entry is left out.
                    if ((settingsInstance.getDisableCallActionIfNotOnline())&&(!ServiceInfo.getRegisteredState())) {

                        items = new CharSequence[]{context.getString(R.string.call_logs_delete_item), "Video Call","Send Message"};

                    } else {

                        items = new CharSequence[]{context.getString(R.string.call),context.getString(R.string.call_logs_delete_item), "Video Call","Send Message"};
                    }
                }
                else
                {
                    if ((settingsInstance.getDisableCallActionIfNotOnline())&&(!ServiceInfo.getRegisteredState())) {

                        items = new CharSequence[]{context.getString(R.string.call_logs_delete_item), "Video Call"};

                    } else {

                        items = new CharSequence[]{context.getString(R.string.call), context.getString(R.string.call_logs_delete_item), "Video Call"};
                    }
                }
            }
            else
            {
                if (settingsInstance.getMessagingEnabled()) {

                    if ((settingsInstance.getDisableCallActionIfNotOnline())&&(!ServiceInfo.getRegisteredState())) {

                        items = new CharSequence[]{context.getString(R.string.call_logs_delete_item), "Send Message"};

                    } else {

                        items = new CharSequence[]{context.getString(R.string.call),context.getString(R.string.call_logs_delete_item), "Send Message"};
                    }


                }
                else
                {
                    if ((settingsInstance.getDisableCallActionIfNotOnline())&&(!ServiceInfo.getRegisteredState())) {

                        items = new CharSequence[]{context.getString(R.string.call_logs_delete_item)};

                    } else {

                        items = new CharSequence[]{context.getString(R.string.call), context.getString(R.string.call_logs_delete_item)};
                    }


                }
            }

            // Shifts indexes when Call is left out, so the switch cases mean the same thing for
            // both lists. For example, the offline list [Delete, Video, Message] with Video tapped
            // gives 1 + 1 = case 2.
            final int callItemMissing = ((settingsInstance.getDisableCallActionIfNotOnline())&&(!ServiceInfo.getRegisteredState())) ? 1 : 0;
            DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item + callItemMissing) {
                        case 0:
                            DiallerHelper.dial(context, number,getActivity(),1);
                            break;

                        case 1:
                            if ((callLogControllerInterface != null) && (itemID != 0))
                                callLogControllerInterface.DeleteItem(context,itemID);
                            break;


                        // Index 2 is Video when video entries exist and Send Message otherwise, so
                        // the video condition is tested again to tell which.
                        case 2:

                            if (((DiallerHelper.videoCaps(context) > 1)&&(UserSettings.getActiveLines() < 1)))
                            {
                                DiallerHelper.dial(context, number,getActivity(),2);
                            }
                            else if (settingsInstance.getMessagingEnabled())
                            {
                                Intent forwardIntent;
                                forwardIntent = new Intent(context, NewMessageActivity.class);
                                forwardIntent.putExtra("com.cicero.message.number", number);
                                startActivity(forwardIntent);
                            }

                            break;

                        // Index 3 only occurs in the video-with-messaging list, where it is Send
                        // Message.
                        default:

                            if (settingsInstance.getMessagingEnabled())
                            {
                                Intent forwardIntent;
                                forwardIntent = new Intent(context, NewMessageActivity.class);
                                forwardIntent.putExtra("com.cicero.message.number", number);
                                startActivity(forwardIntent);
                            }

                            break;
                    }
                    dialog.dismiss();
                }
            };

            // The displayed name becomes the dialog title, and it is empty when the row has no
            // name view.
            MultiMessage multiMessage = new MultiMessage(context, from, items,
                    ls);
            multiMessage.Show();
        }

        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);

        // Only called when the hosting activity handles configuration changes itself; it lays out
        // the panes again for the new orientation.
        this.updateOrientation(config.orientation);

    }


    /**
     * The Handler is bound to the thread creating the fragment, so onChange runs there and can
     * touch views.
     */
    ContentObserver watcher = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Skips changes delivered while the fragment is not attached to an activity.
            if (HistoryFragment.this.isAdded()) {
                calls.Refresh();
                getLoaderManager().restartLoader(0, null, HistoryFragment.this);
                refreshMe.invalidate();
            }

        }
    };


    /**
     * Fast scroll is turned on only above 40 rows, that is 41 or more. API 11 and later keep the
     * thumb always visible, while older versions just enable it.
     */
    private void UpdateScrollBars() {
        if (myView == null)
            return;

        if (myView.getAdapter() == null)
            return;

        if (myView.getAdapter().getCount() > 40) {


            // Show the fast scroll if there are more than 40 entries
            if (Build.VERSION.SDK_INT > 10)
                myView.setFastScrollAlwaysVisible(true);
            else
                myView.setFastScrollEnabled(true);

        } else {

            if (Build.VERSION.SDK_INT > 10)
                myView.setFastScrollAlwaysVisible(false);
            else
                myView.setFastScrollEnabled(false);
        }
    }





    /**
     * ALL drops the selection entirely; outgoing, incoming and missed bind the matching CallLog
     * type to "type=?", for example MISSED_TYPE gives argument 3. Rows are sorted by the default
     * order, and the URI follows the same storage setting used to pick the controller.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String selection = "type=?";
        String[] selectionArgValues = new String[1];
        int filter = UserSettings.getRecentsFilter();
        switch (filter)
        {
            case MENU_ITEM_VIEWBY_ALL:
                selection = null;
                selectionArgValues = null;
                break;
            case MENU_ITEM_VIEWBY_OUTGOING:
                selectionArgValues[0] = String.valueOf(CallLog.Calls.OUTGOING_TYPE);
                break;
            case MENU_ITEM_VIEWBY_INCOMING:
                selectionArgValues[0] = String.valueOf(CallLog.Calls.INCOMING_TYPE);
                break;
            case MENU_ITEM_VIEWBY_MISSED:
                selectionArgValues[0] = String.valueOf(CallLog.Calls.MISSED_TYPE);
                break;
        }
        String SORT_ORDER = CallLog.Calls.DEFAULT_SORT_ORDER;
        Uri MY_URI;
        if (settingsInstance.getCallLogStorage() == 0) // default is 0
            MY_URI = android.provider.CallLog.Calls.CONTENT_URI;
        else
            MY_URI = CiceroCallLogsCP.CONTENT_URI;
        return new CursorLoader(context,MY_URI, null, selection, selectionArgValues, SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // swapCursor does not close the old cursor; the loader owns and closes it.
        calls.swapCursor(data);

        UpdateScrollBars();



        // Keeps the previous selection across reloads; row 0 is used only when nothing is selected
        // yet.
        if (curItem == null)
            curItem = getFirstItem();

        if (KeypadActivity.isTablet(context)) {
            if (curItem != null) {
                if (settingsInstance.getHasNestedListDetail()) {
                    detailsFragment = new HistoryDetailsFragment();
                    detailsFragment.SetItem(curItem);
                    FragmentTransaction transaction = getChildFragmentManager()
                            .beginTransaction();

                    transaction.replace(R.id.details_fragment, detailsFragment)
                            .commitAllowingStateLoss();
                }
                if (listObserver != null) {
                    listObserver.OnItemSelectionChanged(curItem, 1);
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        calls.swapCursor(null);
    }



    /**
     * Number of the selected entry, shared by clicks, loads and orientation updates to drive the
     * details pane.
     */
    String curItem;


    /**
     * Lets the host refresh the details pane and requery the list; the requery is skipped until
     * the adapter exists.
     */
    public void updateButtons()
    {

       if (detailsFragment != null)
            detailsFragment.updateButtons();


        if (calls != null) {

            calls.Refresh();
            getLoaderManager().restartLoader(0, null, HistoryFragment.this);
            if (refreshMe != null)
                refreshMe.invalidate();
        }
    }



}
