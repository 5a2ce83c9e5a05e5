/*
 * Callback contract through which the monitor reports link level, address, network name, reason
 * and strength.
 */
package com.fenmeria.utils;

import com.fenmeria.supra.CiceroServiceSupra;

public interface WiFiMonitorObserverInterface{
	public void WifiAvailabilityChanged(CiceroServiceSupra.TRadioAvailability qcLevel,String AddressString,String SSID,int reason);
	public void WifiSignalStrengthChanged(int percentage);
	}
