/*
 * Shows the sign-in screen, or skips it when the stored settings already mark the user
 * authenticated; in that case it starts the background service and the tab screen, then finishes.
 * Otherwise onCreate prefills the fields from intent extras, wires the optional terms,
 * show-password, dial and forgot-password views, and styles the text. A sign-in click checks the
 * data connection, the two fields and the terms box before calling login(). login() may switch
 * servers for names of the form "##!name@server", stores the credentials and hands them to the
 * validation activity. The dialogPopped flag is set when an InfoMessage is shown and cleared by
 * that message's observer, so a second message is not stacked on a visible one.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.RobotoFont;

/* Login screen class */
public class LoginActivity extends Activity implements View.OnClickListener {

    EditText usernameEdit; // EditText to type in the username
    EditText passwordEdit; // EditText to type in the password
    /**
     * Username taken from the launching intent's extras, possibly rewritten with the server prefix
     * in onCreate, then placed in usernameEdit.
     */
    String user; // Reserve user name
    String pass; // Reserve pass
    /**
     * Address that was in force before a server switch; when an intent starts this activity with
     * it in the extras, onCreate writes it back to settings.
     */
    String origServer;
    Button loginBtn; // button Login
    ProgressDialog dialog;
    ConnectivityChecker connectivityChecker; // Check connectivity status
    AlertDialog alertDialog;

    /**
     * Optional terms box, looked up by the chkRememberPassword id; when present, sign-in requires
     * it to be checked.
     */
    CheckBox acceptTC = null;
    CheckBox chk_show_pass = null;
    TextView numberToDial;

    /** Flag if dialog pops up */
    public boolean dialogPopped = false;
    public boolean loginAttempted = false;

    /**
     * Settings singleton obtained through Customization in onCreate; the server address and
     * credentials are read and written through it, so it must be set before any click is handled.
     */
    Settings settingsInstance = null;

    /**
     * Creates login_screen layout
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_screen);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!KeypadActivity.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        settingsInstance =
            (Settings)Customization.getSingletonClassInstance(this, R.string.customization_com_fenmeria_settingsstoragelib_Settings,null, null);

        // Already authenticated: skip the form entirely, start the service and the tab screen, and
        // finish so this screen leaves the back stack.
        if (settingsInstance.getAuthenticated())
        {
            // Start the service
            Intent i = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
            // The service class is resolved through Customization, so the explicit component
            // follows whatever class that customization resource names.
            ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
            i.setComponent(cn);
            i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
            startService(i);

            Intent intentTabActivity = new Intent(this, Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //Clear activities on top of it
            //pass true to deliver provision data
            intentTabActivity.putExtra("provision", true);
            startActivity(intentTabActivity);
            finish();

            // Returning here means none of the form setup below runs for an activity that is
            // already finishing.
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user = extras.getString("user");
            pass = extras.getString("pass");
            origServer = extras.getString("origServer");
            // A present origServer means the stored address was switched by login(). The prefixed
            // user name is rebuilt from that address so a retry resolves to the same server, and
            // then the original address is restored.
            if(origServer != null)
            {
                String serverDomain = settingsInstance.getCCMSAddress();

                if (serverDomain.equals("http://auth.provider.example:7777"))
                {
                    // Change the user name if necessary
                    user = "##!" + user + "@cv";
                }
                else if (serverDomain.startsWith("https://"))
                {
                    int idx = serverDomain.indexOf(".carrier.example");
                    // idx > 0 requires the carrier domain to be present after some host text;
                    // otherwise the user name is left unchanged.
                    if (idx > 0)
                    {
                        // Drops the 8-character https scheme prefix and keeps the host part before
                        // the carrier domain; a host "test1" with user "alice" gives
                        // "##!alice@test1".
                        serverDomain = serverDomain.substring(8, idx);
                        // Change the user name if necessary
                        user = "##!" + user + "@" + serverDomain;
                    }
                }

                settingsInstance.setCCMSAddress(origServer);
                // Cleared so that a later login() sends an origServer only when it set one itself.
                origServer = null;
            }
        }

        TextView versionTextView = (TextView) findViewById(R.id.login_sub_title);
        // The version label is optional in the layout and is filled only when found.
        if (versionTextView!=null)
        {
            versionTextView.setText(getString(R.string.app_name) + " " + getString(R.string.application_version_number));
            versionTextView.setTypeface(RobotoFont.getLight(this));
        }

        // Check connectivity of the device
        connectivityChecker = new ConnectivityChecker(this, "data/data/com.fenmeria.supra/files/");

        usernameEdit = (EditText) findViewById(R.id.txtUserName);
        passwordEdit = (EditText) findViewById(R.id.txtPassword);

        // Tints the background drawable of both text fields with one fixed color, using SRC_ATOP.
        int color = Color.parseColor("#a064dc");
        usernameEdit.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        passwordEdit.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Views looked up here may be absent from a layout. If the dial view is missing, the
        // exception is caught and printed, and the fields assigned before the failure keep their
        // values.
        try
        {
            acceptTC = (CheckBox) findViewById(R.id.chkRememberPassword);
            chk_show_pass = (CheckBox)findViewById(R.id.chk_show_pass);
            numberToDial = (TextView) findViewById(R.id.login_ring_base_number);
            numberToDial.setOnClickListener(this);
            numberToDial.setText(Html.fromHtml(getString(R.string.login_ring_base_number)));
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // The terms link is wired only when the terms box exists, because onClick opens the full
        // terms from that link.
        if (acceptTC != null) {

            TextView termsAndConditions = (TextView) findViewById(R.id.txttandc);
            termsAndConditions.setText(Html.fromHtml(getString(R.string.terms_str)));
            termsAndConditions.setOnClickListener(this);
        }

        if (chk_show_pass !=null)
        {
            // Checked switches the field to the bare password variation, and unchecked restores
            // the text-class password type.
            chk_show_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                /* (non-Javadoc)
                 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
                 */
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked)
                    {
                        // Without the text class the password is not masked
                        passwordEdit.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    else
                    {
                        passwordEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }

                }
            });
        }


        // Ready to log in
        loginBtn = (Button) findViewById(R.id.buttonSignIn);
        // Moves focus to the button both normally and in touch mode, so neither text field starts
        // focused.
        loginBtn.requestFocus();
        loginBtn.requestFocusFromTouch();
        loginBtn.setOnClickListener(this);

        // With no extras these are null, and TextView shows null as empty text.
        usernameEdit.setText(user);
        passwordEdit.setText(pass);
        Button forgotPassword = (Button) findViewById(R.id.button_forgot_pass);
        if (forgotPassword!=null) {
            forgotPassword.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                // Opens the forgot-password URL resource in whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_forgot_password)));
                startActivity(browserIntent);
            }
       });
        }

        ((TextView)findViewById(R.id.login_title)).setTypeface(RobotoFont.getRegular(this));
        ((TextView)findViewById(R.id.login_username_title)).setTypeface(RobotoFont.getLight(this));
        usernameEdit.setTypeface(RobotoFont.getLight(this));
        usernameEdit.setTextColor(android.graphics.Color.BLACK);
        ((TextView)findViewById(R.id.login_password_title)).setTypeface(RobotoFont.getLight(this));
        passwordEdit.setTypeface(RobotoFont.getLight(this));
        passwordEdit.setTextColor(android.graphics.Color.BLACK);

        loginBtn.setTypeface(RobotoFont.getLight(this));
        if (forgotPassword != null)
            forgotPassword.setTypeface(RobotoFont.getLight(this));

    }

    /**
     * Below API level 5, a first back press is routed by hand to onBackPressed. On every level the
     * empty onBackPressed leaves back with no effect here, and the event still goes to super.
     */
    @Override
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

    /**
     * Empty override, so back does not leave the login screen.
     */
    public void onBackPressed()
    {

    }

    /**
     * Stores the credentials and starts the login validation
     * */
    private void login() {

        // Lifts all StrictMode checks for the calling thread; the policy stays in force after this
        // method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        // Surrounding whitespace is dropped before the values are stored and sent.
        String userName  = usernameEdit.getText().toString().trim();
        String password  = passwordEdit.getText().toString().trim();

        // The redirect form is "##!name@server"; for example "##!alice@cv" logs in as "alice" on
        // the fixed auth server.
        if (userName.startsWith("##!")) {
            int idx = userName.indexOf('@');

            // Requires an '@' with at least one character after it. Because the prefix holds no
            // '@', idx is at least 3, and an '@' right after the prefix gives an empty user name.
            if ((idx > 0) && (userName.length() > idx + 1)) {
                String user = userName.substring(3, idx);
                String ccms = userName.substring(idx + 1);
                String ccmsAddress;

                // The suffix "cv", in any case, maps to the fixed auth address; any other suffix
                // becomes an https host in the carrier domain.
                if (ccms.compareToIgnoreCase("cv") == 0)
                    ccmsAddress = "http://auth.provider.example:7777";
                else
                    ccmsAddress = "https://" + ccms + ".carrier.example";

                // Only on a match is the stored address replaced; the replaced address is kept in
                // origServer and the prefix is stripped from the name.
                if (checkServerConnectivity(ccmsAddress)) {
                    origServer = settingsInstance.getCCMSAddress();
                    settingsInstance.setCCMSAddress(ccmsAddress);
                    userName = user;
                }
                else {
                    // When a dialog is already showing, execution falls through and the prefixed
                    // name is stored and sent unchanged.
                    if (!dialogPopped)
                    {
                        InfoMessageObserver observer = new InfoMessageObserver()
                        {
                            // click on DA
                            public void OnDaClick(DialogInterface dialog, int which)
                            {
                                // Set dialog popeed status false
                                dialogPopped = false;
                            }

                            // Called when infromation dialog dismiss
                            public void OnDaDismiss(DialogInterface dialog)
                            {
                                // Set dialog popped status false
                                dialogPopped = false;
                            }
                        };
                        InfoMessage infoMessage = new InfoMessage(this, observer, R.string.app_name, R.string.server_not_found);
                        infoMessage.Show();

                        // Set the dialog popped status true
                        dialogPopped = true;
                        // Returning keeps the credentials unsaved and this screen open while the
                        // server-not-found message is shown.
                        return;
                    }
                }
            }
        }

        settingsInstance.setLoginName(userName);
        settingsInstance.setLoginPwd(password);

        // The validation activity class comes from Customization; finish() removes this screen, so
        // the validation activity must restart it if it is needed again.
        Intent intentLoginValidation = new Intent(this, Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_ui_authentication_LoginValidationActivity));
        intentLoginValidation.putExtra("user", userName);
        intentLoginValidation.putExtra("pass", password);
        // origServer is non-null only when this call switched servers, because onCreate clears it
        // after restoring.
        if(origServer != null)
        {
            intentLoginValidation.putExtra("origServer", origServer);
        }
        startActivity(intentLoginValidation);
        finish();
    }

    /**
     * Dispatches on the clicked view's id: sign-in button, terms link or dial link.
     */
    public void onClick(View v) {

        // /////////////////////////////////////////
        //
        // Click the button to login
        //
        // /////////////////////////////////////////
        if (v.getId() == R.id.buttonSignIn) {
            // Allow login if a data connection is available and permitted by the settings
            int dataType = connectivityChecker.checkInternetType();
            // Data is usable when checkInternetType did not return -1 and either the type is 1 or
            // settings allow mobile data; for example, type 2 with mobile data disallowed gives
            // false.
            Boolean dataOK = false;

            if ((dataType != -1) && ( settingsInstance.activateOverMobileData() || (dataType == 1)))
                dataOK = true;

            // Login proceeds only with usable data and both fields non-empty, and then also needs
            // the terms box checked when it exists.
            if (dataOK && !(usernameEdit.getText().toString().equals("")) && !(passwordEdit.getText().toString().equals(""))) {
                // If terms and conditions check box exists and is not checked
                if (acceptTC != null && !(acceptTC.isChecked())) {
                    // The terms message is skipped while another dialog is up, so a repeated click
                    // does nothing until that dialog is closed.
                    if (!dialogPopped) {
                        InfoMessageObserver observer = new InfoMessageObserver() {
                            // Called when click on DA
                            public void OnDaClick(DialogInterface dialog, int which) {
                                // Set the dialog popped status false
                                dialogPopped = false;
                            }

                            // Called when information dialog dismiss
                            public void OnDaDismiss(DialogInterface dialog) {
                                // Set the dialog popped status false
                                dialogPopped = false;
                            }
                        };
                        InfoMessage infoMessage = new InfoMessage(this, observer, R.string.login_failed, R.string.login_failed_text);
                        infoMessage.Show();

                        // Set the dialog popped status true
                        dialogPopped = true;
                    }
                } else
                    login();
            } else if (!(usernameEdit.getText().toString().equals("")) && !(passwordEdit.getText().toString().equals(""))) {
                // Username and password filled in, but no usable connection
                int im_title = R.string.app_name;
                int im_text = R.string.login_no_connection_prior;

                if (dataOK)
                {
                    im_title = R.string.login_failed;
                    im_text = R.string.login_failed_text;
                }
                // If dialog is not popped up
                if (!dialogPopped) {
                    InfoMessageObserver observer = new InfoMessageObserver() {
                        // Called when click on DA
                        public void OnDaClick(DialogInterface dialog, int which) {
                            // Set dialog popped status false
                            dialogPopped = false;
                        }

                        // Called when information dialog dismiss
                        public void OnDaDismiss(DialogInterface dialog) {
                            // Set dialog popped status false
                            dialogPopped = false;
                        }
                    };
                    InfoMessage infoMessage = new InfoMessage(this, observer, im_title, im_text);
                    infoMessage.Show();

                    // Set the dialog popped status true
                    dialogPopped = true;
                }
            } else if (!(usernameEdit.getText().toString().equals("")) && !(passwordEdit.getText().toString().equals(""))) {
                int im_title = R.string.app_name;
                int im_text = R.string.login_no_connection;

                if (dataOK)
                {
                    im_title = R.string.login_failed;
                    im_text = R.string.login_failed_text;
                }

                // If dialog is not popped up
                if (!dialogPopped) {
                    InfoMessageObserver observer = new InfoMessageObserver() {
                        // Called when click on DA
                        public void OnDaClick(DialogInterface dialog, int which) {
                            // Set dialog popped status false
                            dialogPopped = false;
                        }

                        // Called when information dialog dismiss
                        public void OnDaDismiss(DialogInterface dialog) {
                            // Set dialog popped status false
                            dialogPopped = false;
                        }
                    };
                    InfoMessage infoMessage = new InfoMessage(this, observer, im_title, im_text);
                    infoMessage.Show();

                    // Set the dialog popped status true
                    dialogPopped = true;
                }
            } else if (!dialogPopped) {
                // Click login with blank username or password
                InfoMessageObserver observer = new InfoMessageObserver() {
                    // Called when click on DA
                    public void OnDaClick(DialogInterface dialog, int which) {
                        // Set the dialog popped status false
                        dialogPopped = false;
                    }

                    // Called when information dialog dismiss
                    public void OnDaDismiss(DialogInterface dialog) {
                        // Set the dialog popped status false
                        dialogPopped = false;
                    }
                };
                InfoMessage infoMessage = new InfoMessage(this, observer, R.string.app_name, R.string.login_no_pass);
                infoMessage.Show();

                // Set the dialog popped status true
                dialogPopped = true;
            }
        }
        else if(v.getId() == R.id.txttandc)
        {
            // Opens the full terms in WebActivity, passing the title and URL as extras.
            Intent intentTabActivity = new Intent(this, WebActivity.class);
            intentTabActivity.putExtra("title", getString(R.string.settings_tandc));
            intentTabActivity.putExtra("url", getString(R.string.url_full_terms));
            intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //Clear activities on top of it
            startActivity(intentTabActivity);

        }
        else if(v.getId() == R.id.login_ring_base_number)
        {
            // The number resource is parsed as a URI for ACTION_DIAL, which opens the dialer with
            // the number without placing the call.
            String number = getString(R.string.login_ring_base_number_call);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));     
            startActivity(callIntent); 
        }
    }
    
    public void onResume()
    {
    	super.onResume();    	
    }

    /**
     * Makes no network request: it returns true only for four fixed server addresses, compared
     * ignoring case, so any other redirect target is reported as not found.
     */
    private boolean checkServerConnectivity(String address) {
    	// Return true for these redirect Addresses
    	return (address.compareToIgnoreCase("https://test1.carrier.example") == 0) ||
    			(address.compareToIgnoreCase("https://test2.carrier.example") == 0) ||
    			(address.compareToIgnoreCase("https://live.carrier.example") == 0) ||
    			(address.compareToIgnoreCase("http://auth.provider.example:7777") == 0);
    }
}
