package com.fenmeria.commonlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CiceroPhoneServiceAlarm extends BroadcastReceiver
{
	public static String CICERO_PHONE_SERVICE_ALARM = "com.fenmeria.custom.intent.action.CICERO_PHONE_SERVICE_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			// Only the service alarm action is handled; a missing extras bundle throws and ends in
			// the catch below.
			if (action.equals(CICERO_PHONE_SERVICE_ALARM) == true)
			{
				Bundle extras = intent.getExtras();
				boolean running =  extras.getBoolean("com.fenmeria.CPSTATE");
				String defaultFilePath =  extras.getString("default_file_path");
				if (running == false)
				{
					// The service is started by its action, with the files path as its extra.
					// setPackage keeps this implicit service intent inside this app, as Android
					// 5.0 and later require.
					Intent newIntent = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
					newIntent.putExtra("default_file_path", defaultFilePath);
					newIntent.setPackage(context.getPackageName());
					context.startService(newIntent);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
