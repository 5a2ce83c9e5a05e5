/*
 * An abstract Android service base whose subclasses supply startup, settings, provisioning, stop
 * and timer-tick behaviour through the abstract hooks. onCreate loads the settings singleton,
 * works out whether the device is a Samsung, gets the audio manager, registers one receiver for
 * settings, provisioning and user-switch broadcasts, and starts an hourly provisioning task on a
 * java.util.Timer. onStartCommand runs the subclass startup once per running period, and onDestroy
 * undoes the setup. The provCheck flag is shared between the broadcast receiver and the timer
 * thread. The static userInBackground flag is set by the receiver and read through
 * IsUserInBackground.
 */
package com.fenmeria.commonlib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.ciceroutilslib.OSTimer;
import com.fenmeria.ciceroutilslib.OSTimerObserver;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.utils.Customization;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CiceroService extends Service implements OSTimerObserver
{
    public static final String STOP_PROVISIONING_INTENT = "com.fenmeria.custom.intent.action.STOP_PROV";
    public static final String RESTART_PROVISIONING_INTENT = "com.fenmeria.custom.intent.action.RESTART_PROV";
    private static final String Tag = "CiceroService";
    /**
     * Static, so one value is shared by all instances and survives the service being destroyed;
     * only the broadcast receiver below changes it.
     */
    static boolean userInBackground = false;


	/**
	 * Guards internalOnServiceStart so that repeated start commands do not run the subclass
	 * startup again; onDestroy clears it.
	 */
	protected boolean running = false;
	protected boolean samsung = false;
	protected AudioManager audioService;
	private BroadcastReceiver broadcastReceiver = null;

	Timer timer;
	ProvisioningTimerTask provisioningTimerTask;
	/**
	 * Gate read by the hourly task on the Timer's own thread, and written by the receiver and the
	 * lifecycle methods on the main thread.
	 */
	protected boolean provCheck = true;

    public static boolean IsUserInBackground()
    {
        return userInBackground;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();

		UserSettings.Initialize(this);
		settingsInstance = (Settings) Customization.getSingletonClassInstance( getApplicationContext(), R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null );
		settingsInstance.getTest();
		running = false;
        // The flag is an OR of five tests: the manufacturer equals SAMSUNG ignoring case, or the
        // model contains one of the four strings, matched case-sensitively; a model such as
        // GT-I9300 sets it.
        samsung |= (Build.MANUFACTURER.compareToIgnoreCase("SAMSUNG") == 0);
        samsung |= Build.MODEL.contains("SAMSUNG");
        samsung |= Build.MODEL.contains("SPH-");
        samsung |= Build.MODEL.contains("SGH-");
        samsung |= Build.MODEL.contains("GT-");
        audioService = (AudioManager)getSystemService(AUDIO_SERVICE);

		// Registration happens once here and is undone in onDestroy with the same application
		// context.
		registerForBroadCasts();
		timer = new Timer();
		provisioningTimerTask = new ProvisioningTimerTask();
        // The first delay and the period are both 60*60*1000 = 3,600,000 ms, so the first check
        // runs an hour after creation and then hourly, on the Timer thread rather than the main
        // thread.
        timer.schedule(provisioningTimerTask, 60 * 60 * 1000, 60 * 60 * 1000);
		osTimer = new OSTimer(this);
	}

   	//You have to override this so you can handle 
   	//callbacks when your service is unbound.
   	public boolean onUnbind(Intent intent)
	{
   		//Return true so you get a call to onRebind
   		//when you bind the next time.
   		return true;
   	}	

   	/**
   	 * Returns the service's timer, creating one if the field is null, so subclasses can schedule
   	 * work on the same thread as the provisioning task.
   	 */
   	public Timer getTimer()
	{
   		if (timer == null) {
   			timer = new Timer();
   		}
   		return timer;
   	}
   	
 	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY lets the system recreate the service and call this with a null intent,
		// hence the null checks.
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				extras.getString("default_file_path");
			}
		}
		// The global running state is set on every start command, including repeated ones.
		ServiceInfo.setRunningState(true);
		// Only the first start after creation runs the startup hook; provCheck is reset so
		// provisioning resumes even if a stop broadcast cleared it earlier.
		if (running == false)
		{
			LogCat.d(Tag, "onStartCommand", 1);
			running = true;
            provCheck = true;
            internalOnServiceStart();
		}
		return START_STICKY;
	}

	public void onDestroy()
	{
		LogCat.d(Tag, "onDestroy - entry", 1);
		ServiceInfo.setRunningState(false);
		running = false;
		// Cancelling the timer ends the hourly task, and clearing provCheck keeps any later check
		// from calling the subclass before stop() runs.
		timer.purge();
		timer.cancel();
		provCheck = false;
		stop();

		getApplicationContext().unregisterReceiver(broadcastReceiver);
		LogCat.d(Tag, "onDestroy - super", 1);
		super.onDestroy();
		LogCat.d(Tag, "onDestroy - exit", 1);
	}

	protected abstract void internalOnServiceStart();
	protected abstract void internalOnUpdateSettings();
    protected abstract void checkForProvisioning();
    protected abstract void stop();
    protected abstract void internalSendTimerTick();
    protected abstract void internalEndTimerTick();

    protected OSTimer osTimer;

    protected IBinder ciceroServiceStub = null;
    protected Settings settingsInstance = null;

    /**
     * Builds one anonymous receiver that dispatches on the action string and registers it for the
     * five actions in the filter below.
     */
    private void registerForBroadCasts()
	{
		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if ("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE".equals(action))
				{
					// A settings-change broadcast is forwarded to the subclass hook.
					internalOnUpdateSettings();
				}
                else if (STOP_PROVISIONING_INTENT.equals(action))
                {
                    // Stopping only clears the flag; the timer keeps firing hourly, but the task
                    // does nothing until a restart broadcast sets it again.
                    provCheck = false;
                    LogCat.d(Tag, "stop provisioner", 1);
                }
                else if (RESTART_PROVISIONING_INTENT.equals(action))
                {
                    provCheck = true;
                    LogCat.d(Tag, "restart provisioner", 1);
                }
                else if (Intent.ACTION_USER_BACKGROUND.equals(action))
                {
                    LogCat.d(Tag, "Swiching user to background", 1);
                    userInBackground = true;
                }
                else if (Intent.ACTION_USER_FOREGROUND.equals(action))
                {
                    LogCat.d(Tag, "Switching user to foreground", 1);
                    userInBackground = false;
                }
			}
		};
	
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE");
        filter.addAction(STOP_PROVISIONING_INTENT);
        filter.addAction(RESTART_PROVISIONING_INTENT);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
		getApplicationContext().registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * OSTimer calls back here because it was created with this service as its observer in
	 * onCreate.
	 */
	@Override
	public void TimerTickReceived()
	{
		internalSendTimerTick();
	}

	@Override
	public void TimerStopReceived()
	{
		internalEndTimerTick();
	}

	/**
	 * The inner class reads the enclosing service's provCheck on each run, so flag changes take
	 * effect at the next hourly tick.
	 */
	private class ProvisioningTimerTask extends TimerTask
	{
		public void run()
		{
			if (provCheck == true)
			{
                checkForProvisioning();
            }
		}
	}
}
