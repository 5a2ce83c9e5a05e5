/*
 * Runs the account activation screen. It tidies the entered user name, then runs the activation
 * steps on background tasks while a one-second timer enforces a response deadline. Step 1 posts
 * device and SIM details and stores the account values it gets back; on success it goes straight
 * to step 3, which fetches the provisioning document and reschedules itself on failure. Step 2, an
 * XML request for SIP credentials, also leads to step 3 when it succeeds. Failures go through
 * showErrorMessage to a handler that shows one dialog at a time and returns to the login screen
 * when the dialog closes. The shared flags timedOut, step1Success and step2Success are written
 * from background and timer threads and read on the main thread to decide whether the next step
 * may start.
 */
package com.fenmeria.supra.ui.authentication;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.settingsstoragelib.SettingsProvisioner.TProvisioningResponse;
import com.fenmeria.settingsstoragelib.SettingsV;
import com.fenmeria.supra.R;
import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.JSONParser;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.TextXMLParserUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginValidationActivityCH extends Activity {  

	/**
	 * Result codes: ActivateStep2 compares the server's ResultCode with ErrorInvalidFormat,
	 * ErrorAuthFailure and ResultOK, and ActivateStep1 and ActivateStep2 return
	 * ErrorInternalServer or ResultOK. The tasks learn the outcome from step1Success and
	 * step2Success, not from these return values.
	 */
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
	public static final int ResultOK = 0;

	/**
	 * Set to 33, 66 and 100 as steps 1, 2 and 3 finish. It is nulled in onDestroy, so the task
	 * callbacks check it before use.
	 */
	ProgressBar progressBar;
	/**
	 * Fires once a second to count toward timeout. Each task's onPostExecute cancels it, and only
	 * its own timeout branch and onBackPressed null it.
	 */
	Timer fakeProgressTimer;
	/**
	 * Created on the first failed provisioning attempt and reused for every later retry of step 3.
	 */
	Timer retryTimer = null;
	/**
	 * The dialog now on screen. While it is non-null the handler drops further error messages, so
	 * at most one error dialog shows at a time.
	 */
	InfoMessage infoMessage = null;
	MyHandler myHandler;
	List<String> numbers;
	
	ActivateStep1Task activateStep1Task = null; //authentication and device registration
	ActivateStep2Task activateStep2Task = null; //get SIP credentials from server
	ActivateStep3Task activateStep3Task = null; //get provisioning document from server
		
	/**
	 * Set by the timeout tick or by a step-3 no-response result. Once it is true, proceedToStep2,
	 * proceedToStep3 and proceedToStep4 do nothing, and steps 1 and 2 return without reporting.
	 * restartActivation clears it.
	 */
	Boolean timedOut = false;
	
	/**
	 * Written by the step methods on background threads and read in onPostExecute on the main
	 * thread to decide whether step 3 starts.
	 */
	Boolean step1Success = false;
	Boolean step2Success = false;
	
	SettingsV settingsInstance = null;
	
	String user; //it may contain the country code
	String pass;
	String origServer;
	
	/**
	 * Failed provisioning attempts so far. Past 10, each further failure doubles retryInterval,
	 * which is in seconds.
	 */
	int retryCount = 0;
	int retryInterval = 30;
	
	/**
	 * Raised to 999999999 when step 3 starts, so the timer cannot end a provisioning run that is
	 * still retrying.
	 */
	int timeout = 25; //in seconds, timeout for server response
	/**
	 * Seconds counted by the timer, compared against timeout on each tick. restartActivation
	 * resets it.
	 */
	int timeSoFar = 0;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_validation);
		
		// Phones are locked to portrait; tablets keep free rotation.
		if(!KeypadActivity.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Shared settings object. Every step reads its server address and credentials from it and
		// writes its results into it.
		settingsInstance = (SettingsV)Customization.getSingletonClassInstance(this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			user = extras.getString("user");

			if (user!= null && !user.isEmpty())
			{
				user = user.trim();
				//remove dashes
				String tmpUser = user.replace("-","");			

				// Example: "555-123-4567" loses its dashes to become "5551234567", which is ten
				// characters long and so becomes "195551234567". Any other length is kept without
				// a prefix.
				if (tmpUser.length()== 10){
					//10-digit numbers get the "19" prefix
					tmpUser = "19"+tmpUser;
				}

				// A name made only of dashes leaves tmpUser empty, and then the trimmed original
				// is kept.
				if (!tmpUser.isEmpty())
					user = tmpUser;
			}
			// pass and origServer are only carried back to the login screen by proceedToLogin.
			pass = extras.getString("pass");

			origServer = extras.getString("origServer");
		}

		// Created on the main thread, so error messages posted from background and timer threads
		// are handled on the UI thread.
		myHandler = new MyHandler(this);
		
		progressBar = (ProgressBar)findViewById(R.id.progressLoginValidation);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		// The deadline starts before step 1, so a server that never answers still ends in the
		// timeout dialog.
		fakeProgress();

		// Step 1 is the only step started here; every later step follows from a task's
		// onPostExecute.
		activateStep1Task = new ActivateStep1Task(this);
		activateStep1Task.execute();
		
		TextView banner = (TextView)findViewById(R.id.login_validation_title);
		banner.setTypeface(RobotoFont.getLight(this));
	}

	@Override
	public void onDestroy() {
    	super.onDestroy();    	

  	  	if (fakeProgressTimer != null) {
  	  		fakeProgressTimer.cancel();
  	  		fakeProgressTimer.purge();
        }
  	  	
  	  	// A provisioning retry still scheduled would start step 3 again for a screen that is gone.
  	  	if (retryTimer != null)
  	  		retryTimer.cancel();
  	  	
  	  	// Cancelled AsyncTasks skip onPostExecute, so a request still running cannot start a new
  	  	// step or dialog for this finished screen.
  	  	if (activateStep1Task != null)
    		activateStep1Task.cancel(true); //true if the thread executing this task should be interrupted
  	  	    	    	
    	if (activateStep2Task != null)
    		activateStep2Task.cancel(true);
    	
    	if (activateStep3Task != null)
    		activateStep3Task.cancel(true);
    	
    	progressBar = null; //dereference for prevent leak  		

	}

	/**
	 * Runs ActivateStep1 off the main thread. On success it skips step 2 and starts provisioning
	 * directly.
	 */
	private class ActivateStep1Task extends AsyncTask<String, Void, Void> {

		/**
		 * Held weakly so the task can check whether the screen is gone without this field keeping
		 * it alive.
		 */
		private final WeakReference<LoginValidationActivityCH> loginValidationActivityWeakRef; 

		public ActivateStep1Task(LoginValidationActivityCH loginValidationActivity) {
			this.loginValidationActivityWeakRef = new WeakReference<LoginValidationActivityCH>(loginValidationActivity);
		}

		@Override
		protected Void doInBackground(String... args) {

			ActivateStep1();

			return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			// Does nothing once the screen is closing, so no new step or dialog starts for it.
			if (loginValidationActivityWeakRef.get() == null || loginValidationActivityWeakRef.get().isFinishing()) {
				return;
			}

			// The step has answered, so the deadline timer stops. proceedToStep3 does not start a
			// new one.
			if (fakeProgressTimer != null) {
				fakeProgressTimer.cancel();
				fakeProgressTimer.purge();
			}

			if (progressBar != null)
				progressBar.setProgress(33);
			
			// On failure, ActivateStep1 has already posted its error dialog, or the timer has
			// posted its own, so nothing more is done here.
			if (step1Success)
				proceedToStep3();
		}		

	}

	/**
	 * Runs ActivateStep2, which fetches SIP credentials. Only proceedToStep2 starts it.
	 */
	private class ActivateStep2Task extends AsyncTask<String, Void, Void> {

		private final WeakReference<LoginValidationActivityCH> loginValidationActivityWeakRef; 

		public ActivateStep2Task(LoginValidationActivityCH loginValidationActivity) {
			this.loginValidationActivityWeakRef = new WeakReference<LoginValidationActivityCH>(loginValidationActivity);
		}

		protected Void doInBackground(String... args) {

	        ActivateStep2();

	        return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			if (loginValidationActivityWeakRef.get() == null || loginValidationActivityWeakRef.get().isFinishing()) {
				return;
			}

			if (fakeProgressTimer != null) {
				fakeProgressTimer.cancel();
				fakeProgressTimer.purge();
			}

			if (progressBar != null)
				progressBar.setProgress(66);

			// step2Success is set only after all SIP values and a realm were stored. Every other
			// outcome has already posted a dialog.
			if (step2Success)
				proceedToStep3();
		}	
	}

	/**
	 * Runs ActivateStep3 and turns the provisioning result into either the move to the main
	 * screens or an error dialog.
	 */
	private class ActivateStep3Task extends AsyncTask<String, Void, Void> {
		
        /**
         * Stays EProvisioningNoResponse until doInBackground stores the provisioner's answer.
         */
        TProvisioningResponse result = TProvisioningResponse.EProvisioningNoResponse;
		private final WeakReference<LoginValidationActivityCH> activityWeakRef; 

		public ActivateStep3Task(LoginValidationActivityCH loginValidationActivity) {
			this.activityWeakRef = new WeakReference<LoginValidationActivityCH>(loginValidationActivity);
		}
		
		@Override
		protected void onPreExecute() {
		}

		protected Void doInBackground(String... args) {
			
			result = ActivateStep3();
	         
			return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			if (activityWeakRef.get() == null || activityWeakRef.get().isFinishing()) {
				//do nothing, just return
				return;
			}
			
			if (fakeProgressTimer != null) {
				fakeProgressTimer.cancel();
				fakeProgressTimer.purge();
			}

			if (progressBar != null)
				progressBar.setProgress(100);

			// On any result other than EProvisioningOK, ActivateStep3 has already scheduled a
			// retry. The dialog shown here leads back to login when closed, and onDestroy then
			// cancels that retry.
			if (result.equals(TProvisioningResponse.EProvisioningOK)) {
				proceedToStep4(); //done with activation, proceed to calling 			
			}
			else if (result.equals(TProvisioningResponse.EProvisioningNoResponse)) {
				showErrorMessage(getResources().getString(R.string.activation_timeout));
				// Marks the run as timed out, so the retry already scheduled finds timedOut set
				// and does not start step 3 again.
				timedOut = true;
			}
			else if (result.equals(TProvisioningResponse.EProvisioningAuthFailed)) {
				showErrorMessage(getResources().getString(R.string.activate_invalid_credentials));
			}
			else {
				showErrorMessage(getResources().getString(R.string.activation_failed_msg));
			}
		}
	}	
	
	/**
	 * Starts a timer that ticks at once and then every second, adding one to timeSoFar each time.
	 * With timeout at 25, the first tick makes it 1 and the 25th tick, about 24 seconds later,
	 * reaches the limit.
	 */
	private void fakeProgress() {
		fakeProgressTimer = new java.util.Timer();
		fakeProgressTimer.schedule(
    			new java.util.TimerTask() {
    				@Override
    				public void run() {
    					// Runs on the timer's own thread, which is why the error is posted through
    					// the handler and not shown directly.
    					timeSoFar++;

    					if (timeSoFar >= timeout) {
    						// Cancelling first ends all further ticks, so the timeout branch runs
    						// at most once per timer.
    						fakeProgressTimer.cancel();
    						fakeProgressTimer.purge();
    						fakeProgressTimer = null;
    						//we have timed out, cancel any other tasks			  	
						    if (activateStep1Task != null)
						    	activateStep1Task.cancel(true);

						    if (activateStep2Task != null)
						    	activateStep2Task.cancel(true);
						    
						    if (activateStep3Task != null)
						    	activateStep3Task.cancel(true);
					    					    	    
						    showErrorMessage(getResources().getString(R.string.activation_timeout));
							// From here on the proceed methods refuse to advance, and background
							// steps still finishing return without posting their own result.
							timedOut = true;
    					}
    				}
    			},
    			0,
    			1000	//tick every second
    		);
	}

	void proceedToStep2() {
		
		// Starts step 2 only if the run has not timed out.
		if (!timedOut) {
			activateStep2Task = new ActivateStep2Task(this);
			activateStep2Task.execute();
		}
	}
	
	void proceedToStep3() {
		
		if (!timedOut) {
			// Lifts the limit for provisioning, which can retry for minutes with delays of 30
			// seconds or more.
			timeout = 999999999;
			activateStep3Task = new ActivateStep3Task(this);
			activateStep3Task.execute();
		}
	}
	
	void proceedToStep4() {
		
		// Reached only after a successful provisioning result. It records the authenticated state,
		// starts the service with its default file path, opens the tab screen and finishes this
		// one.
		if (!timedOut) {
			settingsInstance.setAuthenticated(true);
					
			//when call service for the 1st time, provide default path
			Intent i = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
			ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
			i.setComponent(cn);
			i.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
			startService(i);

			Intent intentTabActivity = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
			// CLEAR_TOP removes any activities above an existing tab screen instead of stacking a
			// second one.
			intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentTabActivity.putExtra("provision", false);
			startActivity(intentTabActivity);

			// finish leads to onDestroy, which cancels the timers and tasks left from the run.
			finish();
		}
	}	
	
	void showErrorMessage(String message) {		
		Message msg = myHandler.obtainMessage(0, message);
		// arg2 of 0 means no code, so the handler leaves the code off the dialog title.
		msg.arg2 = 0;
		
		myHandler.sendMessage(msg);
	}	
	
	void showErrorMessage(int errCode, String message) {		
		Message msg = myHandler.obtainMessage(0, message);
		// Example: errCode -3 gives a title made of the activation_failed string followed by "
		// (code: -3)".
		msg.arg2 = errCode;
		
		myHandler.sendMessage(msg);
	}	
	
	/**
	 * Turns posted messages into an error dialog on the main thread. At most one dialog exists at
	 * a time, and closing it either way returns to the login screen.
	 */
	class MyHandler extends Handler {
        private final WeakReference<LoginValidationActivityCH> loginValidationActivityWeakRef; 

        public MyHandler(LoginValidationActivityCH loginValidationActivity) {
            loginValidationActivityWeakRef = new WeakReference<LoginValidationActivityCH>(loginValidationActivity);
        }

        @Override
        public void handleMessage(Message msg) {
        	String message = null;

        	// A message arriving while a dialog is up is dropped, not queued.
        	if (infoMessage == null) {
        		if (loginValidationActivityWeakRef.get() == null || loginValidationActivityWeakRef.get().isFinishing()) {
        			//do nothing, just return
        			return;
        		}

        		message = (String)msg.obj;

        		InfoMessageObserver observer = new InfoMessageObserver(){

        			public void OnDaClick(DialogInterface dialog,int id) {
        				dialog.cancel();
        				// proceedToLogin finishes this screen. infoMessage is cleared afterwards,
        				// so a later message could show a new dialog.
        				proceedToLogin();
        				infoMessage = null;
        			}

        			@Override
        			public void OnDaDismiss(DialogInterface dialog) {
        				dialog.cancel();
        				proceedToLogin();
        				infoMessage = null;
        			}
        		};

        		String tTitle = getString(R.string.activation_failed);

        		// arg2 carries the error code set by showErrorMessage; 0 means none.
        		int errCode = msg.arg2;

        		if (errCode != 0)
        			tTitle = tTitle + " (code: "+errCode+")";

        		infoMessage = new InfoMessage(LoginValidationActivityCH.this, observer, tTitle, message);

        		infoMessage.Show();
        	}
        }
    }
	
	/**
	 * Returns to the login screen with the tidied user name, the password and, when present, the
	 * original server, then finishes this screen.
	 */
	void proceedToLogin() {
		Intent intentLoginActivity = new Intent(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_ui_LoginActivity));
		intentLoginActivity.putExtra("user", user);
		intentLoginActivity.putExtra("pass", pass);
		intentLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (origServer != null)
			intentLoginActivity.putExtra("origServer", origServer);
		
		startActivity(intentLoginActivity);
		
		finish();
	}
	
	/**
	 * Runs on a background thread. It gathers SIM, device and locale details, posts them through
	 * JSONParser with the stored login name and password, and stores the account values that come
	 * back. Success is reported only through step1Success; each failure posts its own dialog.
	 */
	private int ActivateStep1() {
            
            step1Success = false;

            try
            {
            	
                // Each value starts empty, so a missing value is sent as an empty string rather
                // than null.
                String imsi = "";
                String imei = "";
                String simOp = "";
                String simOpName = "";
                String simSerial = "";
                String phoneNumber = "";
                String model = "";
                String manu = "";
                String osVersion = "";
                String lang = "";
            	
            	JSONParser json = new JSONParser();
            	
                TelephonyManager teleMgr = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
                
                if (teleMgr.getSubscriberId() != null) {
		    		imsi = teleMgr.getSubscriberId();
                }
                
                if (teleMgr.getDeviceId() != null) {
    	    		imei = teleMgr.getDeviceId();
                }
                
                if (teleMgr.getSimOperator() != null) {
                	simOp = teleMgr.getSimOperator();
                }
                
                if (teleMgr.getSimOperatorName() != null) {
                	simOpName = teleMgr.getSimOperatorName();
                }
                
                if (teleMgr.getSimSerialNumber() != null) {
                	simSerial = teleMgr.getSimSerialNumber();
                }
                
                if (teleMgr.getLine1Number() != null) {
                	phoneNumber = teleMgr.getLine1Number();
                }
                
                if (android.os.Build.MODEL != null) {
                	model = android.os.Build.MODEL;
                }
                
                if (android.os.Build.MANUFACTURER != null) {
                	manu = android.os.Build.MANUFACTURER;
                }
                
                if (android.os.Build.VERSION.RELEASE != null) {
                	osVersion = android.os.Build.VERSION.RELEASE;
                }
                
                // lang is "swe" only for Swedish; every other language is sent as "eng".
                if (Locale.getDefault().getDisplayLanguage() != null) {
                	if (Locale.getDefault().getISO3Language().equalsIgnoreCase("swe")) {
                		lang = "swe";
                	}
                	else {
                		lang = "eng";
                	}
                }
                
                WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    		    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    		    String macAddr = wifiInf.getMacAddress();
    		    
    		    // The fixed 02:00:00:00:00:00 address is sent as empty, the same as no address.
    		    if (macAddr == null || macAddr.compareTo("02:00:00:00:00:00") == 0) {
    		    	macAddr = "";
    		    }
    		    
    		    // Device ID fallback order: the telephony device ID, then ANDROID_ID, then
    		    // Build.SERIAL, and an empty string if Build.SERIAL is null.
    		    if (imei == null || imei.compareTo("") == 0) {
    		    	//try with ANDROID_ID
    		    	imei = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		    	
    		    	if (imei == null || imei.compareTo("") == 0) {
    		    		//try with device serial number
    		    		imei = android.os.Build.SERIAL;
    		    		
    		    		if (imei == null) {
    		    			imei = "";
    		    		}
    		    	}
    		    }

		        //will use the loginname and login pwd as parameters to call this rest api
    		    JSONObject jsonResponse = json.postJSON(settingsInstance.getLoginName(), settingsInstance.getLoginPwd(), this, imei, imsi, manu, model, osVersion, phoneNumber, simOp, simOpName, simSerial, macAddr, lang);
    		    
                // After a timeout the timer has already shown its dialog, so the response is
                // ignored.
                if (timedOut) {
               	 return ResultOK;
                }

                // A response with a "code" key is an error. Anything else is read as success data
                // unless it is null or empty.
                if (jsonResponse == null || !jsonResponse.has("code")) {
                	//no error code; a filled response holds displayPhoneNumber, appName, deviceId and fidoEndpoint
                	                	
               		if (jsonResponse == null || jsonResponse.length() == 0) {
               			//empty response
               			String tText = null;
               			tText = getString(R.string.activation_failed_msg);
               			
               			showErrorMessage(tText);

               			return ErrorInternalServer;
               		}
               		else {
                	  
                 		// If any of these four keys is missing, getString throws, which lands in
                 		// the catch below and shows the internal server error dialog.
                 		String str = jsonResponse.getString("displayPhoneNumber");
                 		settingsInstance.setDisplayName(str);
                 		
                 		str = jsonResponse.getString("appName");
                 		settingsInstance.setAppName(str);
    		    		
    		    		str = jsonResponse.getString("deviceId");
                        settingsInstance.setDeviceId(str);
                        
                        str = jsonResponse.getString("fidoEndpoint");
                        settingsInstance.setFidoEndpoint(str);
                        
            	        // Set only after all four values are stored.
            	        step1Success = true;
		    		
    		    		return ResultOK;
               		}
                }
                else {
               		//there has been an error
		    		int errCode = jsonResponse.getInt("code");
		    		
		    		String tText = null;	    	
		    		
		    		tText = (new String(jsonResponse.getString("message").getBytes("UTF-8")));
		    		
		    		// Shows the server's own code and message. A code of 0 would leave the title
		    		// without a code suffix.
		    		showErrorMessage(errCode, tText);
		    		
		    		return ErrorInternalServer;
	    		}
            }
            catch (Exception e) {
            	// Any exception, including a missing JSON key, ends here with the generic server
            	// error.
            	e.printStackTrace();
            	
        		showErrorMessage(getResources().getString(R.string.activate_internal_server_error));
        		
        		return ErrorInternalServer;
            }
	}
	
	//escapes a value for use as XML text
	private static String escapeXml(String value) {
		// Null becomes the literal text "null" in the request, not an empty element.
		if (value == null)
			return "null";

		// The ampersand must be replaced first. Otherwise the "&" inside "&lt;" would be escaped
		// again, so "a<b" would come out as "a&amp;lt;b" instead of "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Runs on a background thread. It posts an XML ActivateInput document to the CCMS address,
	 * parses the XML reply and, for ResultCode 0, stores the SIP user name, auth ID, password and
	 * realm. Success is reported only through step2Success.
	 */
	private int ActivateStep2() {

		int returnValue = ResultOK;

		step2Success = false;

		String xmlFeed = settingsInstance.getCCMSAddress()+"/CSMS/rest/Activate";

		try
		{
			HttpsURLConnection urlsConnection = null;
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(xmlFeed).openConnection();
			// Only an address starting with "https" gets the HTTPS-typed reference; both
			// references point to the same connection.
			if (settingsInstance.getCCMSAddress().startsWith("https"))
				urlsConnection = (HttpsURLConnection)urlConnection;
			// "connection: close" asks the server not to keep the socket open after this exchange.
			urlConnection.setRequestProperty("connection", "close");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");

			// The login name, token, phone name and device ID go through escapeXml. The build,
			// version and fixed ID values are inserted as they are.
			String query = "<ActivateInput><PlatformID>2</PlatformID><DeviceModel>"+ android.os.Build.MANUFACTURER+", "+android.os.Build.MODEL+"</DeviceModel><SubscriptionID>" + escapeXml(settingsInstance.getLoginName()) + "</SubscriptionID><AuthToken>" + escapeXml(settingsInstance.getAuthToken()) + 
			"</AuthToken><DeviceName>"+ escapeXml(DeviceID.getPhoneName(this)) +"</DeviceName><DevicePublicID>" + escapeXml(DeviceID.getDeviceID(this)) + "</DevicePublicID><ApplicationVersion>" + getString(R.string.application_version_number) + 
			"</ApplicationVersion><PlatformVersion>" + android.os.Build.VERSION.RELEASE + "</PlatformVersion><ApplicationID>1000</ApplicationID></ActivateInput>";

			try
			{
				urlConnection.setRequestProperty("Content-Type", "text/xml");
				OutputStream output = urlConnection.getOutputStream();
				// getBytes uses the platform default charset, which on Android is UTF-8.
				output.write(query.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				
				// If the deadline passed while writing, the timer's dialog stands and no second
				// error is posted.
				if (timedOut) {
					return returnValue;
				}

				showErrorMessage(getResources().getString(R.string.activation_failed_msg));

				return returnValue;
			}

			int responseCode;

			if (urlsConnection != null) {
				urlsConnection.connect();
				responseCode = urlsConnection.getResponseCode();
			}              
			else {
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
			}

			// A timeout during the exchange means the timer has already reported, so the reply is
			// not examined.
			if (timedOut) {
				return returnValue;
			}

			// Any status other than 200 is a failure, and the body is not read.
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				showErrorMessage(getResources().getString(R.string.activation_failed_msg));

				return ErrorInternalServer;
			}

			InputStream inXml = urlConnection.getInputStream(); 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Disallowing DOCTYPE declarations stops the parser from processing DTDs and
				// external entities in the reply. A parser without this feature throws, and
				// parsing then goes on without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				//feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(inXml);  
			inXml.close();

			Element docEle = dom.getDocumentElement();
			if (docEle != null) 
			{	
				//the values are direct children of the root element
				List<String> valueList = null;

				// Only the first ResultCode value counts. A non-numeric value makes parseInt throw
				// and ends in the generic error below.
				valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "ResultCode");

				if((valueList != null) && (valueList.size()>0))
				{
					int resultcode = Integer.parseInt(valueList.get(0));

					// Codes other than -2, -3 and 0 match no case and fall through to the generic
					// error at the end.
					switch (resultcode)
					{
					case	ErrorInvalidFormat:
					{
						showErrorMessage(getResources().getString(R.string.activation_error_2));

						return ErrorInternalServer;
					}
					case	ErrorAuthFailure:
					{
						valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "TriesLeft");

						// Stays 0 when TriesLeft is absent or not a number, which then selects the
						// account-blocked text.
						int triesLeft = 0;
						
						try {
							if((valueList != null) && (valueList.size()>0)) {
								triesLeft = Integer.parseInt(valueList.get(0));
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}		
						
						// Example: TriesLeft 2 formats the invalid-credentials text with 2. Values
						// 1 and 0 replace it with their own texts.
						String message = String.format(getResources().getString(R.string.activate_invalid_credentials), triesLeft);
						
						if (triesLeft == 1) {
							message = getResources().getString(R.string.activate_invalid_credentials_1_attempt);
						}
						else if (triesLeft == 0) {
							message = getResources().getString(R.string.activate_account_blocked);
						}
						
						showErrorMessage(message);
												
						// Returns with step2Success still false, so step 3 does not start.
						return returnValue;
					}
					case	ResultOK:
					{
						//when success, provide values
						valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "SIPUserName");

						if((valueList != null) && (valueList.size()>0))
						{
							String str = valueList.get(0);

							valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "SIPAuthID");							

							if((valueList != null) && (valueList.size()>0))
							{
								String authStr = valueList.get(0);

								valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "SIPPassword");

								if((valueList != null) && (valueList.size()>0))
								{
									String realmStr = null;

									String passwordStr = valueList.get(0);

									// Example: "name@domain" gives user "name" and realm "domain".
									// A leading "@" at index 0 is not split, so the Domain element
									// is used instead.
									int atIndex = str.indexOf("@");

									if (atIndex > 0) {
										//real value for realmStr comes from the username, meaning the domain name part of the username
										realmStr = str.substring(atIndex + 1);

										str = str.substring(0, atIndex);
									}
									else {

										//fall back to the Domain element
										valueList = TextXMLParserUtil.getTextValuesByTagName(docEle, "Domain");

										if((valueList != null) && (valueList.size()>0))
										{
											realmStr = valueList.get(0);
										}
									}

									// Without a realm nothing is stored, and control leaves the
									// switch and reaches the generic error.
									if (realmStr != null) {
										settingsInstance.setUsername(str);
										
										settingsInstance.setAuthId(authStr);

										settingsInstance.setPassword(passwordStr);

										settingsInstance.setRealm(realmStr);

										step2Success = true;

										return ResultOK;
									}
								}
							}
						}
						else {
							//no SIP user name in the response
							showErrorMessage(getResources().getString(R.string.activate_internal_server_error));

							return ErrorInternalServer;
						}
					}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();			
		}
		// Reached for unmatched result codes, missing SIP values or realm, a missing root element
		// or ResultCode, and any exception.
		showErrorMessage(getResources().getString(R.string.activate_internal_server_error));

		return ErrorInternalServer;		
	}	
	
	/**
	 * Runs on a background thread. It builds the provisioner through Customization with the app
	 * context, device ID, files path, app version and phone name, then asks it for the
	 * provisioning document. A failure schedules proceedToStep3 again after retryInterval seconds,
	 * and the result goes back to the task's onPostExecute.
	 */
	private TProvisioningResponse ActivateStep3() {
		
		Context appContext = getApplicationContext();

        Class<?>[] paramClasses = {Context.class, String.class, String.class, String.class, String.class};
    	Object[] paramInstances = {appContext, DeviceID.getDeviceID(appContext), "data/data/com.fenmeria.supra/files/", getString(R.string.application_version_number), DeviceID.getPhoneName(appContext)};
        SettingsProvisioner settingsProv = (SettingsProvisioner)Customization.getClassInstanceWithParams(appContext, R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner, paramClasses, paramInstances);
         
        TProvisioningResponse res = settingsProv.getProvisioningDoc(1); 
         
        if (res == TProvisioningResponse.EProvisioningOK) {
        	 // The argument is always true here, since this branch runs only on EProvisioningOK.
        	 settingsInstance.updateProvisioningSchedule((res == TProvisioningResponse.EProvisioningOK));
         }
         else {
        	 retryCount++;
        	 
        	 // Example: failures 1 to 10 wait 30 seconds each; the 11th waits 60 and the 12th 120,
        	 // doubling from then on.
        	 if (retryCount > 10) {
        		 retryInterval = retryInterval * 2;
        	 }
        	 
        	 // One timer thread serves every retry, and onDestroy cancels it.
        	 if (retryTimer == null)
        		 retryTimer = new Timer();
        	 
        	 retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer thread. proceedToStep3 checks timedOut, so a run
						// marked timed out by a no-response result is not retried.
						proceedToStep3();
					}
             }, retryInterval*1000);
        }
        
        return res;
	}
	
	//respond to hard keys pressed by user
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// From API level 5 the framework calls onBackPressed for the back key itself, so the key
    	// goes straight to super. The manual call below applies only to older levels.
    	if(Build.VERSION.SDK_INT >= 5/**Build.VERSION_CODES.ECLAIR*/)
    		return super.onKeyDown(keyCode, event);

    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
    		onBackPressed();
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Stops the deadline and every step, then asks whether to abandon activation: yes returns to
     * login, while no or dismissing starts again from step 1. super is not called, so the back key
     * alone never closes this screen.
     */
    @Override
    public void onBackPressed() {
    	//show warning message
   	  
   	  	// The timer has cleared the field itself once it timed out.
   	  	if (fakeProgressTimer != null) {
   	  		fakeProgressTimer.cancel();
   	  		fakeProgressTimer.purge();
   	  		fakeProgressTimer = null;
   	  	}
    	
    	// Cancelled tasks skip onPostExecute, so no step started before the question can advance
    	// the run while it is open.
    	if (activateStep1Task != null)
    		activateStep1Task.cancel(true); //true if the thread executing this task should be interrupted
    	  	    	    	
    	if (activateStep2Task != null)
    		activateStep2Task.cancel(true);
    	
    	if (activateStep3Task != null)
    		activateStep3Task.cancel(true);
    	
    	DecisionMessageObserver observer = new DecisionMessageObserver(){

			@Override
			public void OnDaClickPositive(DialogInterface dialog, int which) {
				proceedToLogin();
			}

			@Override
			public void OnDaClickNegative(DialogInterface dialog, int which) {
				restartActivation();					
			}

			@Override
			public void OnDaDismiss(DialogInterface dialog) {
				restartActivation();
			}
		};

		DecisionMessage decisionMessage = new DecisionMessage(this, observer,
				R.string.activation_interrupt, R.string.activation_interrupt_msg, R.string.yes, R.string.no);
		decisionMessage.Show();
    }
    
    private void restartActivation() {

		// Resets progress and restarts the deadline and step 1 as onCreate does, keeping the user
		// name tidied there.
		progressBar = (ProgressBar)findViewById(R.id.progressLoginValidation);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		// The new run counts its own time from zero, with the starting limit.
		timeSoFar = 0;
		timeout = 25;
		// This must be cleared, or proceedToStep3 would refuse to start provisioning in the new
		// run.
		timedOut = false;
		fakeProgress();

		activateStep1Task = new ActivateStep1Task(this);
		activateStep1Task.execute();
		
	}  
}
