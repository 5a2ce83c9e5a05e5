/*
 * Drives a periodic timer built on alarms. startTimer sets a wall-clock target rate seconds ahead,
 * but instead of one long alarm the code arms RTC_WAKEUP alarms in steps of at most 15 s, each
 * delivered as a broadcast to the receiver registered in the constructor. On each tick
 * internalTimerTick either notifies the observer, when the target is near, or arms the next step
 * through internalStartTimer. The AlarmManager, the single PendingIntent and expectedFireTime are
 * shared by all these paths, so one cancel in stopTimer stops whichever step is in flight.
 */
package com.fenmeria.ciceroutilslib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class OSTimer
{
    AlarmManager		   am;
    PendingIntent		   pendingIntent;
    /**
     * Wall-clock target in ms for the next observer tick; stays 0 until startTimer runs.
     */
    long					expectedFireTime;
    Context					context;
    String					serviceString;
    /**
     * Period in seconds; startTimer multiplies it by 1000.
     */
    int						rate;
    OSTimerObserver			observer = null;
    private BroadcastReceiver broadCastReceiver = null;

    public static final String OSTIMER_TICK_INTENT = "com.fenmeria.ciceroutilslib.intent.action.OSTIMER_TICK";
    public static final String OSTIMER_STOP_INTENT = "com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP";

    public OSTimer(Context aContext)
    {
        expectedFireTime = 0;
        context = aContext;

        broadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (OSTIMER_TICK_INTENT.equals(action))
                {
                     internalTimerTick();    
                }
                else if (OSTIMER_STOP_INTENT.equals(action))
                {
                    // Stop broadcasts are only forwarded; the alarm is left as it is.
                    if (observer != null)
                    {
                       observer.TimerStopReceived();
                    }    
                }
            }
	    };
	
	    // start intent receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OSTIMER_TICK_INTENT);
        intentFilter.addAction(OSTIMER_STOP_INTENT);

        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while the alarm broadcast is
        // sent for this app and names this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
           context.registerReceiver(broadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
           context.registerReceiver(broadCastReceiver, intentFilter);
        }

        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	
		Intent alarmIntent = new Intent();
		alarmIntent.setAction(OSTIMER_TICK_INTENT);
		alarmIntent.setPackage(context.getPackageName());
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action; from API 23 it is
		// immutable too, as the tick reads nothing the alarm fills in. The first alarm is armed 15 s
		// out while expectedFireTime is still 0, so that tick notifies the observer.
		pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		// setExact keeps each step on time from API 19; before that, set was already exact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		   am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pendingIntent);
		}
		else
		{
		   am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pendingIntent);
		}
    }

    public void onDestroy()
    {
       // Only unregisters the receiver, and a second call throws; an alarm still pending fires,
       // but its broadcast then reaches no receiver here.
       context.unregisterReceiver(broadCastReceiver);
    }

    public void setServiceString(String aServiceString)
    {
        serviceString = aServiceString;
    }

    public void setObserver(OSTimerObserver aObserver)
    {
        observer = aObserver;
    }

    public void setRate(int aRate)
    {
        rate = aRate;
    }

    /**
     * Each start also starts the service named by serviceString when ServiceInfo says it is not
     * running and autostart is set.
     */
    public void startTimer()
    {
        // this is also a good place to make sure
        // the service is running, so start it up
        if (ServiceInfo.getRunningState() == false)
        {
           if (ServiceInfo.getAutostartState() == true)
           {
              Intent serviceIntent = new Intent(serviceString);
              // From API 21 a service intent must name its package.
              serviceIntent.setPackage(context.getPackageName());
              context.startService(serviceIntent);
           }
        }

        // Drops the step alarm now pending so that an old step cannot tick against the new target.
        am.cancel(pendingIntent);
        
        // Example: rate 60 puts the target 60000 ms from now.
        expectedFireTime = System.currentTimeMillis() + (rate * 1000);
        
        internalStartTimer();
    }

    private void internalStartTimer()
    {
    	long currentTime = System.currentTimeMillis();
    	long delta = expectedFireTime - currentTime;
    	long addTime;
    	
    	// Steps toward the target: within 15 s arm at the target itself, within 30 s go halfway,
    	// and farther out step 15 s. Example: 60000 ms left steps 15000 at 60000, 45000 and 30000
    	// left (the last as half of 30000), and at 15000 left the alarm is armed at the target.
    	if (delta <= 15000)
    	{
    		addTime = delta;
    	}
    	else if (delta <= (30000))
    	{
    		addTime = delta/2;
    	}
    	else
    	{
    	    addTime = 15000;
    	}
    	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		  am.setExact(AlarmManager.RTC_WAKEUP, currentTime + addTime, pendingIntent);
		}
		else
		{
		  am.set(AlarmManager.RTC_WAKEUP, currentTime + addTime, pendingIntent);
		}
    }

    private void internalTimerTick()
    {
    	long tick = System.currentTimeMillis();
    	// A tick from 4999 ms before the target onward counts as the fire time, which allows for
    	// an alarm that arrives slightly early; an earlier tick only arms the next step.
    	if (tick > (expectedFireTime - 5000 + 1))
    	{
    	   // After a notification nothing is re-armed, so the next period begins only when
    	   // startTimer is called again.
    	   if (observer != null)
    	   {
    	      observer.TimerTickReceived();
    	   }
    	}
    	else
    	{
    		internalStartTimer();
    	}
    }

    public void stopTimer()
    {
        // Cancels the step alarm but keeps expectedFireTime; a later startTimer sets a new one.
        am.cancel(pendingIntent);
    }
}
