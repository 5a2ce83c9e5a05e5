/*
 * Posts a configuration request built from the stored login and device values, then maps the reply
 * to a TProvisioningResponse. The reply is either a bare status string or an XML body. Only a body
 * whose root is GetDeviceConfigOutput is written into the Settings singleton, and a
 * SETTINGS_CHANGE broadcast then tells listeners to reload. Settings is initialized with filesPath
 * on every call, before any stored value is read.
 */
package com.fenmeria.settingsstoragelib;

import android.content.Context;
import android.content.Intent;

import com.fenmeria.commonlib.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.XMLParser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Fetches the device configuration (GetDeviceConfig) and stores it into Settings. The answer is a
 * GetDeviceConfigOutput element holding ConfigId and one element per setting, named by its
 * Settings key, e.g. &lt;SipRegistrar&gt;127.0.0.1&lt;/SipRegistrar&gt;.
 */
public class SettingsProvisioner
{
	/**
	 * Outcome of one getProvisioningDoc call; EProvisioningOK covers both an unchanged
	 * configuration and one that was stored.
	 */
	public enum TProvisioningResponse
	{
		EProvisioningOK, EProvisioningNoResponse, EProvisioningAuthFailed, EProvisioningServerError
	}

	Context context;
	String deviceId;
	String filesPath;
	String appVersion;
	String phoneName;

	public SettingsProvisioner(Context context, String deviceId, String filesPath, String appVersion, String phoneName)
	{
		this.context = context;
		this.deviceId = deviceId;
		this.filesPath = filesPath;
		this.appVersion = appVersion;
		this.phoneName = phoneName;
	}

	/**
	 * Blocking; run it off the UI thread. An empty 200 answer means nothing changed.
	 */
	public TProvisioningResponse getProvisioningDoc(int aMode)
	{
		// The shared instance comes from Customization, so a build's own Settings subclass is
		// used, and Initialize must run before the getters below.
		Settings settings = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		settings.Initialize(context, filesPath);
		// A stored DeviceId takes precedence over the constructor's deviceId, and "0" is sent as
		// ConfigVersion when none is stored yet.
		XMLParser request = new XMLParser(context, settings.getLoginName(), settings.getLoginPwd(),
				settings.get("DeviceId", deviceId), settings.get("ConfigVersion", "0"), "android", appVersion);
		String result;
		try
		{
			result = request.postXml();
		}
		catch (Exception e)
		{
			// Any failure while posting becomes the empty string, so it reports
			// EProvisioningNoResponse instead of throwing.
			result = "";
		}
		// The status checks run before parsing, so "403", "" and "200" never reach the XML parser.
		if (result.equals("403"))
			return TProvisioningResponse.EProvisioningAuthFailed;
		if (result.equals(""))
			return TProvisioningResponse.EProvisioningNoResponse;
		if (result.equals("200"))
			return TProvisioningResponse.EProvisioningOK;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// Any reply that carries a DOCTYPE declaration is rejected, so the reply cannot
				// define entities for the parser to expand; a parser without this feature goes on
				// without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				//feature not supported by this parser
			}
			Element root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(result))).getDocumentElement();
			// A well-formed reply with any other root element counts as a server error and changes
			// no setting.
			if (!root.getTagName().equals("GetDeviceConfigOutput"))
				return TProvisioningResponse.EProvisioningServerError;
			// Children are applied in document order, so a setting named twice keeps its last
			// value; text and comment nodes are skipped.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// ConfigId must be an integer after trimming. Otherwise parseInt throws and the
				// catch returns EProvisioningServerError, while the settings stored before that
				// element stay stored.
				if (n.getNodeName().equals("ConfigId"))
					settings.setConfigVersion(Integer.parseInt(n.getTextContent().trim()));
				else
					settings.setValue(n.getNodeName(), n.getTextContent().trim());
			}
		}
		catch (Exception e)
		{
			return TProvisioningResponse.EProvisioningServerError;
		}
		// Reached only after the whole reply is parsed, so no error return is followed by this
		// broadcast.
		context.sendBroadcast(new Intent("com.fenmeria.settingsstoragelib.intent.action.SETTINGS_CHANGE"));
		return TProvisioningResponse.EProvisioningOK;
	}
}
