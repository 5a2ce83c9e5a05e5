package com.fenmeria.ciceroutilslib;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and service state queries. The files path is accepted for the callers' sake; nothing
 * here is stored in it.
 */
public class ConnectivityChecker
{
	Context context;

	public ConnectivityChecker(Context context, String filesDir)
	{
		this.context = context;
	}

	/**
	 * -1 with no connected network, else the ConnectivityManager type (0 mobile, 1 WiFi, 9 Ethernet).
	 */
	public int checkInternetType()
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? info.getType() : -1;
	}

	public boolean internetAvailable()
	{
		return checkInternetType() != -1;
	}

	public boolean internetAccessible()
	{
		return internetAvailable();
	}

	public boolean checkRegisteredState()
	{
		return ServiceInfo.getRegisteredState();
	}

	public boolean isMyServiceRunning(String className)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (className.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
}
