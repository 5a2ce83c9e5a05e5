/*
 * Drives app start-up as the launcher activity: it initializes both settings stores, then either
 * starts the background service and closes at once (autostart) or, when no other activity of the
 * app is running, holds the splash screen for about 2.5 s. After the splash, an AsyncTask
 * optionally posts a version check to the server while a 5 s timer guards it. The result decides
 * whether an upgrade dialog is shown or StartTabsStep2 routes to authentication, login or the tab
 * screen. The activity and its task share backgroundTask, upgradeURL and the task's result field,
 * and both routing paths run on the UI thread.
 */
package com.fenmeria.supra;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

import com.fenmeria.utils.TextXMLParserUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppStart extends Activity {
    /**
     * Elapsed-realtime stamp taken when the splash starts; VerificationSucceeded measures the
     * remaining splash time from it.
     */
    long millisec = 0;
    /**
     * Minimum splash time in milliseconds.
     */
    long splashScreenDuration = 2500;
    Settings settingsInstance = null;
    BackgroundTask backgroundTask = null;
    /**
     * Written by VersionCheck on the worker thread and read later on the UI thread by
     * onPostExecute and the dialog listeners.
     */
    String upgradeURL = null;
    boolean ourDismissVerify = true;
    ProgressDialog verifyDialog = null;
    InfoMessage verifyAlertDialog = null;
    
    TelephonyManager telManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The settings class is resolved through a customization resource, and it must be
        // initialized here because StartTabsStep2 and the background task read it later.
        settingsInstance = (Settings)Customization.getSingletonClassInstance(this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        settingsInstance.Initialize(this, "data/data/com.fenmeria.supra/files/");
        UserSettings.Initialize(this);

        // The autostart path shows no UI: it starts the service and finishes without a splash or
        // version check.
        boolean autostart = getIntent().getBooleanExtra("autostart", false);
        if (autostart) {
            Intent i = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
            // The explicit ComponentName makes the intent target exactly the class named by the
            // resource, whatever the action string matches.
            ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
            i.setComponent(cn);
            i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
            startService(i);
            finish();
        } else {
            try {
                getIntent().getBooleanExtra("should_start_service", false);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            Window window = getWindow();
            window.getDecorView().getBackground().setDither(true);

            // When the app's task already holds other activities, this launcher instance finishes
            // instead of running the start-up flow again.
            if (needStartApp()) {
                getString(R.string.unknown_device);
                DeviceID.getDeviceID(getApplicationContext());
                // The stamp is taken just before VerificationSucceeded, so the elapsed time there
                // is near zero and the full splash delay is scheduled.
                millisec = SystemClock.elapsedRealtime();
                VerificationSucceeded();
            } else {
                finish();
            }
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
    }

    public void VerificationSucceeded() {
        // Worked example: if 40 ms passed since the stamp, 40 < 2500, so a message is posted with
        // a 2460 ms delay and StartTabsStep1 runs from handleSplash.
        long millisecdiff = SystemClock.elapsedRealtime() - millisec;
        if (millisecdiff >= splashScreenDuration) {
            StartTabsStep1();
        } else {
            // The Handler is created on the UI thread, so the delayed message and StartTabsStep1
            // run there; the message carries no data.
            Handler myHandler = new handleSplash();
            Message m = new Message();
            myHandler.sendMessageDelayed(m, splashScreenDuration - millisecdiff);
        }
    }

    public void pushLoginView() {             
        // finish removes the splash from the back stack, so Back from login does not return to it.
        Intent i = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_LoginActivity));
        startActivity(i);
        finish();
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(null);
    }
    
    /**
     * Scans the running tasks for the first one whose base activity belongs to this package; with
     * one activity (just this splash) it returns true, with more it returns false. When no such
     * task is found, it returns true.
     */
    private boolean needStartApp()
    {
        // Start only if our task is not running yet or holds nothing but this activity.
        boolean startApp = true;
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
        if (!tasksInfo.isEmpty())
        {
            final String ourAppPackageName = getPackageName();
            for (int i = 0, size = tasksInfo.size(); i < size; ++i)
            {
                final ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(i);
                if (ourAppPackageName.equals(taskInfo.baseActivity.getPackageName()))
                {
                    if (taskInfo.numActivities == 1)
                    {
                        startApp = true;
                    } else
                    {
                        startApp = false;
                    }
                    return startApp;
                }
            }
        }
        return startApp;
    }

    /**
     * Closes whichever verification dialog is currently showing; either may be null or already
     * hidden.
     */
    private void dismissVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }        
        
        if (verifyAlertDialog != null && verifyAlertDialog.IsShowing()) {
            verifyAlertDialog.Dismiss();
        }
    }

    /**
     * Called from handleSplash once the splash has elapsed; the field keeps the task so onDestroy
     * and the timeout can cancel it.
     */
    public void StartTabsStep1() {
        backgroundTask = new BackgroundTask(this);
        backgroundTask.execute();
    }

    /**
     * Routing order: not authenticated goes to authentication, then a login-screen setting goes to
     * login, otherwise the service and tab screen start. Reached from the UI thread only; the
     * timeout Timer hands over to it.
     */
    public void StartTabsStep2() {
        if (settingsInstance.getAuthenticated() == false) {
            StartAuthentication();
        } else if (settingsInstance.getShowLoginScreen()) {
            pushLoginView();
        } else {
            // The service is started before the tab screen so the screen opens with it already
            // requested, using the same intent and file path as the autostart path.
            Intent i = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
            ComponentName cn = new ComponentName(this,
                    Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
            i.setComponent(cn);
            i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
            startService(i);

            // Create the Intent from our TabActivity.
            Intent intentTabActivity = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tab screen gets provision set to true on this start-up route.
            intentTabActivity.putExtra("provision", true);

            // Start the new activity.
            startActivity(intentTabActivity);
            finish();
        }
    }

    /**
     * Runs on the worker thread. It returns -1 for a non-200 HTTP status, 0 for a 200 reply
     * without a positive ResultCode or for any exception, and otherwise the positive ResultCode,
     * storing UpgradeURL when present.
     */
    private int VersionCheck()
    {
        // The endpoint is built from the configured server address plus a fixed REST path.
        String xmlFeed = settingsInstance.getCCMSAddress() + "/CVCS/rest/VersionCheck";
        try {
            URL url = new URL(xmlFeed);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // This limit covers only opening the connection, and the 5000 ms timer in onPreExecute
            // fires before it would.
            urlConnection.setConnectTimeout(6000); // timeout = 6 seconds

            // The request body is assembled by concatenation; the device ID, OS release and app
            // version string are its only variable parts.
            String query = 
                    "<VersionCheckInput>"+
                    "<DevicePublicID>" + DeviceID.getDeviceID(getApplicationContext()) + "</DevicePublicID>" +
                    "<ApplicationID>1000</ApplicationID>" +
                    "<PlatformID>2</PlatformID>" +
                    "<PlatformVersion>" + android.os.Build.VERSION.RELEASE + "</PlatformVersion>" +
                    "<ApplicationVersion>" + getString(R.string.application_version_number) + "</ApplicationVersion>" +
                    "</VersionCheckInput>";

            // A failed body write is only logged, and the request still goes on to connect and
            // read the status.
            try {
                urlConnection.setRequestProperty("Content-Type", "text/xml");
                OutputStream output = urlConnection.getOutputStream();
                output.write(query.getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            urlConnection.connect();

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            int responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inXml = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                // Refuse document type declarations so no external entities are resolved.
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Parser does not support this feature.
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(inXml);
                inXml.close();
                Element docEle = dom.getDocumentElement();
                if (docEle != null) {
                    List<String> valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "ResultCode");
                    if ((valueList != null) && (valueList.size() > 0)) {
                        // A non-numeric ResultCode makes parseInt throw, which the outer catch
                        // turns into a result of 0.
                        int resultcode = Integer.parseInt(valueList.get(0));
                        if (resultcode > 0) {
                            // UpgradeURL is optional; a positive code is returned even without it,
                            // and onPostExecute then routes as if no upgrade were offered.
                            valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "UpgradeURL");
                            if ((valueList != null) && (valueList.size() > 0)) {
                                upgradeURL = valueList.get(0);
                            }
                            return resultcode;
                        }
                    }
                }
                return 0;
            }
            // A non-OK status gives -1, which onPostExecute handles like 0 because only positive
            // results open a dialog.
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    public void StartAuthentication() {
        Intent intentActivity;
        // With welcome screens enabled they come first; otherwise the customized login class opens
        // directly.
        if (settingsInstance.getWelcomeScreenEnabled())
        {
            intentActivity = new Intent(this, WelcomeScreensActivity.class);
        }
        else
        {
            intentActivity = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_LoginActivity));
        }
        startActivity(intentActivity);
        finish();
    }
    
    /**
     * An inner class, so it reads and writes the activity's fields directly; the weak reference is
     * used only to check whether the activity is finishing.
     */
    private class BackgroundTask extends AsyncTask<String, Void, Void> {

        /**
         * Set by doInBackground or reset to 0 by the timeout, then read by onPostExecute.
         */
        int result = 0;
        TimerTask timeouTask = null;
        private final WeakReference<AppStart> appStartWeakRef;
        public BackgroundTask(AppStart appStart) {
            appStartWeakRef = new WeakReference<AppStart>(appStart);
        }
        
        protected void onPreExecute() {
            // If the check has not finished within 5000 ms, the task is cancelled and routing goes
            // ahead with result 0. Together with the 2500 ms splash, a stalled check delays
            // routing by about 7.5 s at most. The timeout routes on the UI thread, where
            // onPostExecute runs, so only one of them routes, and not once the user has left.
            timeouTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The FINISHED check keeps a timeout posted late from routing again
                            // after onPostExecute, since AsyncTask marks the task finished right
                            // after that callback on the same thread.
                            if (backgroundTask != null && getStatus() != Status.FINISHED && !isFinishing()) {
                                timeouTask = null;
                                result = 0;
                                // Cancelling makes AsyncTask skip onPostExecute, so only this path
                                // calls StartTabsStep2.
                                backgroundTask.cancel(true);
                                StartTabsStep2();
                            }
                        }
                    });
                }                
            };
            new Timer().schedule(timeouTask, 5000);
        }

        protected Void doInBackground(String... params) {
            // With version checking disabled, the result stays 0 and onPostExecute routes straight
            // on.
            if (settingsInstance.getVersionCheckEnabled())
            {
                result = VersionCheck();
            } else {
                result = 0;
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            
            // Stops the timer if it has not fired yet; if it already fired, its posted runnable
            // sees the FINISHED status and does nothing.
            if (timeouTask != null) {
                timeouTask.cancel();
            }
            
            // Once the activity has gone or is finishing, neither a dialog nor routing happens.
            if (appStartWeakRef.get() == null || appStartWeakRef.get().isFinishing()) {
                return;
            }

            // A dialog needs both a positive code and a non-empty URL; for example, code 1 with a
            // URL gives the recommended dialog, code 2 the required one, and code 1 without a URL
            // routes normally.
            if ((result > 0) && (upgradeURL != null) && (upgradeURL.length() > 0))
            {
                // Code 2 is the mandatory upgrade: both clicking and dismissing finish the
                // activity, so this dialog has no route onward into the app.
                if (result == 2)
                {
                    final DialogInterface.OnClickListener aboutAlertDialogListener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The upgrade link is opened by whatever app handles ACTION_VIEW for
                            // it, and then the activity finishes.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                            startActivity(browserIntent);
                            finish();
                        }
                    };

                    final DialogInterface.OnDismissListener aboutAlertDialogListener2 = new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    };

                    final InfoMessageObserver observer = new InfoMessageObserver()
                    {
                        @Override
                        public void OnDaClick(DialogInterface dialog, int which)
                        {
                            aboutAlertDialogListener.onClick(dialog, which);
                        }

                        @Override
                        public void OnDaDismiss(DialogInterface dialog)
                        {
                            aboutAlertDialogListener2.onDismiss(dialog);
                        }
                    };
                    
                    final InfoMessage infoMessage = new InfoMessage(AppStart.this, observer, 
                            getString(R.string.app_name),
                            getString(R.string.version_check_upgrade_required_text1) + " " + getString(R.string.app_short_name) + " " + getString(R.string.version_check_upgrade_required_text2));
                    
                    infoMessage.Show();
                }
                else
                {
                    // Any other positive code is an optional upgrade: the positive button opens
                    // the link and finishes, the negative button continues routing, and a
                    // dismissal does nothing.
                    final DialogInterface.OnClickListener aboutAlertDialogListener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                            startActivity(browserIntent);
                            finish();
                        }
                    };

                    final DialogInterface.OnDismissListener aboutAlertDialogListener2 = new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    };

                    final DialogInterface.OnClickListener aboutAlertDialogListener3 = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            StartTabsStep2();
                        }
                    };
                    
                    final DecisionMessageObserver observer = new DecisionMessageObserver()
                    {                      
                        @Override
                        public void OnDaDismiss(DialogInterface dialog)
                        {
                            aboutAlertDialogListener2.onDismiss(dialog);
                        }
                        
                        @Override
                        public void OnDaClickPositive(DialogInterface dialog, int which)
                        {
                            aboutAlertDialogListener.onClick(dialog, which);
                        }
                        
                        @Override
                        public void OnDaClickNegative(DialogInterface dialog, int which)
                        {
                            aboutAlertDialogListener3.onClick(dialog, which);
                        }
                    };
                             
                    final DecisionMessage decisionMessage = new DecisionMessage(
                            AppStart.this, 
                            observer, 
                            getString(R.string.app_name), 
                            getString(R.string.version_check_upgrade_recommended_text1) + " " + getString(R.string.app_short_name) + " " + getString(R.string.version_check_upgrade_recommended_text2), 
                            getString(R.string.version_check_upgrade), 
                            getString(R.string.version_check_ignore));
                    
                    decisionMessage.Show();
                }
                // Returning here leaves routing to the user's choice in the dialog.
                return;
            }
            
            StartTabsStep2();
        }
    }

    /**
     * Receives the delayed splash message on the UI thread and starts the background task.
     */
    class handleSplash extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StartTabsStep1();
        }
    }
}
