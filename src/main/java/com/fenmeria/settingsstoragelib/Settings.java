/*
 * Holds every setting as text in a Properties map that is loaded once from a file and rewritten
 * whole on each store. Typed getters parse that text with a default, so missing or malformed
 * values yield the default instead of failing. Initialize must run before any getter that reads
 * SharedPreferences (the screen-backed values, both codec lists and the messaging flag), because
 * prefs stays null until then. List settings are single space-separated strings parsed into new
 * objects on each call. The provisioning schedule is computed here but kept in UserSettings.
 */
package com.fenmeria.settingsstoragelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Account, engine and UI settings, one instance per process (see Customization). Values live in
 * settings.properties in the directory given to Initialize, each under its getter's name without
 * "get" (getSipRegistrar -> "SipRegistrar"); every setter saves the file. Values that only the
 * preference screens edit are read from the default SharedPreferences under the screen's key
 * (PREF_KEYS), falling back to the stored value; storing a value, as a download does, drops the
 * screen's copy, so the newer of the two counts.
 */
public class Settings
{
	/** Delay before the next attempt after a failed provisioning, in ms. */
	static final long PROVISIONING_RETRY = 15 * 60 * 1000;
	/** The preference screens' keys of the stored values they edit, by setting key. */
	static final Map<String, String> PREF_KEYS = new HashMap<String, String>();
	/**
	 * pairs alternates a setting key and its preference key.
	 */
	static
	{
		String[] pairs = { "SipRegistrar", "pref_sip_registrar", "SignalingProtocol", "pref_sig_proto",
				"MediaProtocol", "pref_media_protocol", "Expires", "pref_expires", "VoIPVoicemailNum", "pref_voip_voicemailnum",
				"DtmfTypeForMobile", "pref_default_dtmf_mobile", "DtmfTypeForWiFi", "pref_default_dtmf_wifi",
				"DtmfTypeForEthernet", "pref_default_dtmf_ethernet", "AECApplication", "custom_pref_aec_application",
				"VideoKeyFrameMethod", "pref_video_keyframemethod", "MessagingEnabled", "pref_messaging_enabled" };
		for (int i = 0; i < pairs.length; i += 2)
			PREF_KEYS.put(pairs[i], pairs[i + 1]);
	}

	/**
	 * props is the in-memory copy of the file; file and prefs stay null until Initialize.
	 */
	final Properties props = new Properties();
	File file = null;
	SharedPreferences prefs = null;

	public Settings()
	{
	}

	/**
	 * Loads the stored values; later calls do nothing.
	 */
	public synchronized void Initialize(Context context, String path)
	{
		// A non-null file marks the instance as initialized.
		if (file != null)
			return;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		file = new File(path, "settings.properties");
		try
		{
			// A missing or unreadable file leaves props empty, so every getter returns its
			// default.
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		}
		catch (Exception e)
		{
			//nothing stored yet
		}
	}

	/**
	 * Stores a value by key name, as the provisioning document delivers it.
	 */
	public synchronized void setValue(String key, String value)
	{
		// Before Initialize the value is kept in memory only and is never saved.
		props.setProperty(key, value);
		if (file == null)
			return;
		// Dropping the screen's copy lets pref fall back to this value. Example: the screen stored
		// pref_expires "1800"; setValue("Expires", "600") removes it, so getExpires returns 600.
		if (PREF_KEYS.containsKey(key))
			prefs.edit().remove(PREF_KEYS.get(key)).commit();
		try
		{
			// mkdirs lets the first save succeed when the directory does not exist yet.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			props.store(out, null);
			out.close();
		}
		catch (Exception e)
		{
			// A failed write leaves the new value in memory only, so it is gone after a restart.
			e.printStackTrace();
		}
	}

	/**
	 * def is returned only when the key is absent.
	 */
	String get(String key, String def) { return props.getProperty(key, def); }
	/**
	 * Text is trimmed before parsing: " 30 " gives 30, while "abc" or a missing key gives def.
	 */
	int getInt(String key, int def) { return toInt(get(key, null), def); }
	/**
	 * Only "true", in any case, reads as true; any other stored text such as "yes" gives false
	 * even when def is true.
	 */
	boolean getBool(String key, boolean def) { return Boolean.parseBoolean(get(key, String.valueOf(def)).trim()); }
	/**
	 * Values are stored through String.valueOf, so booleans become "true" or "false" and ints
	 * plain decimals.
	 */
	void put(String key, Object value) { setValue(key, String.valueOf(value)); }
	/**
	 * The screen's value wins when present, then the stored value, then def; this applies only to
	 * keys listed in PREF_KEYS.
	 */
	String pref(String key, String def) { return prefs.getString(PREF_KEYS.get(key), get(key, def)); }
	static int toInt(String s, int def)
	{
		// A null string throws inside parseInt and is caught, so it yields def like any other bad
		// text.
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	/** Codec names in order of preference, from the checkboxes of the screen with this key suffix. */
	String codecs(String net)
	{
		// Every checkbox defaults to checked, so with no preferences the result is "G711A G711U
		// ILBC20 GSM OPUS ISAC"; only iLBC gets its mode appended.
		String s = "";
		String[] names = { "g711a", "g711u", "ilbc", "gsm", "opus", "isac" };
		for (String name : names)
		{
			if (prefs.getBoolean("pref_audio_" + name + "_" + net, true))
				s += name.toUpperCase() + (name.equals("ilbc") ? prefs.getString("pref_ilbc_mode_" + net, "20") : "") + " ";
		}
		return s.trim();
	}

	//authentication and provisioning
	public boolean getAuthenticated() { return getBool("Authenticated", false); }
	public void setAuthenticated(boolean v) { put("Authenticated", v); }
	public String getLoginName() { return get("LoginName", ""); }
	public void setLoginName(String v) { put("LoginName", v); }
	public String getLoginPwd() { return get("LoginPwd", ""); }
	public void setLoginPwd(String v) { put("LoginPwd", v); }
	public String getAuthToken() { return get("AuthToken", ""); }
	public void setAuthToken(String v) { put("AuthToken", v); }
	/**
	 * This default is used until provisioning stores another address.
	 */
	public String getCCMSAddress() { return get("CCMSAddress", "https://live.carrier.example"); }
	public void setCCMSAddress(String v) { put("CCMSAddress", v); }
	public boolean getVersionCheckEnabled() { return getBool("VersionCheckEnabled", true); }
	public boolean getShowLoginScreen() { return getBool("ShowLoginScreen", false); }
	public boolean getWelcomeScreenEnabled() { return getBool("WelcomeScreenEnabled", true); }
	public boolean activateOverMobileData() { return getBool("ActivateOverMobileData", true); }
	public void setConfigVersion(int v) { put("ConfigVersion", v); }
	/** Hours between provisioning checks; 0 turns them off. */
	public int getProvisioningPeriod() { return getInt("ProvisioningPeriod", 24); }
	public int getVersionCode() { return getInt("VersionCode", 0); }
	public void setVersionCode(int v) { put("VersionCode", v); }
	public int getDeviceIDType() { return getInt("DeviceIDType", 3); }
	public boolean getTest() { return getBool("Test", false); }
	public String getCustomPhoneNumber() { return get("CustomPhoneNumber", ""); }
	public String getDisplayName() { return get("DisplayName", ""); }

	/**
	 * Next provisioning is due one period from now after a success, or after a short retry delay.
	 */
	public void updateProvisioningSchedule(boolean ok)
	{
		// The multiplier is a long, so the product does not overflow int: 24 hours gives
		// 86,400,000 ms, and a failure gives 900,000 ms.
		long delay = ok ? getProvisioningPeriod() * 3600000L : PROVISIONING_RETRY;
		// The due time is stored in UserSettings, not in this file.
		UserSettings.setNextProvisioningTimeStamp(Calendar.getInstance().getTimeInMillis() + delay);
	}

	//SIP account
	public String getUsername() { return get("Username", ""); }
	public void setUsername(String v) { put("Username", v); }
	public String getAuthId() { return get("AuthId", ""); }
	public void setAuthId(String v) { put("AuthId", v); }
	public String getPassword() { return get("Password", ""); }
	public void setPassword(String v) { put("Password", v); }
	public String getRealm() { return get("Realm", ""); }
	public void setRealm(String v) { put("Realm", v); }
	public String getSipProxy() { return get("SipProxy", ""); }
	public void setSipProxy(String v) { put("SipProxy", v); }
	/**
	 * From here on, getters that call pref can be overridden on the preference screens; the others
	 * follow the file only.
	 */
	public String getSipRegistrar() { return pref("SipRegistrar", ""); }
	public String getSignalingProtocol() { return pref("SignalingProtocol", "UDP"); }
	/**
	 * The screen stores text, so the value is parsed; unparsable text gives 0.
	 */
	public int getMediaProtocol() { return toInt(pref("MediaProtocol", "0"), 0); }
	public int getExpires() { return toInt(pref("Expires", "3600"), 3600); }
	public String getVoIPVoicemailNum() { return pref("VoIPVoicemailNum", ""); }
	public int getRegFailureRetryTime() { return getInt("RegFailureRetryTime", 30); }
	public int getSignalingKeepAlive() { return getInt("SignalingKeepAlive", 30); }
	public int getMediaKeepAlive() { return getInt("MediaKeepAlive", 30); }
	public boolean getPublicIPInContact() { return getBool("PublicIPInContact", false); }
	public int getSIPRejectCode() { return getInt("SIPRejectCode", 486); }
	public int getTOS() { return getInt("TOS", 0); }
	public int getSipPingFrequency() { return getInt("SipPingFrequency", 0); }
	public String getCACertificate() { return get("CACertificate", ""); }
	public String getSRTPEncryptionProfiles() { return get("SRTPEncryptionProfiles", ""); }
	public boolean getSRTPUseMKI() { return getBool("SRTPUseMKI", false); }
	public boolean getTSMTunnel() { return getBool("TSMTunnel", false); }
	public int getTSMTunnelProto() { return getInt("TSMTunnelProto", 0); }
	public boolean getTSMRedundancy() { return getBool("TSMRedundancy", false); }
	public boolean getTSMcaptureTraffic() { return getBool("TSMcaptureTraffic", false); }
	public String getTSMTunnelServerAddress() { return get("TSMTunnelServerAddress", ""); }
	public int getTSMTunnelServerPort() { return getInt("TSMTunnelServerPort", 0); }
	public String getRoutingRulesString() { return get("RoutingRulesString", ""); }
	public boolean getUseTextPlainInterface() { return getBool("UseTextPlainInterface", true); }
	public boolean getSdrOn() { return getBool("SdrOn", false); }

	//media and logging
	public String getAudioCodecsForMobile() { return codecs("mobile"); }
	public String getAudioCodecsForWiFi() { return codecs("wifi"); }
	public String getAudioCodecsForEthernet() { return codecs("ethernet"); }
	/**
	 * The value is 2 when neither source has a number.
	 */
	public int getDtmfTypeForMobile() { return toInt(pref("DtmfTypeForMobile", "2"), 2); }
	public int getDtmfTypeForWiFi() { return toInt(pref("DtmfTypeForWiFi", "2"), 2); }
	public int getDtmfTypeForEthernet() { return toInt(pref("DtmfTypeForEthernet", "2"), 2); }
	public int getDtmfPayload() { return getInt("DtmfPayload", 101); }
	public String getVideoCodecs()
	{
		// With no preferences only VP8 is on, giving "VP8"; trim removes the trailing space left
		// by any enabled codec.
		return ((prefs.getBoolean("pref_video_h264", false) ? "H264 " : "") + (prefs.getBoolean("pref_video_vp8", true) ? "VP8 " : "")
				+ (prefs.getBoolean("pref_video_vp9", false) ? "VP9" : "")).trim();
	}
	public int getAECThreshold() { return getInt("AECThreshold", 0); }
	public int getAECAttenuation() { return getInt("AECAttenuation", 0); }
	/**
	 * The setter stores text, so a non-numeric value reads back as 0.
	 */
	public int getAECApplication() { return toInt(pref("AECApplication", "0"), 0); }
	public void setAECApplication(String v) { put("AECApplication", v); }
	public boolean getRTCPEnabled() { return getBool("RTCPEnabled", true); }
	public int getRTCPPacketLossThreshold() { return getInt("RTCPPacketLossThreshold", 0); }
	public boolean getSilenceSuppression() { return getBool("SilenceSuppression", false); }
	public double getSilenceSuppressionThreshold()
	{
		// Unlike the int getters, the text is not trimmed before parsing; anything unparsable
		// gives 0.
		try { return Double.parseDouble(get("SilenceSuppressionThreshold", "0")); } catch (Exception e) { return 0; }
	}
	public int getSilenceSuppressionTailLength() { return getInt("SilenceSuppressionTailLength", 0); }
	public int getRingbackTimeout() { return getInt("RingbackTimeout", 0); }
	public int getAnswerTimeout() { return getInt("AnswerTimeout", 0); }
	public int getAudioTimeout() { return getInt("AudioTimeout", 0); }
	public int getLatencySamples() { return getInt("LatencySamples", 0); }
	public int getLatencyThreshold() { return getInt("LatencyThreshold", 0); }
	public boolean getBeepOnPacketLoss() { return getBool("BeepOnPacketLoss", false); }
	public boolean getVideoEnabled() { return getBool("VideoEnabled", true); }
	public void setVideoEnabled(boolean v) { put("VideoEnabled", v); }
	public int getVideoWidth() { return getInt("VideoWidth", 640); }
	public void setVideoWidth(int v) { put("VideoWidth", v); }
	public int getVideoHeight() { return getInt("VideoHeight", 480); }
	public void setVideoHeight(int v) { put("VideoHeight", v); }
	public int getVideoFPS() { return getInt("VideoFPS", 15); }
	public void setVideoFPS(int v) { put("VideoFPS", v); }
	public int getVideoStartBitRate() { return getInt("VideoStartBitRate", 256); }
	public void setVideoStartBitRate(int v) { put("VideoStartBitRate", v); }
	public int getVideoKeyFrameMethod() { return toInt(pref("VideoKeyFrameMethod", "1"), 1); }
	public boolean getDefaultLogging() { return getBool("DefaultLogging", false); }
	public void setDefaultLogging(boolean v) { put("DefaultLogging", v); }
	public void setLoggingLevel(String v) { put("LoggingLevel", v); }

	//network
	public boolean getUseMobileData() { return getBool("UseMobileData", true); }
	public void setUseMobileData(boolean v) { put("UseMobileData", v); }
	public boolean getUseRoaming() { return getBool("UseRoaming", false); }
	public boolean getUseEthernet() { return getBool("UseEthernet", true); }
	/**
	 * A missing or malformed value gives -85.
	 */
	public int getWiFiRSSIThreshold() { return getInt("WiFiRSSIThreshold", -85); }
	public int getWifiThresholdTop() { return getInt("WifiThresholdTop", 20); }
	public int getWiFiThresholdBottom() { return getInt("WiFiThresholdBottom", 10); }
	public int getSootheningSamples() { return getInt("SootheningSamples", 3); }
	public String getDelayedRegSsid() { return get("DelayedRegSsid", ""); }
	public int getDelayedRegTime() { return getInt("DelayedRegTime", 0); }
	public boolean getDialUSSDonRegLoss() { return getBool("DialUSSDonRegLoss", false); }
	public void setDialUSSDonRegLoss(boolean v) { put("DialUSSDonRegLoss", v); }
	/** Minutes between location updates. */
	public int getGeoLocUpdateTime() { return getInt("GeoLocUpdateTime", 15); }

	//dialling and messaging
	public int interceptNativeDialler() { return getInt("InterceptNativeDialler", 0); }
	public void setInterceptNativeDialler(int v) { put("InterceptNativeDialler", v); }
	/** Stored as "P&lt;prefix&gt; N&lt;number&gt; ...", the form the engine takes. */
	public List<BlockedNumber> getBlockedNumbers()
	{
		List<BlockedNumber> list = new ArrayList<BlockedNumber>();
		// An empty setting splits into a single "" entry, which the length check below skips.
		for (String s : get("BlockedNumbers", "").trim().split("\\s+"))
		{
			if (s.length() < 2)
				continue;
			BlockedNumber bn = new BlockedNumber();
			// Example: "P00 N112" gives the prefix "00" (MatchType 1) and the whole number "112"
			// (MatchType 0); the first character is always dropped, whatever it is.
			bn.MatchType = s.charAt(0) == 'P' ? 1 : 0;
			bn.Match = s.substring(1);
			list.add(bn);
		}
		return list;
	}
	/** Stored as "number&gt;mod ...". */
	List<NumberMod> numberMods(String key)
	{
		List<NumberMod> list = new ArrayList<NumberMod>();
		for (String s : get(key, "").trim().split("\\s+"))
		{
			// Splits at the first '>': "00>+" gives Number "00" and Mod "+", "12>" gives an empty
			// Mod, and an entry without '>' is skipped.
			int i = s.indexOf('>');
			if (i < 0)
				continue;
			NumberMod nm = new NumberMod();
			nm.Number = s.substring(0, i);
			nm.Mod = s.substring(i + 1);
			list.add(nm);
		}
		return list;
	}
	/**
	 * Both lists share one parser and differ only in their key.
	 */
	public List<NumberMod> getNumberMods() { return numberMods("NumberMods"); }
	public List<NumberMod> getEmergencyNumberMods() { return numberMods("EmergencyNumberMods"); }
	/**
	 * The default is a space-separated list of two numbers.
	 */
	public String getEmergencyNumberList() { return get("EmergencyNumberList", "112 911"); }
	public boolean getNativeEmergencyHandling() { return getBool("NativeEmergencyHandling", true); }
	public String getLocalizeNumPrefix() { return get("LocalizeNumPrefix", ""); }
	/** 0 keeps the call log in the phone's own log. */
	public int getCallLogStorage() { return getInt("CallLogStorage", 0); }
	public boolean getConcurrentCallsEnabled() { return getBool("ConcurrentCallsEnabled", true); }
	public boolean getDisableCallActionIfNotOnline() { return getBool("DisableCallActionIfNotOnline", false); }
	public boolean getVoicemailEnabled() { return getBool("VoicemailEnabled", true); }
	/**
	 * The screen stores this one as a boolean, so getBoolean is used instead of pref; the stored
	 * value is only the fallback.
	 */
	public boolean getMessagingEnabled() { return prefs.getBoolean(PREF_KEYS.get("MessagingEnabled"), getBool("MessagingEnabled", true)); }
	public int getMaxMessageLen() { return getInt("MaxMessageLen", 1024); }
	public void setMaxMessageLen(int v) { put("MaxMessageLen", v); }
	public int getSelectedRingtone() { return getInt("SelectedRingtone", 0); }
	public void setSelectedRingtone(int v) { put("SelectedRingtone", v); }

	//UI
	public boolean getShowTabs() { return getBool("ShowTabs", true); }
	/**
	 * The UI flags are read only from the file, so only provisioning or setValue can change them.
	 */
	public boolean getTabsContainSettings() { return getBool("TabsContainSettings", true); }
	public boolean getTabsTextEnabled() { return getBool("TabsTextEnabled", true); }
	public boolean getAllwaysShowTabText() { return getBool("AllwaysShowTabText", false); }
	public boolean changeTitleWithTab() { return getBool("ChangeTitleWithTab", true); }
	public boolean getShowHomeButton() { return getBool("ShowHomeButton", false); }
	public boolean getNavigationDrawerEnabled() { return getBool("NavigationDrawerEnabled", true); }
	public boolean getShowFAB() { return getBool("ShowFAB", true); }
	public boolean showSettingABIcon() { return getBool("ShowSettingABIcon", false); }
	public boolean showKeypadABIcon() { return getBool("ShowKeypadABIcon", false); }
	public boolean showSimpleContactList() { return getBool("ShowSimpleContactList", false); }
	public boolean getUnderlineSelection() { return getBool("UnderlineSelection", true); }
	public boolean getForceScrollBarOnLeft() { return getBool("ForceScrollBarOnLeft", false); }
	public boolean getHasNestedListDetail() { return getBool("HasNestedListDetail", false); }
	public boolean getUseContactFavorites() { return getBool("UseContactFavorites", true); }
	public boolean getUseHistoryMissed() { return getBool("UseHistoryMissed", true); }
	public boolean useEditTextSearch() { return getBool("UseEditTextSearch", false); }
	public boolean useModalIncallDlg() { return getBool("UseModalIncallDlg", false); }
	public boolean useStrictSizeKeypad() { return getBool("UseStrictSizeKeypad", false); }
	public boolean showIncallLowBanner() { return getBool("ShowIncallLowBanner", true); }
	public boolean addMenuFromListDetails() { return getBool("AddMenuFromListDetails", false); }
}
