/*
 * Tracks the headset connection in headsetConnected. The flag is seeded from the adapter's HEADSET
 * profile state in init and then kept current by a registered receiver, which also notifies the
 * observer. init must run before the other methods, because audioManager and observer are only set
 * there.
 */
package com.fenmeria.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes call audio to a Bluetooth headset over SCO and tells the observer when a headset
 * connects or drops.
 */
public class BTUtils
{
	AudioManager audioManager;
	BTUtilsInterface observer;
	boolean headsetConnected = false;

	public void init(Context aContext, BTUtilsInterface aObserver)
	{
		observer = aObserver;
		audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled())
		{
			// With no adapter, or with Bluetooth off, the flag stays false until a connection
			// broadcast arrives.
			headsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		}
		// Each init registers a new receiver on the given context.
		aContext.registerReceiver(new HeadsetReceiver(), new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
	}

	/**
	 * True while call audio goes to the headset.
	 */
	public boolean isBluetoothOn()
	{
		return audioManager.isBluetoothScoOn();
	}

	/**
	 * True while a headset is connected.
	 */
	public boolean canBluetooth()
	{
		return headsetConnected;
	}

	public void setBluetoothOn(boolean on)
	{
		if (on)
		{
			// SCO is started before routing is switched on, and routing is switched off before SCO
			// is stopped.
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		}
		else
		{
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}

	class HeadsetReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// A missing state extra reads as disconnected, while intermediate states such as
			// connecting change nothing and notify no one.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			if (state == BluetoothProfile.STATE_CONNECTED)
			{
				headsetConnected = true;
				observer.BlueToothSetOnOff(true);
			}
			else if (state == BluetoothProfile.STATE_DISCONNECTED)
			{
				headsetConnected = false;
				observer.BlueToothSetOnOff(false);
			}
		}
	}
}
