/*
 * Builds a device-configuration request as an XML document and POSTs it to an endpoint taken from
 * the settings singleton, then turns the HTTP outcome into a string. The six-argument constructor
 * fetches the settings and serializes the request once into the xml field, and postXml later sends
 * that stored text. Only that constructor sets the settings, so postXml needs an instance built
 * with it.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenmeria.settingsstoragelib.SettingsV;
import com.comhem.hemtelefon.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public class XMLParser
{
	/**
	 * Request body that postXml sends; it stays empty when the no-argument constructor is used.
	 */
	String xml = "";
	SettingsV settingsInstance = null;
		
	public XMLParser()
	{
	     this.xml = new String("");
	}
	
	public XMLParser(Context ctx, String ssn,
			String webPassword,
			String deviceID,
			String configID,
			String os,
			String osVersion)
	{
		// The settings must be set before postXml runs, because postXml reads the endpoint URL
		// from them.
		settingsInstance = (SettingsV)Customization.getSingletonClassInstance(ctx, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		this.xml = this.writeXml(ssn, webPassword, deviceID, configID, os, osVersion);
	}
	
	/**
	* POSTs the request XML to the device config endpoint using HttpURLConnection.
	* Returns the response body ("200" if it is empty), "403" on HTTP 403, or "" otherwise.
	*/
	public String postXml() throws URISyntaxException, IOException
	{
		Calendar cinit = Calendar.getInstance();
		Log.d("DDDDDDDDDDD","DDDDDDDDDD postXml at: " + cinit.get(Calendar.DAY_OF_MONTH) + ":" + cinit.get(Calendar.HOUR_OF_DAY) + ":" + cinit.get(Calendar.MINUTE));
		
		HttpURLConnection urlConnection = null;
		// Building the URL and opening the connection happen outside the try, so their exceptions
		// reach the caller and the finally block does not run for them.
		URL url = new URL(settingsInstance.getFidoEndpoint());
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestProperty("connection", "close");
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod( "POST" );
		
		try
		{
			urlConnection.setRequestProperty("Content-Type", "text/xml");
			OutputStream out = null;
			out = urlConnection.getOutputStream();
			// getBytes uses the platform charset, which on Android is UTF-8 and matches the
			// encoding declared in the XML header.
			out.write(this.xml.getBytes());
			out.close();
			InputStream in = null;
			String result = "";
			int responseCode = 0;
			try
			{	
				// For error statuses such as 403, getInputStream throws after the code has been
				// read, so the catch keeps that code and falls through to the checks below. Only a
				// failure before any code arrives leaves responseCode at 0 and returns an empty
				// string.
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				in = urlConnection.getInputStream();
				result = JSONParser.convertStreamToString(in);
				in.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				if(responseCode == 0)
					return "";
			}

			if(responseCode == HttpURLConnection.HTTP_OK)
			{	
				// An empty body on 200 becomes "200", so success can be told apart from the empty
				// string used for failures.
				if(result.equalsIgnoreCase("")) 
				{
					result = "200";
				}

				return result;
				
			}
			else if(responseCode == HttpURLConnection.HTTP_FORBIDDEN)
				result = "403";
			else
				result = "";

			return result;	
		}
		catch (Exception e)
		{
			// Failures while writing the body also map to an empty string.
			e.printStackTrace();
			return "";
		}
		finally
		{
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Writes the six values as child elements of a GetDeviceConfig root, in this fixed order;
	 * osVersion goes into the AppVersion element. Any serializer exception is rethrown unchecked,
	 * so the constructor that calls this fails too.
	 */
	public String writeXml(String ssn,
			String webPassword,
			String deviceID,
			String configID,
			String os,
			String osVersion)
	{

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
			// Passing true adds standalone="yes" to the XML declaration.
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "GetDeviceConfig");
			serializer.startTag("", "SocialSecurityNumber");
			serializer.text(ssn); 
			serializer.endTag("", "SocialSecurityNumber");	
			serializer.startTag("", "WebPassword");
			serializer.text(webPassword); 
			serializer.endTag("", "WebPassword");
			serializer.startTag("", "DeviceId");
			serializer.text(deviceID);
			serializer.endTag("", "DeviceId");
			serializer.startTag("", "ConfigId");
			serializer.text(configID);
			serializer.endTag("", "ConfigId");
			serializer.startTag("", "OperatingSystem");
			serializer.text(os);
			serializer.endTag("", "OperatingSystem");
			serializer.startTag("", "AppVersion");
			serializer.text(osVersion);
			serializer.endTag("", "AppVersion");
			serializer.endTag("", "GetDeviceConfig");
			serializer.endDocument();
			
			return writer.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
