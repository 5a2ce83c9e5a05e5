/*
 * Polls once a second on a Timer thread to work out which link is usable and reports changes to an
 * observer: Ethernet when settings allow it, otherwise Wi-Fi, otherwise mobile data when allowed
 * and not roaming (unless roaming is allowed). Activate starts polling and DeActivate stops it;
 * both reset the shared fields and report an unavailable state. All link state sits in the outer
 * fields, which the task's check and disconnect methods read and write. Connecting a link
 * disconnects the other two. Wi-Fi strength is smoothed and mapped to a level through two
 * thresholds.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.fenmeria.commonlib.CiceroService;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;

public class WiFiMonitor{
	
	/**
	 * Services and the timer are fetched once here; the same Timer is reused across every
	 * Activate/DeActivate cycle.
	 */
	public WiFiMonitor(Context aContext, WiFiMonitorObserverInterface aObserver){
		context= aContext;
		observer= aObserver;
		settingsInstance= (Settings)Customization.getSingletonClassInstance(context,R.string.customization_com_fenmeria_settingsstoragelib_Settings,null,null);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE); 
		timer = new Timer();
		}

	/**
	 * Returns 0 in every case and does nothing if already active; otherwise clears state, starts
	 * polling and reports "NotAvailable" with zero strength.
	 */
	public int Activate(){
		if (active){
			return 0;
			}
		active= true;
		ipAddress= 0;
		wifiConnected= false;
		mobileConnected= false;
		ethConnected = false;
		BSSID = "";
		SSID = "";
		ipAddress = 0;
		AddressString = "";
		percentageNow = 0;
		qcLevel = CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
		reason= 0;
		
		// A cancelled TimerTask cannot be scheduled again, so each activation needs a new task;
		// this also empties the smoothing buffer. The first poll runs after 1000 ms, then every
		// 1000 ms.
		queryRSSITimerTask = new QueryRSSITimerTask();
		timer.schedule(queryRSSITimerTask,1000,1000);
		
		if (observer != null){
			observer.WifiAvailabilityChanged(qcLevel,"NotAvailable","",reason);
			observer.WifiSignalStrengthChanged(0);
			}
		
		return 0;
		}
			
	/**
	 * Cancels polling and reports "NotAllowed" rather than "NotAvailable", so the observer can
	 * tell a stop from a lost link.
	 */
	public int DeActivate(){
		if (! active){
			return 0;
			}
		active= false;
		queryRSSITimerTask.cancel();
		queryRSSITimerTask= null;
		// purge drops the cancelled task from the shared timer's queue.
		timer.purge();
		wifiConnected= false;
		mobileConnected= false;
		ethConnected = false;
		BSSID = "";
		SSID = "";
		ipAddress = 0;
		AddressString = "";
		percentageNow = 0;
		reason = 0;
		qcLevel = CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
		
		if (observer != null){
			observer.WifiAvailabilityChanged(qcLevel,"NotAllowed","",reason);
			observer.WifiSignalStrengthChanged(0);
			}

		return 0;
		}
	
	public static final String QC_LEVEL_REQUEST_ACTION= "com.fenmeria.custom.intent.action.QC_LEVEL_REQUEST_ACTION";
	public static final String QC_LEVEL_RESPONSE_ACTION= "com.fenmeria.custom.intent.action.QC_LEVEL_RESPONSE_ACTION";
	public static final String QC_LEVEL_CHANGE_ACTION= "com.fenmeria.custom.intent.action.QC_LEVEL_CHANGE_ACTION";
	public static final String QC_PERCENTAGE_CHANGE_ACTION= "com.fenmeria.custom.intent.action.QC_PERCENTAGE_CHANGE_ACTION";

	/**
	 * No range checks are made; the task reads these fields on each poll, so new values apply from
	 * the next one.
	 */
	public void Configure(String adelayedRegistrationSSID,int adelayedRegistrationTime,int atopThreshold,int abottomThreshold,int amaxSamples){
		delayedRegistrationSSID= adelayedRegistrationSSID;
		delayedRegistrationTime= adelayedRegistrationTime;
		topThreshold= atopThreshold;
		bottomThreshold= abottomThreshold;
		maxSamples= amaxSamples;
		}
	
	boolean active= false;
	boolean wifiConnected= false;
	boolean mobileConnected= false;
	boolean ethConnected = false;
	String BSSID= "";
	String SSID= "";
	int ipAddress = 0;
	String AddressString = "";
	int percentageNow= 0;
	CiceroServiceSupra.TRadioAvailability qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;

	static final int REASON_BLACKLISTED= 10001;
	/**
	 * Reported while Wi-Fi on the delayed-registration SSID is held below threshold until its wait
	 * has passed.
	 */
	static final int REASON_AP_DELAYED= 10002;

	/**
	 * True only while the current SSID equals delayedRegistrationSSID and delayedRegistrationTime
	 * is above zero.
	 */
	boolean delayRegistration= false;
	/**
	 * SystemClock.elapsedRealtime in milliseconds at the last BSSID change seen while
	 * delayRegistration was set.
	 */
	long lastBSSIDChangeStamp= 0;
	
	Context context;
	WiFiMonitorObserverInterface observer;
	WifiManager wifiManager;
	ConnectivityManager connManager;
	TelephonyManager telephonyManager;
	QueryRSSITimerTask queryRSSITimerTask;
	Timer timer;
	
	String delayedRegistrationSSID= "";
	int delayedRegistrationTime= 0;
	/**
	 * Percent limits; a value between them, limits included, keeps the previous level.
	 */
	int topThreshold= 30;
	int bottomThreshold= 20;
	int maxSamples= 3;
	int reason= 0;
	Settings settingsInstance= null;
	
	private class QueryRSSITimerTask extends TimerTask{
		
		/**
		 * Ring of the last five strength values; samplesHead indexes the newest, samplesNum counts
		 * how many are averaged, up to maxSamples.
		 */
		int samples[]= new int[5];
		int samplesHead= 0;
		int samplesNum= 0;
		
		@Override
		public void run(){
			if (settingsInstance.getUseEthernet()) {
		        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		        if (netInfo != null && netInfo.isConnected()){
		        	checkEth(netInfo);} 
		        else if (ethConnected){
		        	ethDisconnected();
		        	}
			}
		    if (!ethConnected) {		
				NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.isConnected()){
					checkWiFi();} 
				else {
					if (wifiConnected){
			        	wifiDisconnected();
			        	}
			        if (settingsInstance.getUseMobileData()){
			        	netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			        	if (netInfo != null && netInfo.isAvailable()){
			        		// Roaming without permission is treated as no mobile link.
			        		if (netInfo.isRoaming() && !settingsInstance.getUseRoaming()){
			        			if (mobileConnected){
			        				mobileDisconnected();
			        				}
			        			}
							else{
								checkMobileData(netInfo);
				        		}
			        		} 
				        else if (mobileConnected){
				        	mobileDisconnected();
				        	}				
			        	}
			        else if (mobileConnected){
			        	mobileDisconnected();
			        	}				
					}
			    }
			}

		private void checkWiFi(){
			WifiInfo wlanInfo = wifiManager.getConnectionInfo();
			// A network id of -1 means the adapter is not associated with any network.
			if (wlanInfo == null || wlanInfo.getNetworkId() == -1){
				if (wifiConnected){
					wifiDisconnected();
					}
				return;
				}
			int newIPAddress = wlanInfo.getIpAddress();
			// An address of 0 means none has been assigned yet, so the link is treated as down.
			if (newIPAddress == 0){
				if (wifiConnected){
					wifiDisconnected();
					}
				return;
				}
			
			// While the user is in the background the link is dropped once with "NotAllowed";
			// because wifiConnected turns false, the connect path runs again on the first poll
			// back in the foreground.
			if (CiceroService.IsUserInBackground()){
				if (wifiConnected){
					wifiConnected= false;
					delayRegistration= false;
					BSSID= "";
					SSID= "";
					ipAddress= 0;
					AddressString= "";
					percentageNow= 0;
					qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
					if (observer!=null){
						observer.WifiAvailabilityChanged(qcLevel,"NotAllowed","",reason);
						observer.WifiSignalStrengthChanged(0);
						}
					}
				return;
				}
			
			if (! wifiConnected){
				wifiConnected= true;
				if (mobileConnected){
					mobileDisconnected();
					}
				if (ethConnected){
					ethDisconnected();
					}
				}
			String newSSID= wlanInfo.getSSID();
			// SSID is handled before BSSID, so the first association with the delayed SSID sets
			// delayRegistration before the BSSID change from "" stamps the start time.
			if (SSID.compareTo(newSSID) != 0){
				SSID= newSSID;
				delayRegistration= false;
				if (delayedRegistrationSSID.length()>0 && delayedRegistrationTime>0){
					if (delayedRegistrationSSID.compareTo(SSID) == 0){
						delayRegistration= true;
						}
					}
				}
			if (ipAddress != newIPAddress){
				ipAddress = newIPAddress;
				if (ipAddress != 0)
					AddressString = (ipAddress & 0xFF)+ "."+((ipAddress >> 8 ) & 0xFF)+ "."+((ipAddress >> 16 ) & 0xFF)+ "."+((ipAddress >> 24 ) & 0xFF );
				reason = 0;
				// Skipped while unavailable, since the level change below will report the address
				// anyway.
				if (observer != null && qcLevel!= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable)
					observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
				}

			String newBSSID= wlanInfo.getBSSID();
			if (BSSID.compareTo(newBSSID) != 0){
				BSSID = newBSSID;
				if (delayRegistration){
					lastBSSIDChangeStamp= SystemClock.elapsedRealtime();
					}
				}
			// (RSSI + 89) * 2.174, clamped: -60 dBm gives 29 * 2.174 = 63; -89 or lower gives 0;
			// -43 gives 100.
			int percentage= getPercentageSignalStrength(wlanInfo.getRssi());
			percentage= smoothenValue(percentage);
			if (percentageNow != percentage){
				percentageNow = percentage;
				if (observer != null){
					observer.WifiSignalStrengthChanged(percentageNow);
					}
				}
			// qcLevel is compared with the level derived from the smoothed value, not the raw one.
			CiceroServiceSupra.TRadioAvailability newQCLevel = GetActiveQCLevel(percentageNow);
			if (qcLevel != newQCLevel){
				// On the delayed SSID, Available is held back until more than
				// delayedRegistrationTime whole seconds have passed since the BSSID change; with
				// 10, a gap of 10.9 s truncates to 10 and waits. qcLevel then stays different from
				// newQCLevel, so the check repeats each poll.
				if (delayRegistration && newQCLevel == CiceroServiceSupra.TRadioAvailability.ERadioAvailable){
					long now = SystemClock.elapsedRealtime();
					if ((now-lastBSSIDChangeStamp)/1000 > delayedRegistrationTime){
						qcLevel = newQCLevel;
						reason = 0;
						if (observer != null){
							observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
							}
						}
					else{
						// The guard makes the delayed state reach the observer once instead of
						// every second.
						if (reason != REASON_AP_DELAYED){
							reason = REASON_AP_DELAYED;
							qcLevel = CiceroServiceSupra.TRadioAvailability.ERadioBelowThreshold;
							if (observer != null){
								observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
								}
							}
						}
					}
				else{
					qcLevel = newQCLevel;
					reason = 0;
					if (observer != null){
						observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
						}
					}
				} 
			}
	
		private void wifiDisconnected(){
			wifiConnected= false;
			delayRegistration= false;
			BSSID = "";
			SSID= "";
			ipAddress = 0;
			AddressString = "";
			percentageNow = 0;
			qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
			if (observer != null){
				observer.WifiAvailabilityChanged(qcLevel,"NotAvailable","",reason);
				observer.WifiSignalStrengthChanged(0);
				}
			}
	
		private void checkMobileData(NetworkInfo netInfo){
			// Unknown, GPRS and EDGE subtypes count as no usable mobile link.
			if (netInfo == null || !netInfo.isConnected() || netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_UNKNOWN
							|| netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE){
				if (mobileConnected){
					mobileDisconnected();
					}
				return;
				}
			// The address comes from any non-loopback IPv4 interface, not from the mobile network
			// itself.
			String newStringIPAddress = getLocalIpAddressString();
			if (newStringIPAddress == null || newStringIPAddress.length() <= 0){
				if (mobileConnected){
					mobileDisconnected();
					}
				return;
				}

			if (CiceroService.IsUserInBackground()){
				if (mobileConnected){
					mobileConnected= false;
					delayRegistration= false;
					BSSID = "";
					SSID= "";
					ipAddress = 0;
					AddressString = "";
					percentageNow = 0;
					qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
					if (observer != null){
						observer.WifiAvailabilityChanged(qcLevel,"NotAllowed","",reason);
						observer.WifiSignalStrengthChanged(0);
						}
					}
				return;
				}
			
			else if (mobileConnected && AddressString.compareTo(newStringIPAddress)==0){
				// we still have the same address, so no changes
				return;
				}
			// Reached on a new mobile link or a changed address; everything is reported again.
			if (wifiConnected){
				wifiDisconnected();
				}
			if (ethConnected){
				ethDisconnected();
				}
			mobileConnected= true;
			AddressString = newStringIPAddress;
			delayRegistration= false;
			BSSID = "";
			SSID= "Mobile Data";
			// ipAddress stays 0 for mobile; the address lives only in AddressString, which is what
			// the same-address check above compares.
			ipAddress = 0;
		// Mobile data skips smoothing and thresholds: always 100 percent and Available.
		if (percentageNow != 100){
			percentageNow = 100;
			}
		qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioAvailable;
		if (observer != null){
			observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
			observer.WifiSignalStrengthChanged(percentageNow);
		}

		}
	
		private void mobileDisconnected(){
			mobileConnected= false;
			delayRegistration= false;
			BSSID = "";
			SSID= "";
			ipAddress = 0;
			AddressString = "";
			percentageNow = 0;
			qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
			if (observer != null){
				observer.WifiAvailabilityChanged(qcLevel,"NotAvailable","",reason);
				observer.WifiSignalStrengthChanged(0);
				}
			}
	
		/**
		 * Works like checkMobileData but reports "Ethernet" and has no subtype filter.
		 */
		private void checkEth(NetworkInfo netInfo){
			if (netInfo == null || !netInfo.isConnected()){
				if (ethConnected){
					ethDisconnected();
					}
				return;
				}
			String newStringIPAddress = getLocalIpAddressString();
			if (newStringIPAddress == null || newStringIPAddress.length() <= 0){
				if (ethConnected){
					ethDisconnected();
					}
				return;
				}

			if (CiceroService.IsUserInBackground()){
				if (ethConnected){
					ethConnected = false;
					delayRegistration= false;
					BSSID = "";
					SSID= "";
					ipAddress = 0;
					AddressString = "";
					percentageNow = 0;
					qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
					if (observer != null){
						observer.WifiAvailabilityChanged(qcLevel,"NotAllowed","",reason);
						observer.WifiSignalStrengthChanged(0);
						}
					}
				return;
				}
			
			else if ((ethConnected && AddressString.compareTo(newStringIPAddress)==0)){
				// we still have the same address, so no changes
				return;
				}
			if (wifiConnected){
				wifiDisconnected();
				}
			if (mobileConnected){
				mobileDisconnected();
				}
			ethConnected = true;
			AddressString = newStringIPAddress;
			delayRegistration= false;
			BSSID = "";
			SSID= "Ethernet";
			ipAddress = 0;
			percentageNow = 100;
			qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioAvailable;
			if (observer != null){
				observer.WifiAvailabilityChanged(qcLevel,AddressString,SSID,reason);
				observer.WifiSignalStrengthChanged(percentageNow);
				}
			}
	
		private void ethDisconnected(){
			ethConnected = false;
			delayRegistration= false;
			BSSID = "";
			SSID= "";
			ipAddress = 0;
			AddressString = "";
			percentageNow = 0;
			qcLevel= CiceroServiceSupra.TRadioAvailability.ERadioUnavailable;
			if (observer != null){
				observer.WifiAvailabilityChanged(qcLevel,"NotAvailable","",reason);
				observer.WifiSignalStrengthChanged(0);
				}
			}
	
		private int getPercentageSignalStrength(int aRSSI){
	        int result = (int)((aRSSI + 89) * 2.174);
	        if (result < 0) 
	        	result = 0;
	        if (result > 100) 
	        	result = 100;
	        return result;
			}

		/**
		 * Returns the value unchanged when maxSamples is below 2; otherwise the integer mean of
		 * the newest samplesNum entries. With maxSamples 3, inputs 60, 30, 45 give 45, and a
		 * following 90 gives (90+45+30)/3 = 55.
		 */
		private int smoothenValue(int aValue){
			if (maxSamples<2)
				return aValue;
			samplesHead= (samplesHead+1)%5;
			samples[samplesHead]= aValue;
			if (samplesNum<maxSamples)
				samplesNum++;
			int sum= 0;
			for(int i=0;i<samplesNum;i++)
				sum+= samples[(samplesHead-i+5)%5];
			sum= sum/samplesNum;
			return sum;
			}

		/**
		 * Above topThreshold gives Available and below bottomThreshold gives BelowThreshold; in
		 * between the current level is kept, except Unavailable becomes BelowThreshold. With
		 * 30/20, 25 keeps Available after an Available poll.
		 */
		private CiceroServiceSupra.TRadioAvailability GetActiveQCLevel(int aActiveQCPercentage){
			return aActiveQCPercentage > topThreshold? 
					CiceroServiceSupra.TRadioAvailability.ERadioAvailable :
					aActiveQCPercentage < bottomThreshold?
							CiceroServiceSupra.TRadioAvailability.ERadioBelowThreshold :
							qcLevel==CiceroServiceSupra.TRadioAvailability.ERadioUnavailable?
									CiceroServiceSupra.TRadioAvailability.ERadioBelowThreshold : qcLevel;
			}
		}

/**
 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when there
 * is none or the enumeration throws SocketException.
 */
public static String getLocalIpAddressString() {
    try {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
                    return inetAddress.getHostAddress();
            }

        }
    } catch (SocketException ex) {
    }
	return null;
}


}
