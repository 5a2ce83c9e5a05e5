/*
 * Holds service status in static fields shared by all callers in the app process; OSTimer reads
 * the running and autostart flags before each start. Every flag except the paused state lives only
 * in memory and goes back to its default when the process restarts. The paused state is stored in
 * the app's default SharedPreferences, whose instance is cached on first use from whatever Context
 * is passed in.
 */
package com.fenmeria.ciceroutilslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ServiceInfo 
{
     
	   private static boolean REGISTERED = false;
	   private static boolean SERVICE_RUNNING = false;
	   private static boolean SERVICE_AUTOSTART = false;
	   private static boolean SERVICE_PAUSED = false;
	   private static boolean SERVICE_EXITED = false;
	   private static int LAST_ERROR;
	   private static int WIFI_SIGNAL = 0;
	   private static int WIFI_REG_STATE = 0;
	   /**
	    * Filled by the first paused-state call; later calls ignore the Context they pass.
	    */
	   static SharedPreferences sharedPreferences = null;
       
	   public static void setRegisteredState(boolean regState)
	   {
		   REGISTERED = regState;
	   }
	   
	   public static boolean getRegisteredState()
	   {
		   return REGISTERED;
	   }
	   
	   public static void setRunningState(boolean serviceState)
	   {
		   SERVICE_RUNNING = serviceState;
	   }
	   
       public static boolean getAutostartState()
	   {
		   return SERVICE_AUTOSTART;
	   }

       public static void setAutostartState(boolean serviceState)
       {
    	   SERVICE_AUTOSTART = serviceState;
       }

       
       public static boolean getRunningState()
	   {
		   return SERVICE_RUNNING;
	   }
	   
	   public static void setWiFiSignal(int signal)
	   {
		   WIFI_SIGNAL = signal;
	   }
	   
	   public static int getWiFiSignal()
	   {
		   return WIFI_SIGNAL;
	   }
       
	   public static void setWiFiRegState(int state)
	   {
	      WIFI_REG_STATE = state;
	   }
	   
	   public static int getWiFiRegState()
	   {
		   return WIFI_REG_STATE;
	   }
	   
	   public static void setPausedState(boolean state, Context context)
	   {
		   if (sharedPreferences == null)
		   {
		      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		   }
		   
		   // commit writes synchronously on the calling thread, and its boolean result is not
		   // passed back to the caller.
		   sharedPreferences.edit().putBoolean("cicero_saved_pause_state",state).commit();
	   }
	   
	   public static boolean getPausedState(Context context)
	   {
           if (sharedPreferences == null)
           {
              sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
           }
           
           // Returns false until a paused state has been saved.
           return sharedPreferences.getBoolean("cicero_saved_pause_state", false);
	   }
	   
	   public static void setExitState(boolean state)
	   {
		   SERVICE_EXITED = state;
	   }
	   
	   public static boolean getExitState()
	   {
		   return SERVICE_EXITED;
	   }
       
	   public static void setLastError(int lastError)
       {
    	 LAST_ERROR = lastError;
       }
	   
	   public static int getLastError()
	   {
		   return LAST_ERROR;
	   }

}
