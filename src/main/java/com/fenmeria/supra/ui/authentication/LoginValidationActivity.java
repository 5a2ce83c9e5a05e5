/*
 * Runs a three-stage account activation on background threads while a progress bar and a dialog
 * keep the user informed. onCreate starts a repeating timer and the first AsyncTask. Each task's
 * onPostExecute runs on the main thread: it cancels the timer, sets the bar to 33, 66 or 100, and
 * starts the next stage only if its success flag or provisioning result allows it. Stage one posts
 * the credentials to the CCMS Authenticate endpoint and stores an auth token. Stage two posts that
 * token to Activate and stores SIP credentials, and stage three runs the settings provisioner.
 * Failures go through MyHandler into a dialog that returns to the login screen, and the shared
 * timedOut flag stops further stages once a timeout has been reported.
 */
package com.fenmeria.supra.ui.authentication;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.settingsstoragelib.SettingsProvisioner.TProvisioningResponse;
import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.TextXMLParserUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verifies / activates the user credentials.
 */
public class LoginValidationActivity extends Activity
{

    /**
     * Handler used to show message informing the user to proceed to Login
     */
    MyHandler myHandler;
    /**
     * Progress bar control
     */
    ProgressBar progressBar;
    /**
     * Fake progress timer. Progress bar continues to move even if there is no response from server
     */
    Timer fakeProgressTimer;

    /**
     * Async Task for the 1st step of activation
     */
    ActivateStep1Task activateStep1Task = null;
    /**
     * Async Task for the 2nd step of activation
     */
    ActivateStep2Task activateStep2Task = null;
    /**
     * Async Task for the 3rd step of activation
     */
    ActivateStep3Task activateStep3Task = null;
    /**
     * Timeout flag. Set when activation / provisioning is not responding; no further steps are launched afterwards
     */
    Boolean timedOut = false;
    /**
     * Step1 flag
     */
    Boolean step1Success = false;
    /**
     * Step2 flag
     */
    Boolean step2Success = false;
    /**
     * Settings used when provisioning
     */
    Settings settingsInstance = null;
    /**
     * Username provided for the service
     */
    String user;
    /**
     * Password provided for the service
     */
    String pass;
    /**
     * Original server, passed back to the Login activity
     */
    String origServer;
    List<String> numbers;

    /**
     * Values of the ResultCode element returned by the Authenticate and Activate calls.
     * ActivateStep1 and ActivateStep2 switch only on ResultOK, ErrorAuthFailure and
     * ErrorInvalidFormat. Any other code, such as -10, leaves the switch through default and ends
     * in the internal-server-error message.
     */
    public static final int ResultOK = 0;
    public static final int ErrorInternalServer = -1;
    public static final int ErrorInvalidFormat = -2;
    public static final int ErrorAuthFailure = -3;
    public static final int ErrorAuthFailureAccountLocked = -4;
    public static final int ErrorAuthFailureAccountRemoved = -5;
    public static final int ErrorAuthFailureAccountNotActivated = -6;
    public static final int ErrorUnknownUsername = -7;
    public static final int ErrorMaxNumberOfActivationsPerHHReached = -10;
    public static final int ErrorIMSIdentityNotFound = -11;
    public static final int ErrorIMPIRemovalError = -12;
    public static final int ErrorIMPICreationError = -13;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_validation);

        // Phones are locked to portrait, while tablets keep whatever orientation the device gives.
        if (! KeypadActivity.isTablet(this))
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Shared settings object obtained through Customization. The request bodies read the login
        // name, password and auth token from it, and the stages write their results back into it.
        settingsInstance =
                (Settings) Customization.getSingletonClassInstance (this,
                        R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);


        // Get the intent
        Bundle extras = getIntent ().getExtras ();
        // Without extras, user, pass and origServer stay null. proceedToLogin then sends null user
        // and pass extras and leaves out origServer.
        if (extras != null)
        {
            // These values are only handed back to the login screen in proceedToLogin. The HTTP
            // requests take their credentials from settingsInstance instead.
            user = extras.getString ("user");
            pass = extras.getString ("pass");
            origServer = extras.getString ("origServer");
        }

        // The handler is created here on the main thread, so its messages are delivered on that
        // thread. Background tasks and the timer call showErrorMessage, and the dialog is still
        // built on the UI thread.
        myHandler = new MyHandler (this);

        progressBar = (ProgressBar) findViewById (R.id.progressLoginValidation);
        // The bar runs from 0 to 100. The timer adds 5 per tick up to the 90 timeout, and the
        // three stages set it to 33, 66 and 100 when they finish.
        progressBar.setMax (100);
        progressBar.setProgress (0);

        // Started before the first task so that the timeout already covers the Authenticate
        // request.
        fakeProgress ();

        // Only stage one is started here. Each later stage is started from the previous task's
        // onPostExecute.
        activateStep1Task = new ActivateStep1Task(this);
        activateStep1Task.execute();


        TextView textView = (TextView) findViewById (R.id.login_validation_title);
        textView.setTypeface(RobotoFont.getLight(this));

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the timer and any running stage when the activity goes away. cancel(true) asks
        // each AsyncTask to interrupt its background thread, and a cancelled task does not get its
        // onPostExecute called.
        if (fakeProgressTimer != null)
        {
            fakeProgressTimer.cancel();
            fakeProgressTimer.purge();
        }

        if (activateStep1Task != null)
            activateStep1Task.cancel(true);

        if (activateStep2Task != null)
            activateStep2Task.cancel(true);

        if (activateStep3Task != null)
            activateStep3Task.cancel(true);

        // Clearing the bar makes any timer tick still in flight skip its body, because run checks
        // progressBar for null.
        progressBar = null;
    }

    /**
     * Fake progress timer.
     * Check if server is responding
     */
    private void fakeProgress ()
    {

        fakeProgressTimer = new Timer ();
        // Schedules the tick with no initial delay and a 500 ms period, on the timer's own thread.
        fakeProgressTimer.schedule (new TimerTask ()
        {
            @Override
            public void run ()
            {
                if (progressBar != null)
                {
                    // Each tick adds 5. The first tick runs at 0 ms, so the bar reaches 90 on the
                    // 18th tick, about 8.5 seconds after start, unless stage one finishes first
                    // and cancels the timer.
                    progressBar.setProgress (progressBar.getProgress () + 5);
                    if (progressBar.getProgress () >= 90)
                    {
                        fakeProgressTimer.cancel ();
                        fakeProgressTimer.purge ();

                        // Setting the field to null lets the tasks' onPostExecute skip cancelling
                        // a timer that has already stopped.
                        fakeProgressTimer = null;

                        // All three tasks are cancelled because this code cannot tell which stage
                        // is running. Tasks not yet created are null and are skipped.
                        if (activateStep1Task != null)
                            activateStep1Task.cancel(true);

                        if (activateStep2Task != null)
                            activateStep2Task.cancel(true);

                        if (activateStep3Task != null)
                            activateStep3Task.cancel(true);

                        showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                        // Stops proceedToStep2, proceedToStep3 and proceedToStep4 from starting
                        // anything. It also makes the stage methods return quietly instead of
                        // queuing a second dialog.
                        timedOut = true;
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * Async Task for the 1st step of activation
     */
    private class ActivateStep1Task extends AsyncTask<String, Void, Void>
    {
        /**
         * Lets onPostExecute check that the activity still exists and is not finishing before it
         * touches the UI.
         */
        private final WeakReference<LoginValidationActivity> loginValidationActivityWeakRef;

        public ActivateStep1Task(LoginValidationActivity loginValidationActivity)
        {
            this.loginValidationActivityWeakRef = new WeakReference<LoginValidationActivity>(loginValidationActivity);
        }

        @Override
        protected Void doInBackground (String... params)
        {
            // The returned int is not used. The outcome reaches onPostExecute through
            // step1Success, and any error dialog has already been queued inside ActivateStep1.
            ActivateStep1 ();

            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            if (this.loginValidationActivityWeakRef.get() != null && !this.loginValidationActivityWeakRef.get().isFinishing())
            {
                // After this the timer is stopped for good, so the 90% timeout covers only stage
                // one. Later stages report an unreachable server through their own error handling.
                if (fakeProgressTimer != null)
                {
                    fakeProgressTimer.cancel ();
                    fakeProgressTimer.purge ();
                }

                if (progressBar != null)
                    progressBar.setProgress (33);

                // When step1Success is false nothing more happens here, because the failure
                // message was already posted from the background thread.
                if (step1Success)
                    proceedToStep2 ();
            }
        }
    }

    /**
     * Async Task for the 2nd step of activation
     */
    private class ActivateStep2Task extends AsyncTask<String, Void, Void>
    {
        private final WeakReference<LoginValidationActivity> loginValidationActivityWeakRef;

        public ActivateStep2Task(LoginValidationActivity loginValidationActivity)
        {
            this.loginValidationActivityWeakRef = new WeakReference<LoginValidationActivity>(loginValidationActivity);
        }

        @Override
        protected Void doInBackground (String... params)
        {
            // As in stage one, the result travels through step2Success rather than through the
            // returned int.
            ActivateStep2 ();

            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            if (this.loginValidationActivityWeakRef.get() != null && !this.loginValidationActivityWeakRef.get().isFinishing())
            {

                if (fakeProgressTimer != null)
                {
                    fakeProgressTimer.cancel ();
                    fakeProgressTimer.purge ();
                }

                if (progressBar != null)
                    progressBar.setProgress (66);

                // A false flag means ActivateStep2 has already posted its message.
                if (step2Success)
                    proceedToStep3 ();
            }
        }
    }

    /**
     * Async Task for the 3rd step of activation
     */
    private class ActivateStep3Task extends AsyncTask<String, Void, Void>
    {
        /**
         * Holds the provisioner's answer. onPostExecute reads it as this.result because its own
         * Void parameter has the same name and hides the field.
         */
        TProvisioningResponse result = TProvisioningResponse.EProvisioningNoResponse;

        private final WeakReference<LoginValidationActivity> activityWeakRef;

        public ActivateStep3Task(LoginValidationActivity context)
        {
            this.activityWeakRef = new WeakReference<LoginValidationActivity>(context);
        }

        @Override
        protected void onPreExecute ()
        {

        }

        @Override
        protected Void doInBackground (String... params)
        {
            // Runs the provisioner on the background thread and keeps its response for
            // onPostExecute.
            result = ActivateStep3 ();

            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            if (this.activityWeakRef.get() != null && !this.activityWeakRef.get().isFinishing())
            {

                if (fakeProgressTimer != null)
                {
                    fakeProgressTimer.cancel ();
                    fakeProgressTimer.purge ();
                }

                if (progressBar != null)
                    progressBar.setProgress (100);

                //If everything is OK, continue to the next step
                if (this.result.equals (TProvisioningResponse.EProvisioningOK))
                    proceedToStep4 ();
                else
                {
                    // Three outcomes besides OK are told apart. No response also sets timedOut, as
                    // the timer does. Failed authentication shows the invalid-credentials text,
                    // and any other value is shown as an internal server error.
                    if (this.result.equals (TProvisioningResponse.EProvisioningNoResponse))
                    {
                        showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                        timedOut = true;
                    }
                    else if (this.result.equals (TProvisioningResponse.EProvisioningAuthFailed))
                        showErrorMessage (getResources ().getString (R.string.activate_invalid_credentials));
                    else
                        showErrorMessage (getResources ().getString (R.string.activate_internal_server_error));
                }
            }
        }
    }

    /**
     * Trigger the 2nd async task
     */
    void proceedToStep2 ()
    {
        // Checked here on the main thread, so a stage that finishes after a timeout has been
        // reported starts nothing more.
        if (!timedOut)
        {
            activateStep2Task = new ActivateStep2Task(this);
            activateStep2Task.execute();
        }

    }

    /**
     * Trigger the 3rd async task
     */
    void proceedToStep3 ()
    {
        if (!timedOut)
        {
            activateStep3Task = new ActivateStep3Task(this);
            activateStep3Task.execute();
        }
    }

    /**
     * Start the Tabview Activity
     */
    void proceedToStep4 ()
    {

        if (!timedOut)
        {
            // The account is marked as authenticated only after all three stages have succeeded.
            // This method is reached only from stage three's EProvisioningOK branch.
            settingsInstance.setAuthenticated (true);

            //After the login the provisioning is done, so we have to start the service
            Intent startGlobalServiceIntent = new Intent ("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
            // The service class comes from Customization. setComponent makes the intent target
            // that configured class rather than relying on the action string alone.
            ComponentName componentName = new ComponentName (
                    LoginValidationActivity.this,
                    Customization.getClassDefinition(LoginValidationActivity.this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
            startGlobalServiceIntent.setComponent (componentName);
            // Same files path that ActivateStep3 passes to the provisioner.
            startGlobalServiceIntent.putExtra ("default_file_path", "data/data/com.fenmeria.supra/files/");
            startService (startGlobalServiceIntent);

            // Start the next Activity
            Intent intentTabActivity = new Intent (LoginValidationActivity.this, Customization.getClassDefinition(LoginValidationActivity.this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing tab screen instance
            // in the task.
            intentTabActivity.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Sends provision as false, since stage three has just completed provisioning.
            intentTabActivity.putExtra ("provision", false);
            startActivity (intentTabActivity);
            // Finishing removes this screen, so back navigation does not return to the validation
            // progress.
            finish ();
        }
    }

    /**
     * Trigger the handler used to show message
     */
    void showErrorMessage (String message)
    {
        // The message's what is 0 and its obj carries the text. handleMessage casts obj back to a
        // String.
        Message msg = myHandler.obtainMessage (0, message);
        myHandler.sendMessage (msg);
    }

    /**
     * Handler used to show message informing the user to proceed to Login
     */
    class MyHandler extends Handler
    {
        private final WeakReference<LoginValidationActivity> loginValidationActivityWeakRef;

        public MyHandler(LoginValidationActivity loginValidationActivity)
        {
            this.loginValidationActivityWeakRef = new WeakReference<LoginValidationActivity>(loginValidationActivity);
        }

        @Override
        public void handleMessage (Message msg)
        {
            // Drops the message if the activity is gone or finishing, so no dialog is attached to
            // a window that no longer exists.
            if (loginValidationActivityWeakRef.get() != null && !loginValidationActivityWeakRef.get().isFinishing())
            {

                String message = (String) msg.obj;

                // Pressing the dialog button and dismissing the dialog both send the user back to
                // the login screen, so an error shown here always leaves this activity.
                InfoMessageObserver observer = new InfoMessageObserver()
                {

                    @Override
                    public void OnDaClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        proceedToLogin();
                    }

                    @Override
                    public void OnDaDismiss(DialogInterface dialog)
                    {
                        dialog.cancel();
                        proceedToLogin();
                    }
                };

                // The dialog is titled with the app name and shows the error text.
                InfoMessage infoMessage = new InfoMessage(LoginValidationActivity.this, observer, getResources().getString(R.string.app_name), message);
                infoMessage.Show();
            }
        }

    }

    /**
     * Launch the Login activity
     */
    void proceedToLogin ()
    {
        //Start again the Login activity
        Intent intentLoginActivity = new Intent (LoginValidationActivity.this, Customization.getClassDefinition(LoginValidationActivity.this, R.string.customization_com_fenmeria_supra_ui_LoginActivity));
        // The entered credentials are passed back so the login form can be refilled.
        intentLoginActivity.putExtra ("user", user);
        intentLoginActivity.putExtra ("pass", pass);
        intentLoginActivity.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // origServer is sent only when it arrived in the starting intent.
        if (origServer != null)
            intentLoginActivity.putExtra ("origServer", origServer);
        startActivity (intentLoginActivity);
        finish ();
    }

    /**
     * Escapes the characters that would break the XML request body
     */
    private static String escapeXml (String value)
    {
        // A null value passes through unchanged. String concatenation in the request builders then
        // writes the text null into the element.
        if (value == null)
            return null;
        // & must be replaced first; doing it later would turn the &lt; just produced into
        // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c.
        return value.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;")
                .replace ("\"", "&quot;").replace ("'", "&apos;");
    }

    /**
     * Activate 1st step - Authenticate. Get AuthToken
     */
    private int ActivateStep1 ()
    {
        // Returns 0 on success or after a handled error whose message is already queued, and -1 on
        // other failures. The caller looks only at step1Success.
        String stringUrl;
        // Cleared first, so onPostExecute reads false on every path except the one that stores an
        // auth token.
        step1Success = false;

        //Use the CCMS web service to authenticate
        stringUrl = settingsInstance.getCCMSAddress () + "/CSMS/rest/Authenticate";

        try
        {
            URL url = new URL (stringUrl);
            // openConnection does not contact the server yet. The request goes out when the body
            // is written and connect or getResponseCode is called.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection ();
            HttpsURLConnection urlsConnection = null;
            // For https addresses the same connection object is also held as an
            // HttpsURLConnection. Both branches below make the same calls, using the typed
            // reference when it exists.
            if (settingsInstance.getCCMSAddress ().startsWith ("https"))
            {
                urlsConnection = (HttpsURLConnection) urlConnection;
            }

            // Asks the server to close the connection after the response, so it is not kept for
            // reuse.
            urlConnection.setRequestProperty ("connection", "close");

            // setDoOutput must be set before getOutputStream can be used for the POST body.
            urlConnection.setDoOutput (true);
            urlConnection.setRequestMethod ("POST");

            // The login name and password are escaped so that characters such as < or & cannot
            // break the XML. The application ID is fixed at 1000.
            String xmlData = "<AuthenticateInput>" +
                    "<SubscriptionID>" + escapeXml (settingsInstance.getLoginName ()) + "</SubscriptionID>" +
                    "<ApplicationID>1000</ApplicationID>" +
                    "<DevicePublicID>" + DeviceID.getDeviceID (LoginValidationActivity.this) + "</DevicePublicID>" +
                    "<VerificationCode>" + escapeXml (settingsInstance.getLoginPwd ()) + "</VerificationCode>" +
                    "</AuthenticateInput>";

            // If the body cannot be written, a not-responding message is queued unless the timeout
            // has already shown one. Both paths return 0 with step1Success still false.
            try
            {
                urlConnection.setRequestProperty ("Content-Type", "text/xml");
                OutputStream out = urlConnection.getOutputStream ();
                out.write (xmlData.getBytes ());
            }
            catch (Exception ex)
            {
                ex.printStackTrace ();
                if (timedOut)
                    return 0;
                else
                {
                    showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                    return 0;
                }
            }

            int responseCode;
            if (urlsConnection != null)
            {
                urlsConnection.connect ();
                responseCode = urlsConnection.getResponseCode ();
            }
            else
            {
                urlConnection.connect ();
                responseCode = urlConnection.getResponseCode ();
            }

            //Stop if the activation already timed out
            if (timedOut)
                return 0;

            // Only HTTP 200 is parsed. Any other status is reported as the service not responding.
            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                InputStream xml = urlConnection.getInputStream ();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
                try
                {
                    // Reject DOCTYPE declarations to keep external entities out
                    dbf.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (ParserConfigurationException ex)
                {
                    // Feature not supported by this parser
                }
                // If the setFeature call above throws, parsing still goes ahead with the factory's
                // defaults.
                DocumentBuilder db = dbf.newDocumentBuilder ();
                Document dom = db.parse (xml);
                // The stream can be closed after parsing because the whole document is now in
                // memory.
                xml.close ();
                Element docEle = dom.getDocumentElement ();

                if (docEle != null)
                {


                    // Only the first ResultCode value counts. A missing element skips the switch
                    // and ends in the internal-server-error message below.
                    List<String> strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "ResultCode");
                    int resultcode = ErrorInternalServer;
                    if (strings != null && strings.size () > 0)
                    {
                        // A non-numeric ResultCode throws NumberFormatException. The outer handler
                        // catches it, and it also ends in the internal-server-error message.
                        resultcode = Integer.parseInt (strings.get (0));

                        switch (resultcode)
                        {
                            case ResultOK: //OK

                                // Success also needs an AuthToken element. A 0 result without one
                                // is treated as a server error and returns -1.
                                strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "AuthToken");
                                if (strings != null && strings.size () > 0)
                                {
                                    String authToken = strings.get (0);

                                    //Save data into settings
                                    settingsInstance.setAuthToken (authToken);

                                    // The token stored above is the value ActivateStep2 sends in
                                    // its AuthToken element.
                                    step1Success = true;
                                    return 0;
                                }
                                else
                                    showErrorMessage (getResources ().getString (R.string.activate_internal_server_error));
                                return -1;
                            case ErrorAuthFailure: //Auth failure
                                strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "TriesLeft");
                                // Here -1 marks a missing or unparsable TriesLeft value, and it
                                // selects the unknown-account message.
                                int triesLeft = -1;
                                if (strings != null)
                                {
                                    try
                                    {
                                        if (strings.size () > 0)
                                            triesLeft = Integer.parseInt (strings.get (0));
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace ();
                                    }
                                }

                                // The formatted text is used only when no special case below
                                // matches. For TriesLeft 3 the count 3 is inserted, while 1, 0 and
                                // -1 each replace it with a fixed message.
                                String message = String.format (getResources ().getString (R.string.activate_invalid_credentials), triesLeft);
                                if (triesLeft == 1)
                                    message = getResources ().getString (R.string.activate_invalid_credentials_1_attempt);
                                else if (triesLeft == 0)
                                    message = getResources ().getString (R.string.activate_account_blocked);
                                else if (triesLeft == -1)
                                    message = getResources ().getString (R.string.activate_account_unknown);

                                showErrorMessage (message);

                                // Returns 0 even though authentication failed. step1Success stays
                                // false, so stage two is not started.
                                return 0;
                            case ErrorInvalidFormat: //Invalid format
                                showErrorMessage (getResources ().getString (R.string.activation_error_2));
                                return 0;
                            // Any other result code falls out of the switch to the
                            // internal-server-error message at the end.
                            default:
                                break;
                        }
                    }
                }
            }
            else
            {
                showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                return -1;
            }

        }
        catch (Exception ex)
        {
            // Any exception from building the URL, connecting, parsing or converting numbers lands
            // here.
            ex.printStackTrace ();
            // After a timeout its dialog is already shown, so no second one is queued.
            if (timedOut)
                return 0;
        }

        // Reached by unknown result codes, a missing root element or ResultCode, and exceptions
        // that happen before any timeout.
        showErrorMessage (getResources ().getString (R.string.activate_internal_server_error));
        return -1;

    }

    /**
     * Activate 2nd step - Activate service. Get SIP credentials
     */
    private int ActivateStep2 ()
    {
        String stringUrl;
        // Cleared first, as in stage one, so only the path that stores SIP credentials lets stage
        // three start.
        step2Success = false;

        // Same CCMS address as stage one, with the Activate path.
        stringUrl = settingsInstance.getCCMSAddress () + "/CSMS/rest/Activate";

        try
        {
            URL url = new URL (stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection ();

            HttpsURLConnection urlsConnection = null;
            if (settingsInstance.getCCMSAddress ().startsWith ("https"))
            {
                urlsConnection = (HttpsURLConnection) urlConnection;
            }

            urlConnection.setRequestProperty ("connection", "close");
            urlConnection.setDoOutput (true);
            urlConnection.setRequestMethod ("POST");

            // Besides the login name and the auth token from stage one, the body describes the
            // device. It carries the manufacturer and model, the device name and ID, the
            // application version and the OS release.
            String xmlData = "<ActivateInput>" +
                    "<PlatformID>2</PlatformID>" +
                    "<DeviceModel>" + Build.MANUFACTURER + ", " + Build.MODEL + "</DeviceModel>" +
                    "<SubscriptionID>" + escapeXml (settingsInstance.getLoginName ()) + "</SubscriptionID>" +
                    "<AuthToken>" + escapeXml (settingsInstance.getAuthToken ()) + "</AuthToken>" +
                    "<DeviceName>" + escapeXml (DeviceID.getPhoneName (LoginValidationActivity.this)) + "</DeviceName>" +
                    "<DevicePublicID>" + DeviceID.getDeviceID (LoginValidationActivity.this) + "</DevicePublicID>" +
                    "<ApplicationVersion>" + getString (R.string.application_version_number) + "</ApplicationVersion>" +
                    "<PlatformVersion>" + Build.VERSION.RELEASE + "</PlatformVersion>" +
                    "<ApplicationID>1000</ApplicationID>" +
                    "</ActivateInput>";


            // Write failures are handled the same way as in stage one.
            try
            {
                urlConnection.setRequestProperty ("Content-Type", "text/xml");
                OutputStream out = urlConnection.getOutputStream ();
                out.write (xmlData.getBytes ());
            }
            catch (Exception ex)
            {
                ex.printStackTrace ();
                if (timedOut)
                    return 0;
                else
                {
                    showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                    return 0;
                }
            }

            int responseCode;
            if (urlsConnection != null)
            {
                urlsConnection.connect ();
                responseCode = urlsConnection.getResponseCode ();
            }
            else
            {
                urlConnection.connect ();
                responseCode = urlConnection.getResponseCode ();
            }

            //Stop if the activation already timed out
            if (timedOut)
                return 0;

            // Response handling follows the same pattern as ActivateStep1. Only the fields read on
            // success differ.
            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                InputStream xml = urlConnection.getInputStream ();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
                try
                {
                    // Reject DOCTYPE declarations to keep external entities out
                    dbf.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (ParserConfigurationException ex)
                {
                    // Feature not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder ();
                Document dom = db.parse (xml);
                xml.close ();
                Element docEle = dom.getDocumentElement ();

                if (docEle != null)
                {


                    List<String> strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "ResultCode");
                    int resultcode = ErrorInternalServer;
                    if (strings != null && strings.size () > 0)
                    {
                        resultcode = Integer.parseInt (strings.get (0));

                        switch (resultcode)
                        {
                            // The other fields default to empty strings, while domain starts as
                            // null because whether it gets a value decides success.
                            case ResultOK: //OK
                                String userName = "";
                                String authID = "";
                                String password = "";
                                String domain = null;

                                // SIPUserName, SIPAuthID and SIPPassword must all be present, and
                                // they are checked in that order. If any is missing, the code
                                // drops to the internal-server-error message below.
                                strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "SIPUserName");

                                if (strings != null && strings.size () > 0)
                                {
                                    userName = strings.get (0);
                                    strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "SIPAuthID");
                                    if (strings != null && strings.size () > 0)
                                    {
                                        authID = strings.get (0);
                                        strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "SIPPassword");
                                        if (strings != null && strings.size () > 0)
                                        {
                                            password = strings.get (0);
                                            int atPosition = userName.indexOf ("@");
                                            if (atPosition > 0)
                                            {
                                                domain = userName.substring (atPosition + 1);
                                                userName = userName.substring (0, atPosition);
                                            }
                                            else
                                            {
                                                strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "Domain");
                                                if (strings != null && strings.size () > 0)
                                                    domain = strings.get (0);
                                            }

                                            // If neither source supplies a domain, nothing is
                                            // saved and the result is an internal server error.
                                            if (domain != null)
                                            {
                                                //Save data into settings
                                                settingsInstance.setUsername (userName);
                                                settingsInstance.setAuthId (authID);
                                                settingsInstance.setPassword (password);
                                                settingsInstance.setRealm (domain);

                                                // Settings now hold the SIP user, auth ID, password
                                                // and realm. step2Success lets onPostExecute start
                                                // provisioning.
                                                step2Success = true;
                                                return 0;
                                            }

                                        }
                                    }
                                }

                                showErrorMessage (getResources ().getString (R.string.activate_internal_server_error));

                                return -1;
                            case ErrorAuthFailure: //Auth failure
                                strings = TextXMLParserUtil.getTextValuesByTagName (docEle, "TriesLeft");

                                // Here a missing or unparsable TriesLeft defaults to 0 and so
                                // shows the account-blocked message. Stage one defaults to -1
                                // instead.
                                int triesLeft = 0;
                                if (strings != null)
                                {
                                    try
                                    {
                                        if (strings.size () > 0)
                                            triesLeft = Integer.parseInt (strings.get (0));
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace ();
                                    }
                                }

                                // For example, TriesLeft 2 gives the formatted invalid-credentials
                                // text with 2. Negative values also use the formatted text,
                                // because this stage has no -1 case.
                                String message = String.format (getResources ().getString (R.string.activate_invalid_credentials), triesLeft);
                                if (triesLeft == 1)
                                    message = getResources ().getString (R.string.activate_invalid_credentials_1_attempt);
                                else if (triesLeft == 0)
                                    message = getResources ().getString (R.string.activate_account_blocked);

                                showErrorMessage (message);

                                return 0;
                            case ErrorInvalidFormat: //Invalid format
                                showErrorMessage (getResources ().getString (R.string.activation_error_2));
                                return 0;
                            default:
                                break;
                        }
                    }
                }
            }
            else
            {
                showErrorMessage (getResources ().getString (R.string.activate_service_not_responding));
                return -1;
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
            // As in stage one, no message is added after a timeout.
            if (timedOut)
                return 0;
        }

        showErrorMessage (getResources ().getString (R.string.activate_internal_server_error));
        return -1;

    }

    /**
     * Activate 3rd step - Provisioning. Get XML files
     */
    private TProvisioningResponse ActivateStep3 ()
    {
        // The application context is passed to the provisioner, so the provisioner does not hold
        // this activity.
        Context appContext = getApplicationContext ();

        // The two arrays must match position by position. Together they select the five-argument
        // constructor that Customization uses to build the provisioner.
        Class [] paramClasses = { Context.class, String.class, String.class, String.class, String.class};
        // Same files path that proceedToStep4 gives to the service.
        Object [] paramInstances = { appContext, DeviceID.getDeviceID (appContext), "data/data/com.fenmeria.supra/files/", getString (R.string.application_version_number), DeviceID.getPhoneName (appContext) };

        SettingsProvisioner settingsProv =
                (SettingsProvisioner) Customization.getClassInstanceWithParams(appContext,
                        R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner,
                        paramClasses, paramInstances);

        // The call returns the response directly, so the provisioning work runs on this background
        // thread.
        TProvisioningResponse res = settingsProv.getProvisioningDoc (1);

        // Passes true only for EProvisioningOK. Every other response updates the provisioning
        // schedule with false.
        settingsInstance.updateProvisioningSchedule ((res == TProvisioningResponse.EProvisioningOK));

        return res;
    }
}
