/*
 * Sends device and account details as a JSON POST to the activation server URL stored in the
 * settings singleton, and returns the reply parsed as a JSON object. Failures after the connection
 * is configured, such as network errors, error statuses or an unparsable reply, are printed and
 * turned into an empty JSONObject. Failures while opening the connection propagate to the caller.
 */
package com.fenmeria.utils;

import android.content.Context;

import com.fenmeria.settingsstoragelib.SettingsV;
import com.comhem.hemtelefon.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public JSONParser() {
	}

	public void writeJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put("wifiMACAddress", "00-00-5E-00-53-00");
			object.put("socialSecurityNumber", "190001010000");
			object.put("webPassword", "secret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject postJSON(String username, String password, Context applicationContext, String imei, String imsi, String manufacturer, String model, String osVersion, String phoneNumber, String simOperator, String simOperatorName, String simSerialNumber, String wifiMACAddress, String language) throws Exception {

		SettingsV mSettings = (SettingsV) Customization.getSingletonClassInstance(applicationContext, R.string
				.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        
        // openConnection does not connect yet. The request goes out once the output stream is
        // requested below, so the method and headers must be set before that.
        HttpURLConnection c = (HttpURLConnection) (new URL(mSettings.getActivationServerUrl())).openConnection();
        c.setRequestProperty("connection", "close");
        c.setDoOutput(true);
        c.setRequestMethod("POST");
         
        JSONObject object = new JSONObject();
		try {
			object.put("imei", imei);
			object.put("imsi", imsi);
			object.put("manufacturer", manufacturer);
			object.put("model", model);
			object.put("os", "android");
			object.put("osVersion", osVersion);
			object.put("phoneNumber", phoneNumber);
			object.put("simOperator", simOperator);
			object.put("simOperatorName", simOperatorName);
			object.put("simSerialNumber", simSerialNumber);
			object.put("wifiMACAddress", wifiMACAddress);
			// The username and password are sent under the socialSecurityNumber and webPassword
			// keys.
			object.put("socialSecurityNumber", username);
			object.put("webPassword", password);
			object.put("language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}
         
        try {
 
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            //Now write to the server
            OutputStream outputStream = c.getOutputStream();
            outputStream.write(object.toString().getBytes());
            c.connect();
             
            //Waits for the response
            c.getResponseCode();
             
            //reads it in
            InputStream in = c.getInputStream();
             
            // getInputStream throws for HTTP error statuses, and a reply that is not a JSON object
            // makes the constructor below throw; both end in the empty result.
            String theString = convertStreamToString(in);
            in.close();
            
            return  new JSONObject(theString);

        } catch (Exception e) {
            e.printStackTrace();
        }

		return new JSONObject();
	}

	/**
	 * The \\A delimiter matches only at the start of input, so the first token is the whole
	 * stream; an empty stream gives an empty string.
	 */
	public static String convertStreamToString(InputStream is) {
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
}
