package com.fenmeria.commonlib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.utils.Customization;

import java.lang.reflect.Method;

/**
 * Static helpers for a per-device identifier and a display name for the phone.
 */
public class DeviceID
{
    private static String deviceName = null;
	/***
	 * Gets the device ID according to the configured device ID type (IMEI, IMSI, RIL serial or
	 * Android ID). If no IMEI is available, the Android ID is used instead.
	 *
	 * @param context
	 *            The context
	 * @return the device ID, or an empty string if none could be obtained for the configured type
	 */
	public static String getDeviceID(final Context context)
	{
		// get the shared settings object
		Settings settingsInstance = (Settings) Customization.getSingletonClassInstance( context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null );

		// get the telephony manager
		final TelephonyManager mTelephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// get the prefered current device ID
		// ID types: 0 = IMEI, 1 = IMSI, 2 = RIL serial, 3 = Android ID
		String deviceIDString = null;
		// Type 0 switches silently to the Android ID when no IMEI is available (no telephony
		// service, or a null or empty result).
		int IDTYPE = settingsInstance.getDeviceIDType();
		if (IDTYPE == 0) {
			// get IMEI
			String imeiStr = null;
			if (mTelephony != null)
				imeiStr = mTelephony.getDeviceId();
			if (imeiStr == null || imeiStr.length() == 0)
			{
				IDTYPE = 3;
			}
		}
		if (IDTYPE == 0) {
			if (mTelephony != null) {
				deviceIDString = mTelephony.getDeviceId();
				return deviceIDString;
			}
		} else if (IDTYPE == 1) {
			// With no telephony service, type 1 falls through to the empty-string return. A null
			// subscriber ID is passed through unchanged.
			if (mTelephony != null) {
				deviceIDString = mTelephony.getSubscriberId();
				return deviceIDString;
			}
		} else if (IDTYPE == 2) {
			// using reflections we get access to internal system propertes not included in native
			// APIs. This allows us to get the RIL serial number - the unique ID of the radio chip.
			try {
				// SystemProperties is a hidden class reached through reflection. get(key, default)
				// returns "Error" for an unset key, and the validity test below rejects that
				// value.
				final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
				final Class<?>[] paramTypes = new Class<?>[] {
						String.class, String.class
				};
				final Method get = SystemProperties.getMethod("get", paramTypes);
				final Object[] params = new Object[] {
						"ril.serialnumber", "Error"
				};
				deviceIDString = (String) get.invoke(SystemProperties, params);

			} catch (final Exception ignore) {
				ignore.printStackTrace();
			}

			// no valid ID yet, try again with the sys serial number.
			if ((deviceIDString == null)
					|| (deviceIDString.isEmpty() || deviceIDString.equalsIgnoreCase("error")
							|| deviceIDString.equalsIgnoreCase("unknown")
							|| deviceIDString.startsWith("000000000") || deviceIDString
								.startsWith("0123456789"))) {
				try {
					final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
					final Class<?>[] paramTypes = new Class<?>[] {
							String.class, String.class
					};
					final Method get = SystemProperties.getMethod("get", paramTypes);
					final Object[] params = new Object[] {
							"sys.serialnumber", "Error"
					};
					deviceIDString = (String) get.invoke(SystemProperties, params);

				} catch (final Exception ignore) {
					ignore.printStackTrace();
				}
			}

			// still no valid ID, try again with the ro serial number.
			if ((deviceIDString == null)
					|| (deviceIDString.isEmpty() || deviceIDString.equalsIgnoreCase("error")
							|| deviceIDString.equalsIgnoreCase("unknown")
							|| deviceIDString.startsWith("000000000") || deviceIDString
								.startsWith("0123456789"))) {
				// The default "unknown" is also rejected by the validity test.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					try {
						final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
						final Class<?>[] paramTypes = new Class<?>[] {
								String.class, String.class
						};
						final java.lang.reflect.Method method = SystemProperties.getMethod("get", paramTypes);
						final Object[] params = new Object[] {
								"ro.serialno", "unknown"
						};
						deviceIDString = (String) method.invoke(SystemProperties, params);
					} catch (final Exception e1) {
					}
				}
			}

			// ok, now if we still have failed to get the device ID from the RIL Serial
			// number, try again with yet another call.
			if ((deviceIDString == null)
					|| (deviceIDString.isEmpty() || deviceIDString.equalsIgnoreCase("error")
							|| deviceIDString.equalsIgnoreCase("unknown")
							|| deviceIDString.startsWith("000000000") || deviceIDString
								.startsWith("0123456789"))) {
				// Any exception here is ignored and leaves the previous value in place.
				try {
					final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
					final Method systemPropertiesMethods[] = systemPropertiesClass.getMethods();
					final Object obj[] = new Object[] {
							new String("ro.serialno"), new String("Unknown")
					};
					deviceIDString = (String) systemPropertiesMethods[2].invoke(systemPropertiesClass, obj);
				} catch (final Exception e) {
				}
			}

			// ok, if we dont have an ID now, fall back to the Android ID:
			if ((deviceIDString == null)
					|| (deviceIDString.isEmpty() || deviceIDString.equalsIgnoreCase("error")
							|| deviceIDString.equalsIgnoreCase("unknown")
							|| deviceIDString.startsWith("000000000") || deviceIDString
								.startsWith("0123456789"))) {
				// This is the last fallback, and the Android ID it returns can still be null.
				deviceIDString = android.provider.Settings.Secure.getString(
						context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
			return deviceIDString;
		} else if (IDTYPE == 3) {
			deviceIDString = android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			return deviceIDString;
		}

		// no ID could be obtained for the configured type
		return "";
	}

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getPhoneName(Context context)
    {
        // The name is computed once per process and cached, so later calls ignore the context. A
        // Bluetooth name wins over "MANUFACTURER, MODEL" only when it is non-empty and differs
        // from the model; for example, "Kitchen phone" replaces "samsung, GT-I9300".
        if(deviceName == null)
        {
            deviceName = Build.MANUFACTURER + ", " + Build.MODEL;
            try{
                BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                if(myDevice != null && myDevice.getName() != null && myDevice.getName().length()>0 && !myDevice.getName().equalsIgnoreCase(Build.MODEL))
                    deviceName = myDevice.getName();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return deviceName;
    }
}
