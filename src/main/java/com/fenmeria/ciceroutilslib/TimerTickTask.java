/*
 * Runs one timer tick as an AsyncTask while keeping the CPU and Wi-Fi awake. onPreExecute takes a
 * partial wake lock and a high-performance Wi-Fi lock. doInBackground starts the observer's work,
 * then polls every 50 ms until Completed clears waiting or 30 s pass. onPostExecute or onCancelled
 * then reports completion and releases both locks. waiting is set to true only in the constructor,
 * so each instance covers a single tick.
 */
package com.fenmeria.ciceroutilslib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

public class TimerTickTask extends AsyncTask<Void, Void, Void> 
{
	   PowerManager.WakeLock wl;
	   PowerManager pm;
	   /**
	    * volatile so that a Completed call from another thread is seen by the polling loop.
	    */
	   volatile boolean waiting = false;
	   TimerTickTaskObserver   observer;
	   Context                 context;
	   WifiManager.WifiLock	   mWifiHighPerfLock=null;
	   
	   public TimerTickTask(Context aContext, TimerTickTaskObserver aObserver)
	   {
           context = aContext;
           observer = aObserver;
	   	   waiting = true;
		   PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		   wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "OSTimer WakeLock");
		   WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		   mWifiHighPerfLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"OSTimer WifiLock");
		   if(mWifiHighPerfLock!=null) {
			   // With reference counting, each acquire needs its own release.
			   mWifiHighPerfLock.setReferenceCounted(true);
		   }
	   }
	   
	   @Override
	   protected void onPreExecute()
	   {
	     try
	     {
		   wl.acquire();
	     }
	     catch (java.lang.UnsupportedOperationException e)
	     {
	     	wl.release();
	     }
	     if(mWifiHighPerfLock != null)
	     {
	     try
	     {
	    	 mWifiHighPerfLock.acquire();
	     } catch(java.lang.UnsupportedOperationException e)
	     {
	    	 mWifiHighPerfLock.release();
	    	 
	     }
	     }
	   }
	   
	   @Override
	   protected Void doInBackground(Void... args) 
	   {
          if (isCancelled() == false)
          {
             observer.TickTickBackgroundTask();
             int tickerCounter = 0;
             // wait for completion, at most 600 ticks of 50 ms
             while (waiting == true && tickerCounter < 600)
             {
                 try 
                 {
                     Thread.sleep(50);
                     tickerCounter++;
                 } 
                 catch (InterruptedException e) 
                 {
                     e.printStackTrace();
                 }
             }
             // Runs on the worker thread, both after Completed and after the 30 s limit.
             observer.TimerTickEnding();
             try 
             {
                Thread.sleep(50);
             } 
             catch (InterruptedException e) 
             {
                e.printStackTrace();
             }
          }
	      return null;
	   }

	   @Override
	   protected void onPostExecute(Void result) 
	   {
	      // onPostExecute and onCancelled run on the UI thread, and AsyncTask calls only one of
	      // them per run, so the locks are released once.
	      observer.TimerTickCompleted();
          if(mWifiHighPerfLock != null)
		      mWifiHighPerfLock.release();
	      wl.release();
	   }

	   @Override
	   protected void onCancelled() 
	   {
		  observer.TimerTickCompleted();
          if(mWifiHighPerfLock != null)
		     mWifiHighPerfLock.release();
		  wl.release();
	   }
	   
	   public void Completed()
	   {
		 // The wait ends at the next poll, within about 50 ms.
		 waiting = false;  
	   }
	   
	   public boolean IsExecuting()
	   {
		   // True from construction until Completed, including before execute starts.
		   return waiting;
	   }
}
