package com.fenmeria.settingsstoragelib;

/**
 * Settings of the CH build: adds the values the CH activation server hands out.
 */
public class SettingsV extends Settings
{
	public void setDisplayName(String v) { put("DisplayName", v); }
	public String getAppName() { return get("AppName", ""); }
	public void setAppName(String v) { put("AppName", v); }
	public void setDeviceId(String v) { put("DeviceId", v); }
	/** Full URL of the device configuration service. */
	public String getFidoEndpoint() { return get("FidoEndpoint", getCCMSAddress() + "/CSMS/rest/GetDeviceConfig"); }
	public void setFidoEndpoint(String v) { put("FidoEndpoint", v); }
	/** Full URL of the CH activation service. */
	public String getActivationServerUrl() { return get("ActivationServerUrl", getCCMSAddress() + "/activation"); }
}
