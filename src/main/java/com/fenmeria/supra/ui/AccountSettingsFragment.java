/*
 * Builds the account settings list in code and keeps it in step with the shared Settings object.
 * When the view is created, it initialises Settings and UserSettings, builds a PreferenceScreen
 * whose text and list values start from Settings, and binds that screen to its own ListView.
 * Before that, five keys ending in _submit are copied from Settings into the default
 * SharedPreferences, and onDestroy blanks them again. Each change goes through onPreferenceChange,
 * which writes some fields back to Settings and broadcasts a settings-change action. It then posts
 * to mHandler so that updatedSummary re-reads every summary from Settings.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.EditTextPrefScreen;
import com.fenmeria.utils.ListPrefScreen;
import com.fenmeria.utils.TextColorHelper;

/**
 * Acts as the change listener for every preference it creates; onPreferenceChange and
 * updatedSummary rely on the preference fields, so they only work after the screen has been built.
 */
public class AccountSettingsFragment  extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{

    private LinearLayout rootView;
    private TextView textView;
    private ListView preferenceView;

    /**
     * Host activity, set in onCreateView and used to build views and preferences and to send
     * broadcasts; it is null before onCreateView runs.
     */
    Context context;

    private static final String TAG = "AccountSettingsFragment";

    /**
     * Fetched in onCreate2 from Customization; every default value and summary on the screen is
     * read from it.
     */
    Settings settingsInstance = null;

    private static final int MENU_ITEM_DOWNLOAD_SETTINGS = Menu.FIRST;

    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    private static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
    private static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";

    /**
     * Preference objects created in createPreferenceHierarchy and kept so onPreferenceChange can
     * read their edit fields and updatedSummary can reset their summaries; they are null until the
     * screen is built.
     */
    EditTextPrefScreen usernamePref;
    EditTextPrefScreen passwordPref;
    EditTextPrefScreen authIDPref;
    EditTextPrefScreen domainPref;
    EditTextPrefScreen proxyPref;
    EditTextPrefScreen sipRegistrar;
    EditTextPrefScreen voicemailPref;
    EditTextPrefScreen expiresPref;
    ListPrefScreen sigProtocolPreferences;
    ListPrefScreen mediaProtocolPreferences;

    /**
     * creating a handler for updating summaries
     */
    Handler mHandler = new Handler() {
        // Any message triggers a full summary refresh; the message contents are ignored.
        @Override
        public void handleMessage(Message msg) {
            updatedSummary();
        }
    };


    /**
     * Takes no arguments; all shown values come from Settings once the view is created.
     */
    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's options-menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        mContainer = container;
        context = getActivity();
        // The layout is built entirely in code, so the inflater and container are only stored
        // here.
        return onCreate2();
    }
    /**
     * Builds the whole view, a vertical LinearLayout holding one ListView bound to the screen from
     * createPreferenceHierarchy; the order of steps matters because that method reads Settings.
     */
    public View onCreate2() {

        this.settingsInstance = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

        rootView = new LinearLayout(context);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);


        // creating title bar
        textView = new TextView(context);
        textView.setText(getString(R.string.settings_cat_account_title));
        textView.setTextAppearance(context, R.style.TitleBar);
        textView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);

        TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
                        .getDisplayMetrics());

        // Loads the XML preferences; the screen built in createPreferenceHierarchy later replaces
        // it through setPreferenceScreen.
        addPreferencesFromResource(R.xml.settings_preferences);

        preferenceView = new ListView(context);
        preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preferenceView.setPadding(10, 5, 10, 5);
        preferenceView.setId(android.R.id.list);
        preferenceView.setBackgroundColor(Color.TRANSPARENT);
        preferenceView.setCacheColorHint(0);
        preferenceView.setBackgroundColor(0xffffffff);


        // Both stores are initialised before createPreferenceHierarchy, because every starting
        // value and default there is read from settingsInstance.
        UserSettings.Initialize(context);
        settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");

        PreferenceScreen screen = createPreferenceHierarchy();
        // The screen is bound to this fragment's own ListView and its root adapter is set, since
        // the returned rootView holds no other list.
        screen.bind(preferenceView);
        preferenceView.setAdapter(screen.getRootAdapter());
        rootView.addView(preferenceView);

        // Makes the built screen the fragment's active preference screen, in place of the XML one.
        setPreferenceScreen(screen);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Blanks the five _submit keys so the copies made in createPreferenceHierarchy do not
        // persist after the screen is gone; they are filled from Settings again next time. Each
        // key uses its own synchronous commit.
        sharedPreferences.edit().putString("password_submit", "").commit();
        sharedPreferences.edit().putString("username_submit", "").commit();
        sharedPreferences.edit().putString("authid_submit", "").commit();
        sharedPreferences.edit().putString("domain_submit", "").commit();
        sharedPreferences.edit().putString("proxy_submit", "").commit();
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        // The menu comes from test_actions; each item is hidden only if present, since findItem
        // returns null for ids that are not in the menu.
        MenuItem item = menu.findItem(R.id.action_add);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_share);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.test_actions, menu);
    }

    /**
     * Builds the root screen in display order: a category header with an empty title, then
     * username, password, auth id, domain, proxy, registrar, signalling protocol, media protocol,
     * expires and voicemail.
     */
    private PreferenceScreen createPreferenceHierarchy() {


        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);


        PreferenceCategory cat2 = new PreferenceCategory(context);
        cat2.setTitle("");
        cat2.setLayoutResource(R.layout.categorylayout);

        root.addPreference(cat2);


        // The current Settings value is committed under the preference key before the preference
        // exists, because an edit preference loads a value persisted under its key in place of its
        // default, and this keeps that value equal to Settings.
        sharedPreferences.edit().putString("username_submit", this.settingsInstance.getUsername()).commit();
        usernamePref  = new EditTextPrefScreen(context);
        usernamePref.setKey("username_submit");
        usernamePref.setTitle(getString(R.string.settings_username));
        usernamePref.setDialogTitle(getString(R.string.settings_username));
        usernamePref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getUsername()));
        usernamePref.setDefaultValue(this.settingsInstance.getUsername());
        usernamePref.setOnPreferenceChangeListener(this);
        root.addPreference(usernamePref);

        // The password preference gets no summary, here or in updatedSummary, so its value never
        // shows in the list, and the edit field masks the typed characters.
        sharedPreferences.edit().putString("password_submit", this.settingsInstance.getPassword()).commit();
        passwordPref  = new EditTextPrefScreen(context);
        passwordPref.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordPref.setKey("password_submit");
        passwordPref.setTitle(getString(R.string.settings_password));
        passwordPref.setDialogTitle(getString(R.string.settings_password));
        passwordPref.setDefaultValue(this.settingsInstance.getPassword());
        passwordPref.setOnPreferenceChangeListener(this);
        root.addPreference(passwordPref);

        sharedPreferences.edit().putString("authid_submit", this.settingsInstance.getAuthId()).commit();
        authIDPref  = new EditTextPrefScreen(context);
        authIDPref.setKey("authid_submit");
        authIDPref.setTitle(R.string.settings_authname);
        authIDPref.setDialogTitle(R.string.settings_authname);
        authIDPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getAuthId()));
        authIDPref.setDefaultValue(this.settingsInstance.getAuthId());
        authIDPref.setOnPreferenceChangeListener(this);
        root.addPreference(authIDPref);

        sharedPreferences.edit().putString("domain_submit", this.settingsInstance.getRealm()).commit();
        domainPref  = new EditTextPrefScreen(context);
        domainPref.setKey("domain_submit");
        domainPref.setTitle(R.string.settings_preference_domain);
        domainPref.setDialogTitle(R.string.settings_preference_domain);
        domainPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getRealm()));
        domainPref.setDefaultValue(this.settingsInstance.getRealm());
        domainPref.setOnPreferenceChangeListener(this);
        root.addPreference(domainPref);

        sharedPreferences.edit().putString("proxy_submit", this.settingsInstance.getSipProxy()).commit();
        proxyPref  = new EditTextPrefScreen(context);
        proxyPref.setKey("proxy_submit");
        proxyPref.setTitle(R.string.settings_preference_proxy);
        proxyPref.setDialogTitle(R.string.settings_preference_proxy);
        proxyPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSipProxy()));
        proxyPref.setDefaultValue(this.settingsInstance.getSipProxy());
        proxyPref.setOnPreferenceChangeListener(this);
        root.addPreference(proxyPref);

        // Registrar and the keys after it are not seeded in SharedPreferences; a default value
        // applies only while nothing is persisted under the key, so a value saved earlier under
        // that key takes precedence over Settings.
        sipRegistrar = new EditTextPrefScreen(context);
        sipRegistrar.setKey("pref_sip_registrar");
        sipRegistrar.setTitle(R.string.settings_preference_registrar);
        sipRegistrar.setDialogTitle(R.string.settings_preference_registrar);
        sipRegistrar.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSipRegistrar()));
        sipRegistrar.setDefaultValue(this.settingsInstance.getSipRegistrar());
        sipRegistrar.setOnPreferenceChangeListener(this);
        root.addPreference(sipRegistrar);

        // Signalling Protocol List Settings
        sigProtocolPreferences  = new ListPrefScreen(context);
        sigProtocolPreferences.setKey("pref_sig_proto");
        sigProtocolPreferences.setTitle(R.string.settings_select_sigprotocol);
        sigProtocolPreferences.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSignalingProtocol()));
        // Entries are the labels shown and entry values the strings stored; the two arrays are
        // matched by index.
        sigProtocolPreferences.setEntries(R.array.sig_proto_items);
        sigProtocolPreferences.setEntryValues(R.array.sig_proto_items_values);
        sigProtocolPreferences.setDialogTitle(R.string.settings_select_sigprotocol);
        sigProtocolPreferences.setDefaultValue(this.settingsInstance.getSignalingProtocol());
        sigProtocolPreferences.setOnPreferenceChangeListener(this);
        root.addPreference(sigProtocolPreferences);

        mediaProtocolPreferences  = new ListPrefScreen(context);
        mediaProtocolPreferences.setKey("pref_media_protocol");
        mediaProtocolPreferences.setTitle(R.string.settings_select_mediaprotocol);
        mediaProtocolPreferences.setEntries(R.array.media_proto_items);
        mediaProtocolPreferences.setEntryValues(R.array.media_proto_items_values);
        mediaProtocolPreferences.setDialogTitle(R.string.settings_select_mediaprotocol);
        // Media protocol is an int in Settings and is stored as its decimal string, while the
        // summary shows its name: 1 becomes value "1" and summary "SRTP".
        mediaProtocolPreferences.setDefaultValue(String.valueOf(this.settingsInstance.getMediaProtocol()));
        mediaProtocolPreferences.setSummary(TextColorHelper.setSummaryColor(translateMediaProtocol(this.settingsInstance.getMediaProtocol())));
        mediaProtocolPreferences.setOnPreferenceChangeListener(this);
        root.addPreference(mediaProtocolPreferences);

        expiresPref = new EditTextPrefScreen(context);
        expiresPref.setKey("pref_expires");
        expiresPref.setTitle(R.string.settings_expires);

        expiresPref.setDialogTitle(R.string.settings_expires);
        // Expires is an int turned into text for both summary and default, so 600 becomes "600".
        expiresPref.setSummary(TextColorHelper.setSummaryColor(Integer.toString(this.settingsInstance.getExpires())));
        expiresPref.setDefaultValue(Integer.toString(this.settingsInstance.getExpires()));
        expiresPref.setOnPreferenceChangeListener(this);
        root.addPreference(expiresPref);

        voicemailPref = new EditTextPrefScreen(context);
        voicemailPref.setKey("pref_voip_voicemailnum");
        voicemailPref.setTitle(R.string.settings_voicemail);

        voicemailPref.setDialogTitle(R.string.settings_voicemail);
        voicemailPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getVoIPVoicemailNum()));
        voicemailPref.setDefaultValue(this.settingsInstance.getVoIPVoicemailNum());
        voicemailPref.setOnPreferenceChangeListener(this);
        root.addPreference(voicemailPref);

        return root;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Reports every click as handled.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Dispatches on the preference key. Returning true accepts the new value, while a key that
        // matches no branch leaves res false, so that preference keeps its old value.
        boolean res = false;
        if (preference.getKey().equals("toggle_cell_dial_options")) {
            // Throws NumberFormatException when the new value is not a decimal integer.
            UserSettings.setCellularDialling(Integer.parseInt(newValue.toString()));
            res = true;
        } else if (preference.getKey().equals("username_submit")) {
            // The text is read from the preference's edit field rather than from newValue, written
            // to Settings and kept as the new default, and a SETTINGS_CHANGE broadcast then
            // announces the change to receivers of that action.
            this.settingsInstance.setUsername(this.usernamePref.getEditText().getText().toString());
            this.usernamePref.setDefaultValue(this.usernamePref.getEditText().getText());
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("authid_submit")) {
            // Auth id, proxy, domain and password follow the same steps as username, each with its
            // own Settings setter.
            this.settingsInstance.setAuthId(this.authIDPref.getEditText().getText().toString());
            this.authIDPref.setDefaultValue(this.authIDPref.getEditText().getText());
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("proxy_submit")) {
            this.settingsInstance.setSipProxy(this.proxyPref.getEditText().getText().toString());
            this.proxyPref.setDefaultValue(this.proxyPref.getEditText().getText());
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("domain_submit")) {
            this.settingsInstance.setRealm(this.domainPref.getEditText().getText().toString());
            this.domainPref.setDefaultValue(this.domainPref.getEditText().getText());
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("pref_sig_proto")) {
            // Signalling protocol, media protocol, registrar, expires and voicemail are not
            // written to Settings here; for these keys the only action is the broadcast.
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("pref_media_protocol")) {
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("password_submit")) {
            this.settingsInstance.setPassword(this.passwordPref.getEditText().getText().toString());
            this.passwordPref.setDefaultValue(this.passwordPref.getEditText().getText());
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        }  else if (preference.getKey().equals("pref_sip_registrar")) {
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("pref_expires")) {
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        } else if (preference.getKey().equals("pref_voip_voicemailnum")) {
            Intent i = new Intent();
            i.setAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
            context.sendBroadcast(i);
            res = true;
        }
        // Posted for every change, accepted or not; the refresh runs later on the handler's
        // thread, after this listener has returned.
        mHandler.sendEmptyMessage(0);
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item that reaches the fragment is reported as handled, with no further
        // action.
        return true;
    }
    /**
     * trying to update the summary
     */
    private void updatedSummary()
    {
        usernamePref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getUsername()));
        authIDPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getAuthId()));
        proxyPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSipProxy()));
        sipRegistrar.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSipRegistrar()));
        domainPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getRealm()));
        expiresPref.setSummary(TextColorHelper.setSummaryColor(Integer.toString(this.settingsInstance.getExpires())));
        voicemailPref.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getVoIPVoicemailNum()));
        sigProtocolPreferences.setSummary(TextColorHelper.setSummaryColor(this.settingsInstance.getSignalingProtocol()));
        mediaProtocolPreferences.setSummary(TextColorHelper.setSummaryColor(translateMediaProtocol(this.settingsInstance.getMediaProtocol())));

    }

    /**
     * Maps 0 to "RTP" and 1 to "SRTP"; any other number, such as 2 or -1, gives an empty string.
     */
    private String translateMediaProtocol(int protocol) {
        String result = "";
        switch (protocol) {
            case 0:
                result = "RTP";
                break;
            case 1:
                result = "SRTP";
                break;
        }
        return result;
    }


}
