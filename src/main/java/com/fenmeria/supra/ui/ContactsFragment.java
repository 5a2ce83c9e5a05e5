/*
 * Shows the device's contacts that have a display name and a phone number as an alphabetical list
 * with letter section headers, plus an optional list of starred contacts, switched by two buttons.
 * A background task runs two contacts-provider queries. The first caches round avatars for
 * contacts with a photo, and the second builds entries that look those avatars up. The UI thread
 * then copies the results into the shown lists and into unfiltered snapshots. Search text
 * re-queries the provider synchronously into the shown list, and clearing the text restores the
 * snapshot. A content observer restarts the fetch when contacts change; taps open details in an
 * activity on phones or in a nested child fragment on tablets, and long presses offer view, edit,
 * delete and star actions.
 */
package com.fenmeria.supra.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.contacts.EntryAdapter;
import com.fenmeria.contacts.EntryItem;
import com.fenmeria.contacts.Item;
import com.fenmeria.contacts.SectionItem;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.RoundedAvatarDrawable;
import com.fenmeria.utils.UIListObserver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click and long-click listener for both list views, so each handler first picks
 * the list and the adapter from inFavourites.
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Adapter for the all-contacts list. It is replaced whenever a fetch starts or the unfiltered
     * list is restored, so an older reference may no longer be the one bound to myView.
     */
    EntryAdapter adapter;
    /**
     * Adapter for the starred list, replaced under the same conditions as adapter.
     */
    EntryAdapter adapterFav;
    /**
     * Entry last tapped, or the first entry as a default. It picks which contact the tablet detail
     * pane shows after a fetch or a relayout.
     */
    EntryItem curItem = null;
    ViewGroup mainView = null;
    ViewGroup detailView = null;
    int currentOrientation;
    /**
     * Child fragment in the details pane; a new one is created each time the pane's contact
     * changes.
     */
    ContactsDetailsFragment detailsFragment = null;
    Settings settingsInstance = null;
    UIListObserver listObserver = null;
    // Lists
    ArrayList<Item> favourites = new ArrayList<Item>();
    /**
     * Unfiltered snapshot of the starred entries. Only FetchContactsTask fills it, and it is
     * copied back into favourites when the search text becomes empty.
     */
    ArrayList<Item> favouritesFull = new ArrayList<Item>();
    /**
     * Worker-thread output of fetchContactsIntoArray for starred contacts. The UI thread reads it
     * only in onPostExecute, after the worker has finished.
     */
    ArrayList<Item> favouritesBackground = new ArrayList<Item>();
    /**
     * Entries and section headers bound to myView. Click positions index straight into it, so it
     * must stay in step with the adapter's rows.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Worker-thread output for the full list. It is kept apart from items so the shown list is not
     * changed while a fetch runs.
     */
    ArrayList<Item> itemsBackground = new ArrayList<Item>();
    /**
     * Unfiltered snapshot of the full list with its headers, used to restore items when the search
     * text is cleared.
     */
    ArrayList<Item> fullList = new ArrayList<Item>();
    /**
     * Avatar cache keyed by the contact _ID parsed to int. Only photoCheck fills it and photoGet
     * only reads it; onCreate2 recreates it empty.
     */
    HashMap<Integer, RoundedAvatarDrawable> photoBook = null;
    // context
    Context context;
    // Widgets
    LinearLayout refreshMe;
    ProgressBar progressBar = null;
    Button delButton = null;
    ImageButton searchButton = null;
    View search_layout = null;
    TextView no_res;
    ListView myView = null;
    ListView lViewFav = null;
    EditText edt;
    ConnectivityChecker cc;
    // primitives
    boolean executing = false;
    /**
     * True while the starred list is shown. It decides which list applyFilter, the click handlers
     * and onSaveInstanceState act on.
     */
    boolean inFavourites = false;
    /**
     * First visible row of the shown list. It is recorded on click, long click and state save, and
     * restored onto myView in onResume.
     */
    int currentListIndex;
    /**
     * Last text applied by applyFilter. A call with the same text does nothing, so this value has
     * to match what the lists actually show.
     */
    String searchFilter = "";
    private static final String TAG = "TestFragment";
    private static final int KEYBOARD_RETURN = 5;
    private static final int CREATE_CONTACT = 1001;
    private static final int EDIT_CONTACT = 1006;
    private static final int HM_REFRESH = 1;
    private static final int HM_REFRESH_FAV = 2;
    Button btnAll = null;
    Button btnFavs = null;
    /**
     * Letter of the last section header emitted. nameCheck compares against it, and the fetch
     * methods reset it to empty before each query so the first row always opens a section.
     */
    String holdingLetter = "";
    String holdingLetterFav = "";
    /**
     * Built with a Handler on the thread that creates the fragment, so onChange is delivered on
     * that thread's looper. It starts a fresh fetch only while the fragment is attached and no
     * fetch is running.
     */
    ContentObserver watcher = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (isAdded() && !executing) {
                new FetchContactsTask().execute();
            }
        }
    };
    /**
     * Refreshes a list after a synchronous search. It first shows or hides the no-results label,
     * then notifies the adapter chosen by msg.what.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The label follows the full-list adapter's count, even when the starred list is the
            // one being refreshed.
            if (adapter.getCount() == 0 && no_res != null) {
                no_res.setVisibility(View.VISIBLE);
                no_res.setTypeface(RobotoFont.getLight(context));
            } else {
                no_res.setVisibility(View.GONE);
            }
            final int what = msg.what;
            switch (what) {
                case HM_REFRESH:
                    adapter.notifyDataSetChanged();

                    // Invalidating the list's parent makes it redraw with the new rows.
                    if (myView.getParent() instanceof View) {
                        ((View) myView.getParent()).invalidate();
                    }
                    break;
                case HM_REFRESH_FAV:
                    adapterFav.notifyDataSetChanged();
                    if (lViewFav.getParent() instanceof View) {
                        ((View) lViewFav.getParent()).invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * Plain factory: the fragment takes no arguments, and all set-up happens in onCreate and
     * onCreateView.
     */
    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add its items to the action bar through onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        SavedData savedData = null;
        // Lists, filter and mode kept across an activity recreation are reused, so onCreate2 can
        // rebind them instead of querying the provider again. They come back through the support
        // activity's custom instance; its own instance holds the fragment state.
        if (getActivity().getLastCustomNonConfigurationInstance() != null) {
            savedData = (SavedData) getActivity().getLastCustomNonConfigurationInstance();
        }
        if (savedData != null) {
            items = savedData.getSavedItems();
            favourites = savedData.getFavItems();
            fullList = savedData.getSavedFullList();
            favouritesFull = savedData.getSavedFavouritesFull();
            executing = savedData.isSavedExecution();
            inFavourites = savedData.isShowingFavs();
            searchFilter = savedData.getSearchString();
        }
        // Settings is obtained once per fragment instance from Customization and is read
        // throughout, so it must be set before onCreateView runs.
        if (settingsInstance == null) {
            settingsInstance = (Settings) Customization.getSingletonClassInstance(getActivity(),
                    R.string.customization_com_fenmeria_settingsstoragelib_Settings, null,
                    null);
        }
    }

    /**
     * Carrier for state kept across activity recreation. The constructor stores the list
     * references it is given rather than copies, so the restored fragment shares those lists.
     */
    private class SavedData {
        ArrayList<Item> savedItems;
        ArrayList<Item> favItems;
        ArrayList<Item> savedFullList;
        ArrayList<Item> savedFavouritesFull;
        boolean savedExecution;
        boolean showingFavs;
        String savedSearchString = "";

        private SavedData(ArrayList<Item> aItems, ArrayList<Item> aFavItems, boolean aExecuting,
                boolean favsShowing, String aSearchString, ArrayList<Item> aFullList,
                ArrayList<Item> aFavouritesFull) {

            savedItems = aItems;
            savedExecution = aExecuting;
            favItems = aFavItems;
            showingFavs = favsShowing;
            savedSearchString = aSearchString;
            savedFullList = aFullList;
            savedFavouritesFull = aFavouritesFull;
        }

        public ArrayList<Item> getSavedItems() {
            return savedItems;
        }

        public boolean isSavedExecution() {
            return savedExecution;
        }

        public ArrayList<Item> getFavItems() {
            return favItems;
        }

        public boolean isShowingFavs() {
            return showingFavs;
        }

        public String getSearchString() {
            return savedSearchString;
        }

        public ArrayList<Item> getSavedFullList() {
            return savedFullList;
        }

        public ArrayList<Item> getSavedFavouritesFull() {
            return savedFavouritesFull;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts, container, false);
        // context must be set before onCreate2, which uses it for adapters, fonts and the content
        // resolver.
        context = getActivity();
        // onCreate2 finds the list views that updateOrientation below relies on, so it must run
        // first.
        onCreate2(rootView);
        mainView = (ViewGroup) rootView.findViewById(R.id.mainView);
        detailView = (ViewGroup) rootView.findViewById(R.id.details_fragment);
        currentOrientation = context.getResources().getConfiguration().orientation;
        updateOrientation(currentOrientation);
        // Hides the all/starred button bar when favorites are turned off in settings.
        if (!settingsInstance.getUseContactFavorites()) {
            rootView.findViewById(R.id.table1).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * The observer receives selection and click events on tablets. It may be null, and every call
     * site checks for that.
     */
    public void setObserver(UIListObserver aObserver) {
        listObserver = aObserver;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the filter is reset to empty. If a filter was applied,
        // this restores the unfiltered snapshot of the shown list; the search field's text is left
        // as it is.
        applyFilter("");
        MenuItem addItem = menu.findItem(R.id.action_add);
        if (addItem != null) {
            addItem.setVisible(true);
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The action-bar search shows only when the in-layout search field is not in use, so
            // one search input is visible at a time.
            searchItem.setVisible(!settingsInstance.useEditTextSearch());
        }

        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            shareItem.setVisible(false);
        }

        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        if (settingsItem != null && settingsInstance.showSettingABIcon()) {
            settingsItem.setVisible(true);
        }
        MenuItem keypadItem = menu.findItem(R.id.action_kepad);
        if (keypadItem != null && settingsInstance.showKeypadABIcon()) {
            keypadItem.setVisible(false);
        }
        MenuItem newMsgItem = menu.findItem(R.id.action_newmsg);
        if (newMsgItem != null && !settingsInstance.getShowFAB()) {
            newMsgItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.test_actions, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Binds the SearchView to the activity's searchable configuration. The listener below
        // filters on every text change.
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        searchItem.setIcon(R.drawable.ic_menu_action_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Returning true tells the SearchView the submit was handled, so it does not
                // perform its default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters; applyFilter skips text identical to the last applied
                // filter.
                applyFilter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns the first entry in items that is not a section header, or null when items is empty
     * or holds only headers.
     */
    private EntryItem getFirstItem() {
        EntryItem firstItem = null;
        for (Item item : items) {
            if (!item.isSection()) {
                firstItem = (EntryItem) item;
                break;
            }
        }
        return firstItem;
    }

    /**
     * Lays out the list and detail panes. Orientation is read from the current resources
     * configuration; aOrientation is only stored.
     */
    private void updateOrientation(int aOrientation) {
        currentOrientation = aOrientation;
        if (detailView != null) {
            // The two-pane layout needs both a tablet and the nested list-detail setting; in any
            // other case the detail pane is hidden.
            if (KeypadActivity.isTablet(context) && settingsInstance.getHasNestedListDetail()) {
                // The list pane's layout weight is 1 in portrait and 2 in landscape. The share of
                // width it gets also depends on the weight the detail pane has in the layout.
                int weight = 1;
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    weight = 2;
                }
                mainView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight));
                detailView.setVisibility(View.VISIBLE);
                // setVerticalScrollbarPosition exists from API 11 onward, hence the version check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                    lViewFav.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                }
                // With nothing tapped yet, the pane shows the first contact. If the list is still
                // empty, no details fragment is placed.
                if (curItem == null) {
                    curItem = getFirstItem();
                }
                if (curItem != null) {
                    detailsFragment = new ContactsDetailsFragment();
                    // subtitle is parsed as the contact id, so it must hold a decimal number or
                    // parseLong throws.
                    detailsFragment.SetItem(Long.parseLong(curItem.subtitle), curItem.fav);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // commitAllowingStateLoss lets this run even after the activity state was
                    // saved, at the cost that the transaction may be lost on restore.
                    transaction.replace(R.id.details_fragment, detailsFragment)
                            .commitAllowingStateLoss();
                }
            } else {
                detailView.setVisibility(View.GONE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Outside the two-pane layout, a setting chooses which side the scroll bar
                    // sits on.
                    if (settingsInstance.getForceScrollBarOnLeft()) {
                        myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                        lViewFav.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                    } else {
                        myView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                        lViewFav.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                    }
                }
                // The hidden details fragment stops contributing action-bar items.
                if (detailsFragment != null) {
                    detailsFragment.setHasOptionsMenu(false);
                }
            }
        }
        // Runs in both layouts so fast scroll matches the current row counts.
        UpdateScrollBars();
    }

    /**
     * Binds views and listeners, then either rebinds retained lists or starts a fetch. It runs
     * from onCreateView each time the view is created.
     */
    @SuppressLint("UseSparseArrays")
    public void onCreate2(View rootView) {
        myView = (ListView) rootView.findViewById(R.id.list);
        myView.setOnItemClickListener(this);
        myView.setOnItemLongClickListener(this);

        lViewFav = (ListView) rootView.findViewById(R.id.list_fav);
        lViewFav.setOnItemClickListener(this);
        lViewFav.setOnItemLongClickListener(this);

        refreshMe = (LinearLayout) rootView.findViewById(R.id.linearRefresh);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // A zero cache color hint makes the list scroll without a solid cache background color.
        myView.setCacheColorHint(0);
        String make = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL;
        // For one specific manufacturer and model only, the list background is white below API 17
        // and transparent from 17 on.
        if (make.equals("samsung") && model.equals("GT-I9300")) {
            if (Build.VERSION.SDK_INT < 17)
                myView.setBackgroundColor(Color.WHITE);
            else
                myView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The avatar cache starts empty on every view creation, so the next query reloads photos.
        photoBook = new HashMap<Integer, RoundedAvatarDrawable>();

        cc = new ConnectivityChecker(context, "data/data/com.fenmeria.supra/files/");

        // The remembered scroll position starts at the top on every view creation.
        currentListIndex = 0;

        // Retained lists are reused only when they are non-empty and no fetch was running.
        // Otherwise a fetch starts, and its onPostExecute binds fresh adapters.
        if (items.size() > 0 && !executing) {
            adapter = new EntryAdapter(context, items);
            myView.setAdapter(adapter);

            adapter.notifyDataSetChanged();
            adapter.setUpTheSections(items);
            adapterFav = new EntryAdapter(context, favourites);
            lViewFav.setAdapter(adapterFav);
            adapterFav.notifyDataSetChanged();
            UpdateScrollBars();
            // Shows the list that was active before recreation.
            if (inFavourites) {
                myView.setVisibility(View.GONE);
                lViewFav.setVisibility(View.VISIBLE);
            } else {
                myView.setVisibility(View.VISIBLE);
                lViewFav.setVisibility(View.GONE);
            }
        } else {
            new FetchContactsTask().execute();
        }
        btnAll = (Button) rootView.findViewById(R.id.button_all);
        btnAll.setTypeface(RobotoFont.getLight(context));
        btnFavs = (Button) rootView.findViewById(R.id.button_favs);
        btnFavs.setTypeface(RobotoFont.getLight(context));
        // Only with favorites enabled do the twin buttons get state backgrounds here and click
        // handlers below.
        if (settingsInstance.getUseContactFavorites()) {
            if (!inFavourites) {
                btnAll.setBackgroundResource(R.drawable.twin_btn_left_active);
                btnFavs.setBackgroundResource(R.drawable.twin_btn_right_inactive);
            } else {
                btnAll.setBackgroundResource(R.drawable.twin_btn_left_inactive);
                btnFavs.setBackgroundResource(R.drawable.twin_btn_right_active);
            }
        }

        search_layout = rootView.findViewById(R.id.search_layout);
        no_res = (TextView) rootView.findViewById(R.id.no_results);

        // In-layout search mode uses an EditText with search and clear buttons. Otherwise the
        // search row is hidden and the action-bar SearchView does the filtering.
        if (settingsInstance.useEditTextSearch()) {
            edt = (EditText) rootView.findViewById(R.id.searchheader);
            edt.setTypeface(RobotoFont.getThin(context));
            delButton = (Button) rootView.findViewById(R.id.buttonDel);
            searchButton = (ImageButton) rootView.findViewById(R.id.buttonSearch);
            // Each text change filters the shown list; the other two callbacks are not needed.
            edt.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    applyFilter(s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
            // searchFilter already holds this text, so both the watcher's call and the explicit
            // call below leave the retained lists as they are.
            edt.setText(searchFilter);
            applyFilter(searchFilter);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher, which restores the unfiltered snapshot
                    // of the shown list. The field then collapses back behind the search button
                    // and the keyboard is hidden.
                    edt.setText("");
                    edt.setVisibility(View.GONE);
                    delButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                    // Hides the no-results label again when the full list has rows.
                    if (adapter.getCount() > 0 && no_res != null)
                        no_res.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                    // Opening search clears any old text first, then focuses the field and toggles
                    // the soft keyboard.
                    edt.setText("");
                    edt.setVisibility(View.VISIBLE);
                    edt.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            // The field starts collapsed, with only the search button visible.
            delButton.setVisibility(View.GONE);
            edt.setVisibility(View.GONE);
        } else {
            if (search_layout != null)
                search_layout.setVisibility(View.GONE);
        }
        if (settingsInstance.getUseContactFavorites()) {
            btnAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the text field in use, clearing it fires the watcher while inFavourites
                    // still names the list being left, so that list is the one reset. The
                    // applyFilter call below then finds searchFilter already empty and returns.
                    btnAll.setBackgroundResource(R.drawable.twin_btn_left_active);
                    btnFavs.setBackgroundResource(R.drawable.twin_btn_right_inactive);
                    if (settingsInstance.useEditTextSearch()) {
                        edt.setText("");
                    }
                    inFavourites = false;
                    myView.setVisibility(View.VISIBLE);
                    lViewFav.setVisibility(View.GONE);
                    applyFilter("");
                }
            });
            btnFavs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the all-contacts button for the starred list, with the same order
                    // between clearing the text and switching inFavourites.
                    btnAll.setBackgroundResource(R.drawable.twin_btn_left_inactive);
                    btnFavs.setBackgroundResource(R.drawable.twin_btn_right_active);
                    if (settingsInstance.useEditTextSearch()) {
                        edt.setText("");
                    }
                    inFavourites = true;
                    myView.setVisibility(View.GONE);
                    lViewFav.setVisibility(View.VISIBLE);
                    applyFilter("");
                }
            });
        }

        ImageButton btnFab = (ImageButton) rootView.findViewById(R.id.fab2);
        // The floating button opens the keypad screen; when the setting is off, the button is
        // hidden instead.
        if (settingsInstance.getShowFAB()) {
            btnFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent keypadActivity = new Intent(context, KeypadActivity.class);
                    startActivity(keypadActivity);
                }

            });
        } else {
            btnFab.setVisibility(View.GONE);
        }
        // With notifyForDescendants true, changes under any contacts URI below this one reach
        // watcher. onDestroy unregisters it.
        context.getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, watcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the observer from starting fetches after the fragment is gone.
        context.getContentResolver().unregisterContentObserver(watcher);
    }

    /**
     * Runs on the AsyncTask worker thread and fills only the background lists, photoBook and the
     * holding letters. The photo query runs first because photoGet, used by the second query, only
     * reads the cache.
     */
    @SuppressLint("InlinedApi")
    private void fetchContactsIntoArray() {
        // The thumbnail column is requested only from API 11 on, where it exists.
        String[] PROJECTIONIMG = {
            ContactsContract.Contacts._ID
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            PROJECTIONIMG = new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
        }

        // Both queries list only contacts that have a name and a phone number.
        String SELECTIONIMG = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";

        // The photo filter tests the columns each API level provides: PHOTO_FILE_ID from 14, the
        // thumbnail and photo URIs from 11, and only PHOTO_ID before that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_FILE_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else {
            SELECTIONIMG += " AND " + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL";
        }
        String SORTORDERIMG = ContactsContract.Contacts._ID;
        ContentResolver crimg = context.getContentResolver();
        Cursor curimg = crimg.query(ContactsContract.Contacts.CONTENT_URI, PROJECTIONIMG,
                SELECTIONIMG, null, SORTORDERIMG);

        // Cache the avatars of contacts that have a photo
        if (curimg.getCount() > 0) {
            // Each row with a photo goes through photoCheck, which skips ids already in the cache.
            while (curimg.moveToNext()) {
                // _ID is parsed to int because photoBook is keyed by Integer.
                int id = Integer.parseInt(curimg.getString(curimg
                        .getColumnIndex(ContactsContract.Contacts._ID)));
                photoCheck(id, curimg);
            }
        }
        curimg.close();

        // The background lists are rebuilt from scratch on each fetch. The UI thread reads them
        // only in onPostExecute, after this method returns.
        itemsBackground.clear();
        favouritesBackground.clear();
        String[] PROJECTION = {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            PROJECTION = new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
        }
        // Reset so the first row of the sorted result opens a section.
        holdingLetterFav = "";
        holdingLetter = "";
        String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
        // Case-insensitive name order keeps names that differ only in ASCII case together, which
        // nameCheck needs to emit one header per letter run.
        String SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null,
                SORTORDER);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int fav = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
                // Starred contacts are also added to the starred list, without section headers.
                if (fav == 1) {
                    favouritesBackground.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)),
                            fav));
                }
                // A new first letter emits a header before the entry; for example, rows Bob, bea,
                // Carl give B, Bob, bea, C, Carl.
                if (nameCheck(name)) {
                    itemsBackground.add(new SectionItem(holdingLetter));
                    itemsBackground.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)), fav));
                } else
                    itemsBackground.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)), fav));
            }
        }
        cur.close();

    }

    /**
     * Synchronous search called from applyFilter on the UI thread. It writes items directly and
     * rebuilds headers, and leaves the starred lists and fullList alone.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void fetchContactsIntoArraySearch(String search) {
        String[] PROJECTIONIMG = {
            ContactsContract.Contacts._ID
        };
        // The text is wrapped as %text% and bound as a selection argument, so it matches anywhere
        // in the name. A % or _ typed by the user keeps its LIKE meaning.
        String[] searchArgs = {
            "%" + search + "%"
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            PROJECTIONIMG = new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
        }
        String SELECTIONIMG = "LOWER("
                + ContactsContract.Contacts.DISPLAY_NAME
                + ") LIKE ? and "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " = '1'";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_FILE_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else {
            SELECTIONIMG += " AND " + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL";
        }
        String SORTORDERIMG = ContactsContract.Contacts._ID;
        ContentResolver crimg = context.getContentResolver();
        Cursor curimg = crimg.query(ContactsContract.Contacts.CONTENT_URI, PROJECTIONIMG,
                SELECTIONIMG, searchArgs, SORTORDERIMG);

        if (curimg.getCount() > 0) {
            while (curimg.moveToNext()) {
                int id = Integer.parseInt(curimg.getString(curimg
                        .getColumnIndex(ContactsContract.Contacts._ID)));
                photoCheck(id, curimg);
            }
        }
        curimg.close();
        // items is emptied before the query; applyFilter has already invalidated the adapter.
        items.clear();
        String[] PROJECTION = {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            PROJECTION = new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
        }
        // Only the full-list letter is reset, since this method emits headers only into items.
        holdingLetter = "";
        String SELECTION = "LOWER("
                + ContactsContract.Contacts.DISPLAY_NAME
                + ") LIKE ? and "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " = '1'";
        String SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, searchArgs,
                SORTORDER);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int fav = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
                if (nameCheck(name)) {
                    items.add(new SectionItem(holdingLetter));
                    items.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)), fav));
                } else
                    items.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)), fav));
            }
        }
        cur.close();
    }

    /**
     * Returns true when aName starts a new section, and then stores its upper-cased first letter
     * in holdingLetter. The comparison ignores case, and any non-letter first character maps to
     * "#". Starting from "": "Bob" gives b against "", so B is stored and the result is true;
     * "bea" gives b against b and returns false; "9 Lives" gives # against b, so # is stored and
     * the result is true. aName must be non-empty or charAt throws. Only the previous row is
     * compared, so a letter run split by another run gets a second header.
     */
    private boolean nameCheck(String aName) {
        boolean changed = true;
        char firstLetter = aName.charAt(0);
        if (!java.lang.Character.isLetter(firstLetter))
            aName = "#";

        if (!aName.substring(0, 1).toLowerCase().equals(holdingLetter.toLowerCase())) {
            holdingLetter = aName.substring(0, 1).toUpperCase();
        } else
            changed = false;

        return changed;
    }

    /**
     * Returns the cached avatar for id, or loads one from the cursor's current row and caches it.
     * The 50 dp size is converted to pixels for the screen density, for example 100 px at density
     * 2.0, and the result is cast down to int. A null load is not cached, so that contact is tried
     * again on the next query.
     */
    private RoundedAvatarDrawable photoCheck(int id, Cursor cursor) {
        RoundedAvatarDrawable photo = photoBook.get(id);
        if (photo == null) {
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context
                    .getResources().getDisplayMetrics());
            int height = width;
            photo = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(context, cursor,
                    width, height);
            if (photo != null) {
                photoBook.put(id, photo);
            }
        }

        return photo;
    }

    /**
     * Cache lookup only. It returns null for a contact without a cached avatar, which is why the
     * photo query has to run first.
     */
    private RoundedAvatarDrawable photoGet(int id) {
        RoundedAvatarDrawable photo = photoBook.get(id);
        return photo;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the platform's insert-contact screen. onActivityResult ignores the
        // result.
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(intent, CREATE_CONTACT);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Every request code, including CREATE_CONTACT and EDIT_CONTACT, falls to default and
        // returns.
        switch (reqCode) {
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        // Starts the background service class named through Customization whenever the checker
        // reports it is not running. The intent carries an explicit component and a file-path
        // extra.
        if (!cc.isMyServiceRunning(Customization.getClassDefinition(context,
                R.string.customization_com_fenmeria_supra_CiceroServiceSupra).getName())) {
            Intent serviceIntent = new Intent(
                    "com.fenmeria.supra.CiceroServiceSupra.SERVICE");
            ComponentName cn = new ComponentName(context, Customization.getClassDefinition(context,
                    R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
            serviceIntent.setComponent(cn);
            serviceIntent.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
            context.startService(serviceIntent);
        }

        // Restores the saved scroll position, always onto the all-contacts list.
        myView.setSelectionFromTop(currentListIndex, 0);
        if (settingsInstance.useEditTextSearch()) {
            // Setting the text to itself fires the watcher. applyFilter re-queries only if this
            // text differs from searchFilter.
            edt.setText(edt.getText());
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is kept in a field rather than in outState, so it lasts only as long as
        // this instance.
        if (!inFavourites)
            currentListIndex = myView.getFirstVisiblePosition();
        else
            currentListIndex = lViewFav.getFirstVisiblePosition();
    }

    /**
     * Deletes each aggregate contact whose _ID matches, through its lookup URI. A failure on one
     * row is printed and the loop continues. The lists are not changed here; any refresh comes
     * from watcher.
     */
    private void deleteContact(long contactID) {
        String SELECTION = ContactsContract.Contacts._ID + " =?";
        String[] selectionArgs = {
                Long.toString(contactID)
        };
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, SELECTION,
                selectionArgs, null);
        while (cur.moveToNext()) {
            try {
                String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                cr.delete(uri, null, null);
            } catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
    }

    /**
     * Sets the starred flag to 1 or 0 on the contact URI built from its id. Like deleteContact, it
     * leaves any list refresh to watcher.
     */
    private void starContact(boolean add, long contactID) {
        ContentValues newValues;
        if (add) {
            newValues = new ContentValues();
            newValues.put(ContactsContract.RawContacts.STARRED, 1);
        } else {
            newValues = new ContentValues();
            newValues.put(ContactsContract.RawContacts.STARRED, 0);
        }
        context
                .getContentResolver()
                .update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID), newValues,
                        null, null);
    }

    /**
     * Synchronous search over starred contacts, called from applyFilter. It caches matching
     * avatars, then fills favourites with plain entries and no section headers.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void fetchFavouritesSearch(String aSearch) {
        String[] PROJECTIONIMG = {
            ContactsContract.Contacts._ID
        };
        String[] searchArgs = {
            "%" + aSearch + "%"
        };
        // Uses the same name and phone filter as the full search, plus STARRED = 1.
        String SELECTIONIMG = "LOWER("
                + ContactsContract.Contacts.DISPLAY_NAME
                + ") LIKE ? and "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " = '1' AND "
                + ContactsContract.Contacts.STARRED + " = '1'";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_FILE_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            SELECTIONIMG += " AND (" + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL OR "
                    + ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL)";
        } else {
            SELECTIONIMG += " AND " + ContactsContract.Contacts.PHOTO_ID + " IS NOT NULL";
        }
        String SORTORDERIMG = ContactsContract.Contacts._ID;

        ContentResolver crimg = context.getContentResolver();
        Cursor curimg = crimg.query(ContactsContract.Contacts.CONTENT_URI, PROJECTIONIMG,
                SELECTIONIMG, searchArgs, SORTORDERIMG);

        if (curimg.getCount() > 0) {
            while (curimg.moveToNext()) {
                int id = Integer.parseInt(curimg.getString(curimg
                        .getColumnIndex(ContactsContract.Contacts._ID)));
                photoCheck(id, curimg);
            }
        }
        curimg.close();

        favourites.clear();

        String[] PROJECTION = {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED,
        };
        holdingLetterFav = "";
        String SELECTION = "LOWER("
                + ContactsContract.Contacts.DISPLAY_NAME
                + ") LIKE ? and "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " IS NOT NULL AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " = '1' AND "
                + ContactsContract.Contacts.STARRED + " = '1'";
        String SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, searchArgs,
                SORTORDER);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int fav = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
                if (fav == 1) {
                    favourites.add(new EntryItem(name, id, photoGet(Integer.parseInt(id)), fav));
                }
            }
        }
        cur.close();
    }

    /**
     * Ignores taps on section headers. For an entry, it records the scroll position and current
     * item, redraws the newly and previously selected rows, then opens details. On phones that is
     * an activity; on tablets it is the nested details fragment plus observer callbacks. The two
     * branches differ only in which list view and adapter they use.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        // position indexes the list being shown, so the backing list is chosen the same way as the
        // visible view.
        ArrayList<Item> listItems = items;
        if (inFavourites)
            listItems = favourites;
        if (!listItems.get(position).isSection()) {
            if (!inFavourites) {
                currentListIndex = myView.getFirstVisiblePosition();
                EntryItem item = (EntryItem) listItems.get(position);
                curItem = item;

                // The returned value is used as a list position, with anything below 0 meaning
                // none. Only the two affected rows are redrawn, not the whole list.
                int lastSelection = adapter.SetCurSelectedPos(position);
                myView.getAdapter().getView(position, view, myView);
                if (lastSelection > -1) {
                    // getChildAt takes an index among the visible rows, so the first visible
                    // position is subtracted; for example, position 12 with row 10 at the top is
                    // child 2. An off-screen row gives null, which getView then receives as the
                    // convert view.
                    View prevSelectionView = myView.getChildAt(lastSelection - currentListIndex);
                    myView.getAdapter().getView(lastSelection, prevSelectionView, myView);
                }

                // Phones open a separate details activity, with the contact id and the starred
                // flag as extras.
                if (!KeypadActivity.isTablet(context)) {
                    Intent intentTabActivity = new Intent(context, ContactsDetailsActivity.class);
                    intentTabActivity.putExtra("contactID", Long.parseLong(item.subtitle));
                    intentTabActivity.putExtra("contactFav", item.fav);
                    startActivity(intentTabActivity);
                } else {
                    if (settingsInstance.getHasNestedListDetail()) {
                        detailsFragment = new ContactsDetailsFragment();
                        detailsFragment.SetItem(Long.parseLong(item.subtitle), item.fav);
                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.details_fragment, detailsFragment)
                                .commitAllowingStateLoss();
                    }
                    // On tablets the observer hears about the selection even when no nested pane
                    // is used.
                    if (listObserver != null) {
                        listObserver.OnItemSelectionChanged(item, 0);
                        listObserver.OnItemClicked(0);
                    }

                }
            } else {
                // Same flow as above, for the starred list and its adapter.
                currentListIndex = lViewFav.getFirstVisiblePosition();
                EntryItem item = (EntryItem) listItems.get(position);
                curItem = item;

                int lastSelection = adapterFav.SetCurSelectedPos(position);
                lViewFav.getAdapter().getView(position, view, lViewFav);
                if (lastSelection > -1) {
                    View prevSelectionView = lViewFav.getChildAt(lastSelection - currentListIndex);
                    lViewFav.getAdapter().getView(lastSelection, prevSelectionView, lViewFav);
                }
                if (!KeypadActivity.isTablet(context)) {
                    Intent intentTabActivity = new Intent(context, ContactsDetailsActivity.class);
                    intentTabActivity.putExtra("contactID", Long.parseLong(item.subtitle));
                    intentTabActivity.putExtra("contactFav", item.fav);
                    startActivity(intentTabActivity);
                } else {
                    if (settingsInstance.getHasNestedListDetail()) {
                        detailsFragment = new ContactsDetailsFragment();
                        detailsFragment.SetItem(Long.parseLong(item.subtitle), item.fav);
                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.details_fragment, detailsFragment)
                                .commitAllowingStateLoss();
                    }
                    if (listObserver != null) {
                        listObserver.OnItemSelectionChanged(item, 0);
                        listObserver.OnItemClicked(0);
                    }

                }
            }
        }
    }

    /**
     * Offers actions for a contact entry in a dialog titled with its name; headers and entries
     * without a title get no dialog. It always returns true, which consumes the long press so
     * onItemClick does not also run.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        ArrayList<Item> listItems = items;
        if (inFavourites)
            listItems = favourites;
        EntryItem item = null;
        if (!listItems.get(position).isSection()) {
            if (!inFavourites) {
                currentListIndex = myView.getFirstVisiblePosition();
                item = (EntryItem) listItems.get(position);
            } else {
                currentListIndex = lViewFav.getFirstVisiblePosition();
                item = (EntryItem) listItems.get(position);
            }
        }
        if (item != null && item.title != null) {

            final long contactID = Long.parseLong(item.subtitle);
            final boolean favFlag = item.fav > 0;

            // This local array shadows the items field for the rest of the block.
            CharSequence[] items;
            // The fourth option, add to or remove from starred, exists only with favorites
            // enabled, so case 3 below can only be chosen then.
            if (settingsInstance.getUseContactFavorites()) {
                if (item.fav > 0)
                    items = new CharSequence[] {
                            context.getString(R.string.contacts_view_item),
                            context.getString(R.string.contacts_edit_item),
                            context.getString(R.string.contacts_delete_item),
                            context.getString(R.string.contacts_remove_from_fav_item)
                    };
                else
                    items = new CharSequence[] {
                            context.getString(R.string.contacts_view_item),
                            context.getString(R.string.contacts_edit_item),
                            context.getString(R.string.contacts_delete_item),
                            context.getString(R.string.contacts_add_to_fav_item)
                    };
            } else {
                items = new CharSequence[] {
                        context.getString(R.string.contacts_view_item),
                        context.getString(R.string.contacts_edit_item),
                        context.getString(R.string.contacts_delete_item)
                };
            }

            DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
                // Here item is the chosen option index, shadowing the outer EntryItem.
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            // Option 0 opens the in-app details activity.
                            Intent intentTabActivity = new Intent(context,
                                    ContactsDetailsActivity.class);
                            intentTabActivity.putExtra("contactID", contactID);
                            intentTabActivity.putExtra("contactFav", favFlag ? 1 : 0);
                            startActivity(intentTabActivity);
                            break;
                        case 1:
                            // Option 1 opens the contact URI with ACTION_VIEW in whatever app
                            // handles it. onActivityResult ignores the result.
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI, contactID));
                            startActivityForResult(viewIntent, EDIT_CONTACT);
                            break;
                        case 2:
                            // Option 2 asks for confirmation and deletes only on the positive
                            // button; dismiss and negative do nothing.
                            DecisionMessageObserver observer = new DecisionMessageObserver() {

                                @Override
                                public void OnDaDismiss(DialogInterface dialog) {

                                }

                                @Override
                                public void OnDaClickPositive(DialogInterface dialog,
                                        int which) {
                                    deleteContact(contactID);
                                }

                                @Override
                                public void OnDaClickNegative(DialogInterface dialog,
                                        int which) {

                                }
                            };
                            DecisionMessage decisionMessage = new DecisionMessage(
                                    context,
                                    observer,
                                    R.string.contacts_delete_contact,
                                    R.string.contacts_delete_contacts_msg,
                                    R.string.str_ok,
                                    R.string.str_cancel);

                            decisionMessage.Show();
                            break;
                        case 3:
                            // Option 3 flips the starred flag captured when the dialog opened.
                            starContact(favFlag ? false : true, contactID);
                            break;
                    }
                    // Every choice closes the options dialog; the delete confirmation is shown as
                    // its own dialog first.
                    dialog.dismiss();
                }
            };
            MultiMessage multiMessage = new MultiMessage(context, item.title, items, ls);
            multiMessage.Show();
        }

        return true;

    }

    /**
     * Shared filter step for both search inputs and for the list switch buttons. Non-empty text
     * re-queries the provider on the calling thread into the shown list and posts a refresh. Empty
     * text copies the unfiltered snapshot back and binds a new adapter. For example, typing a and
     * then an runs two queries, and clearing restores fullList. Text equal to searchFilter does
     * nothing.
     */
    private void applyFilter(CharSequence text) {
        String newFilter = text.toString();
        if (searchFilter.compareTo(newFilter) != 0) {
            searchFilter = newFilter;

            if (!inFavourites) {
                if (text.length() > 0) {

                    // The adapter is invalidated before its list is cleared and refilled by the
                    // query.
                    adapter.notifyDataSetInvalidated();
                    fetchContactsIntoArraySearch(text.toString());

                    // Headers are rebuilt in the adapter before the handler's notify runs.
                    adapter.setUpTheSections(items);
                    // The notify is posted rather than called, so it runs on a later pass of the
                    // handler's looper.
                    mHandler.sendEmptyMessage(HM_REFRESH);

                } else {
                    // Until the first fetch completes the snapshot is empty, and the shown list
                    // stays filtered.
                    if (fullList != null && fullList.size() > 0) {
                        items.clear();
                        items.addAll(fullList);
                        // A new adapter is bound rather than notifying the old one.
                        // UpdateScrollBars has to come after setAdapter because it reads the bound
                        // adapter's count.
                        adapter = new EntryAdapter(context, items);
                        myView.setAdapter(adapter);
                        UpdateScrollBars();
                        adapter.notifyDataSetChanged();
                        adapter.setUpTheSections(items);
                    }

                }
            } else {
                if (text.length() > 0) {

                    adapterFav.notifyDataSetInvalidated();
                    fetchFavouritesSearch(text.toString());

                    mHandler.sendEmptyMessage(HM_REFRESH_FAV);

                } else {
                    // Same restore for the starred list; an empty starred snapshot leaves
                    // favourites unchanged.
                    if (favouritesFull != null && favouritesFull.size() > 0) {
                        favourites.clear();
                        favourites.addAll(favouritesFull);
                        adapterFav = new EntryAdapter(context, favourites);
                        lViewFav.setAdapter(adapterFav);
                        UpdateScrollBars();
                        adapterFav.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        updateOrientation(config.orientation);
    }

    /**
     * Loads all contacts off the UI thread. onPreExecute and onPostExecute run on the UI thread
     * and touch the shown lists and views, while doInBackground only fills the background lists
     * and the avatar cache. onCreate2 and watcher start it.
     */
    private class FetchContactsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Set before the work begins so watcher does not start a second fetch meanwhile.
            executing = true;

            // The fresh adapters wrap the same items and favourites lists that onPostExecute
            // refills. They are set on the views only at that point.
            adapter = new EntryAdapter(context, items);
            adapterFav = new EntryAdapter(context, favourites);
        }

        @Override
        protected Void doInBackground(String... args) {
            // If the fragment was detached before the worker ran, nothing is loaded.
            if (isAdded()) {
                fetchContactsIntoArray();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, the fetched rows are left unused.
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                executing = false;

                // The shown list and its snapshot get the same entries in separate ArrayLists, so
                // a later search that clears items leaves fullList intact.
                items.clear();
                fullList.clear();
                items.addAll(itemsBackground);
                fullList.addAll(itemsBackground);
                // Binding here rather than in onPreExecute keeps the views on their old data until
                // the new rows are in place.
                myView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                adapter.setUpTheSections(items);

                favourites.clear();
                favouritesFull.clear();
                favourites.addAll(favouritesBackground);
                favouritesFull.addAll(favouritesBackground);
                lViewFav.setAdapter(adapterFav);
                adapterFav.notifyDataSetChanged();
                UpdateScrollBars();

                // On tablets the pane shows the last tapped contact, or the first entry, and the
                // observer is told of that selection.
                if (curItem == null) {
                    curItem = getFirstItem();
                }
                if (KeypadActivity.isTablet(context) && curItem != null) {
                    if (settingsInstance.getHasNestedListDetail()) {
                        detailsFragment = new ContactsDetailsFragment();
                        detailsFragment.SetItem(Long.parseLong(curItem.subtitle), curItem.fav);
                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.details_fragment, detailsFragment)
                                .commitAllowingStateLoss();
                    }
                    if (listObserver != null) {
                        listObserver.OnItemSelectionChanged(curItem, 0);
                    }

                }
            }
        }
    }

    /**
     * Turns fast scroll on for a list with more than 40 adapter rows and off otherwise; for
     * example, 41 rows turns it on and 40 turns it off. From API 11 the fast-scroll thumb is
     * forced always visible; before that it is only enabled. A list without an adapter is skipped.
     */
    private void UpdateScrollBars() {
        if (myView != null && myView.getAdapter() != null) {
            if (myView.getAdapter().getCount() > 40) {
                if (android.os.Build.VERSION.SDK_INT > 10)
                    myView.setFastScrollAlwaysVisible(true);
                else
                    myView.setFastScrollEnabled(true);
            } else {
                if (android.os.Build.VERSION.SDK_INT > 10)
                    myView.setFastScrollAlwaysVisible(false);
                else
                    myView.setFastScrollEnabled(false);
            }
        }
        if (lViewFav != null && lViewFav.getAdapter() != null) {
            if (lViewFav.getAdapter().getCount() > 40) {
                if (android.os.Build.VERSION.SDK_INT > 10)
                    lViewFav.setFastScrollAlwaysVisible(true);
                else
                    lViewFav.setFastScrollEnabled(true);
            } else {
                if (android.os.Build.VERSION.SDK_INT > 10)
                    lViewFav.setFastScrollAlwaysVisible(false);
                else
                    lViewFav.setFastScrollEnabled(false);
            }
        }
    }

    /**
     * Forwards to the most recently created details fragment, if any, even when its pane is
     * hidden.
     */
    public void updateButtons() {
        if (detailsFragment != null) {
            detailsFragment.updateButtons();
        }
    }
}
