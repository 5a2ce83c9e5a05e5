/*
 * Gathers registration and location data for an observer from two sources. Location updates come
 * from the network provider when it is enabled, otherwise from GPS. Each fix is reverse-geocoded
 * on a new background thread, and the result is posted to GeocoderHandler, which passes place
 * names and coordinates to the observer. A PhoneStateListener turns signal strength, service state
 * and cell identity changes into observer calls. GPS freshness is tracked in lastLocation,
 * lastLocationTime, isGPSFix and useGPS, which the GPS listener and onGpsStatusChanged share; the
 * latter can move updates over to the network provider. Callers construct the monitor, then pair
 * startListening with stopListening.
 */
package com.fenmeria.ciceroutilslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.utils.Customization;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class RegInfoMonitor implements GpsStatus.Listener
{
    public static final String bundle_city			= "city";
    /**
     * Turns the setting's update time into the millisecond minTime for requestLocationUpdates; a
     * setting of 5 gives 300000 ms.
     */
    private static long LOCATION_UPATE_MULTIPLIER   = 60000; // one minute!
    public static final String bundle_region		= "region";
    public static final String bundle_country		= "country";
    public static final String bundle_timestamp		= "timestamp";
    public static final String bundle_lon			= "longitude";
    public static final String bundle_lat			= "latitude";

    TelephonyManager telephonyManager 			= null;
    LocationManager locationManager 			= null;
    Context context 							= null;
    String location;
    String cellLocation;

    /**
     * True while GPS has a current fix; read when GPS stops, to decide whether to switch to the
     * network provider.
     */
    boolean useGPS;
    
    BroadcastReceiver broadcastReceiver;

    GeocoderHandler geocoderHandler 			= null;
    LocationListener locationListenerGPS 		= null;
    LocationListener locationListenerNET 		= null;
    PhoneStateListener phoneStateListener 		= null;

    RegInfoMonitorObserver observer 			= null;

    final ReentrantLock writeLock				= new ReentrantLock();

    Settings settingsInstance					= null;
    
    public RegInfoMonitor(Context aContext, RegInfoMonitorObserver aObserver)
    {
    	useGPS = false;
        context = aContext;
        location = "";
        cellLocation = "";
        observer = aObserver;
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // listen for GPS status changes
        locationManager.addGpsStatusListener(this);

        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor needs a thread with a Looper, and LocationChanged is delivered on that
        // thread.
        geocoderHandler = new GeocoderHandler();

        // get a settings instance:
        settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        
        
        // Besides geocoding, the GPS listener records each fix and its time, which the
        // satellite-status check in onGpsStatusChanged compares against.
        locationListenerGPS = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // elapsedRealtime counts from boot and ignores wall-clock changes, so the 5 s age
                // test is not thrown off by clock adjustments.
                lastLocationTime = SystemClock.elapsedRealtime();
                lastLocation = location;
        		getAddressFromLocation(location, context, geocoderHandler);
            }

            @Override
            public void onStatusChanged(String provider, int status,
                    Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };

        // The network listener only geocodes; it leaves lastLocation alone, so network fixes never
        // count as GPS fixes.
        locationListenerNET = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
               getAddressFromLocation(location, context, geocoderHandler);
            }

            @Override
            public void onStatusChanged(String provider, int status,
                    Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };

        phoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onServiceStateChanged(ServiceState aState)
            {
              // Both no-radio states report -113 dBm, the same value as ASU 0; other service
              // states report nothing here.
              if (aState.getState() == ServiceState.STATE_POWER_OFF)
              {
                  // antenna off, no radio, report low and let it go
                  observer.CellRSSIChanged(-113); 
              }
              else if (aState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
              {
                  // out of service, report low and let it go
                  observer.CellRSSIChanged(-113); 
              } 
            }
            
            @Override
            public void onSignalStrengthChanged(int asu)
            {
                // Converts ASU to dBm as 2*asu - 113, so 15 gives -83. Cases 0, 1 and 31 give the
                // same as the formula, and 99, the standard not-known ASU value, maps to -200.
                int rssi = 0;
                switch (asu)
                {
                    case 0:
                        rssi = -113;
                        break;
                    case 1:
                        rssi = -111;
                        break;

                    case 31:
                        rssi = -51;
                        break;

                    case 99:
                        rssi = -200;
                        break;

                    default:
                        rssi = (2 * asu) - 113;
                        break;
                }
                observer.CellRSSIChanged(rssi);
            }

            // The getClass() comparisons match only those exact classes; any other CellLocation
            // type sends nothing.
            @Override public void onCellLocationChanged(CellLocation aLocation)
            {
                // do a change cell id:
                if (aLocation.getClass() == GsmCellLocation.class)
                {
                    GsmCellLocation gsmloc = (GsmCellLocation) aLocation;

                    if (gsmloc != null)
                    {
                        // The operator string is MCC followed by MNC, so "00101" splits into mcc
                        // "001" and mnc "01". Strings of three characters or fewer, such as an
                        // empty one, send nothing.
                        String operator = telephonyManager.getNetworkOperator();
                        if (operator != null && operator.length() > 3)
                        {
                            // Arguments follow the observer's order: cell id, LAC, MNC, MCC, then
                            // the current time in GMT text form.
                            observer.CellLocationChanged(Integer.toString(gsmloc.getCid()),
                                                         Integer.toString(gsmloc.getLac()),
                                                         operator.substring(3),
                                                         operator.substring(0, 3),
                                                         new Date().toGMTString());
                        }
                    }
                } // gsm

                else if (aLocation.getClass() == CdmaCellLocation.class)
                {
                    CdmaCellLocation cdmaloc = (CdmaCellLocation) aLocation;

                    // CDMA values fill the same id, lac and mnc slots, with an empty mcc.
                    observer.CellLocationChanged(Integer.toString(cdmaloc.getNetworkId()),        // nid 
                                                 Integer.toString(cdmaloc.getBaseStationId()),    // bid
                                                 Integer.toString(cdmaloc.getSystemId()),         // sid
                                                 "" ,                                             // mcc - not present!
                                                 new Date().toGMTString());
                }
            }
        };
    }

    /**
     * Only what 1 carries a Bundle; the what 0 message sent when a lookup finds no address falls
     * to default and is dropped.
     */
    private class GeocoderHandler extends Handler
    {
        @Override public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 1:
                    Bundle bundle = message.getData();
                    String city = bundle.getString(bundle_city);
                    String region = bundle.getString(bundle_region);
                    String country = bundle.getString(bundle_country);
                    String timestamp = bundle.getString(bundle_timestamp); 
                	String lon = bundle.getString(bundle_lon); 
                	String lat = bundle.getString(bundle_lat); 

                    // Longitude comes before latitude here, matching the observer's parameter
                    // order.
                    observer.LocationChanged(city, region, country, lon, lat, timestamp);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Last GPS fix and its elapsedRealtime; only the GPS listener sets them.
     */
    Location lastLocation; 
    long     lastLocationTime;
    /**
     * Whether the last GPS fix is under 5 s old; it keeps its old value, false at first, while no
     * GPS fix exists.
     */
    boolean  isGPSFix;

    public void startListening()
    {
        // first we see if the network provider is enabled and activated, 
        // if so we use it instead of the location manager, if not we bind
        // to the gps
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNET = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Network wins when both providers are enabled. With neither enabled, no location updates
        // are requested, but the phone listener below is still attached.
        if (isNET == true)
        {
            // network activated, lets get linked up
            // set network locationupdate monitor
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (settingsInstance.getGeoLocUpdateTime() * LOCATION_UPATE_MULTIPLIER), 0, locationListenerNET);
            // The cached fix is geocoded at once so the observer gets a place before the first
            // update; minDistance 0 leaves only the time interval to pace updates.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownLocation != null)
            {
                getAddressFromLocation(lastKnownLocation, context, geocoderHandler);
            }
        } // if netprovider
        else if (isGPS == true)
        {
            // set gps locationupdate monitor
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (settingsInstance.getGeoLocUpdateTime() * LOCATION_UPATE_MULTIPLIER), 0, locationListenerGPS);
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null)
            {
                getAddressFromLocation(lastKnownLocation, context, geocoderHandler);
            }
        } // elseif gpsprovider

        
        telephonyManager.listen(phoneStateListener,
        					    PhoneStateListener.LISTEN_SIGNAL_STRENGTH
        					    | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void stopListening()
    {
        // Removes both location listeners whichever one was registered, plus the GPS status
        // listener.
        locationManager.removeUpdates(locationListenerGPS);
        locationManager.removeUpdates(locationListenerNET);
        locationManager.removeGpsStatusListener(this);
        // LISTEN_NONE detaches all three telephony callbacks.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Each call starts a new thread because getFromLocation blocks on a lookup; the result returns
     * only through handler, and an IOException sends no message at all.
     */
    public static void getAddressFromLocation(final Location location, final Context context, final Handler handler)
    {
        Thread thread = new Thread()
        {
            @Override public void run()
            {
                // The default locale makes place names come back in the device language.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try
                {
                    // Asks for at most one address; a null or empty list takes the what 0 path.
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(),
                            													  location.getLongitude(), 1);

                    Message msg = Message.obtain();
                    msg.setTarget(handler);
                    if (list != null && list.size() > 0)
                    {
                        Address address = list.get(0);
                        msg.what = 1;
                        
                        Bundle bundle = new Bundle();
                        // Missing address parts become empty strings, so the observer gets no null
                        // place names.
                        bundle.putString(bundle_city, address.getLocality() != null ? address.getLocality() : "");
                        bundle.putString(bundle_region, address.getAdminArea() != null ? address.getAdminArea() : "");
                        bundle.putString(bundle_country, address.getCountryCode() != null? address.getCountryCode() : "");
                        // The timestamp is the fix time, not the time of the lookup.
                        bundle.putString(bundle_timestamp, new Date(location.getTime()).toGMTString());
                    	// Five decimal places without grouping, so 12.3456789 becomes 12.34568;
                    	// the decimal symbol follows the default locale.
                    	DecimalFormat strFormat = new DecimalFormat("0.00000");
                    	strFormat.setGroupingUsed(false);
                        bundle.putString(bundle_lat, strFormat.format(location.getLatitude()));
                        bundle.putString(bundle_lon, strFormat.format(location.getLongitude()));

                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                    else
                    {
                        msg.what = 0;
                        msg.sendToTarget();
                    }
                }
                catch (IOException e) { }
            }
        };
        thread.start();
    }

    @Override
    public void onGpsStatusChanged(int event)
    {
        switch (event) 
        {
            // A first fix marks GPS usable right away.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            {
                // GPS fix: know coordinates
                useGPS = true;
                isGPSFix = true;
            } break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            {
                // check to see if we have direct tracking to GPS
                if (lastLocation != null)
                {  
                    // A fix counts as current when the last GPS location is under 5000 ms old;
                    // with no GPS location yet, the earlier flag stays.
                    isGPSFix = (SystemClock.elapsedRealtime() - lastLocationTime) < 5000;
                }
      
                if (isGPSFix)
                {
                    // we have SV info and we know where we are, see if 
                    // the last location was within 5 secs
                    useGPS = true;
                }
                else
                {
                    // else we don't
                    useGPS = false;
                }
            } break;

            case GpsStatus.GPS_EVENT_STARTED:
            {
            } break;

            // Only when GPS stops without a current fix does the monitor move to the network
            // provider. It then also drops its GPS status listener and GPS updates, so no later
            // GPS event can switch back.
            case GpsStatus.GPS_EVENT_STOPPED:
            {
                // stopped
                if (!useGPS) // GPS was not in use
                {
                    // see if we have network and if so switch over to it
                    boolean isNET = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    if (isNET)
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (settingsInstance.getGeoLocUpdateTime() * LOCATION_UPATE_MULTIPLIER), 0, locationListenerNET);
                        locationManager.removeGpsStatusListener(this);
                        locationManager.removeUpdates(locationListenerGPS);
                    } // if network
                } // if !useGPS 
            } break;
        } // switch
    }
}
