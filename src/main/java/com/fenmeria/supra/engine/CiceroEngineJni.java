/*
 * Bridges the Java side of the app and the native call engine. Loading the class loads the native
 * libraries and runs nativeInit. The constructor then calls the native init and copies the bundled
 * PCMA and PCMU audio resources into the app's files directory. The native methods carry commands
 * such as dialling, answering and settings into the engine. The public Java methods take engine
 * events, turn their integer codes into CiceroServiceSupra enums through the private intTo*
 * switches, and hand them to the one observer given to the constructor.
 */
package com.fenmeria.supra.engine;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CiceroEngineJni {

	static {
		// The four support libraries are loaded before ciceroenginejni, so they are already in the
		// process when it loads.
		System.loadLibrary("c++_shared");
		System.loadLibrary("cryptotsc");
		System.loadLibrary("ssltsc");
		System.loadLibrary("srtp");
		System.loadLibrary("ciceroenginejni");
		// Throwing from the static initialiser makes class loading fail with
		// ExceptionInInitializerError, and any later use of the class gets NoClassDefFoundError.
		// No instance can exist without a successful nativeInit.
		if (!nativeInit()) {
			throw new RuntimeException("Native Initilisation Failed");
		}
	}

	
	private void copyIfNotExist(Context context,int rawfile,String fileName) throws IOException
	{
		// Existence is tested on the full path given, but copyFromPackage writes under the base
		// name only, for example "0.PCMA", inside the context's private files directory.
		File lFileToCopy = new File(fileName);
		if (lFileToCopy.exists()==false)
		{
			// The file is left untouched when the path exists, so resources updated in a newer
			// package do not replace it.
			copyFromPackage(context,rawfile,lFileToCopy.getName());
		}
	}
	
	private void copyRegardless(Context context,int rawfile,String fileName) throws IOException
	{
		// The File here only extracts the base name. Any existing file of that name is overwritten
		// because copyFromPackage opens it in MODE_PRIVATE.
		File lFileToCopy = new File(fileName);
		copyFromPackage(context,rawfile,lFileToCopy.getName());
		
	}
	
	private void copyFromPackage(Context context,int rawfile,String fileName) throws IOException
	{
		// MODE_PRIVATE truncates and overwrites an existing file rather than appending.
		FileOutputStream lOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		// Raw resources are read as a stream, so files larger than the buffer are copied in
		// several chunks.
		InputStream lInputStream = context.getResources().openRawResource(rawfile);
		byte[] buff = new byte[8048];
		int readByte = 0;
		
		// read returns -1 only at end of stream. Writing exactly readByte bytes keeps the last
		// partial chunk from carrying stale bytes from the previous pass, so a 10000-byte resource
		// is written as 8048 and then 1952 bytes.
		while((readByte = lInputStream.read(buff)) != -1){   
	        lOutputStream.write(buff, 0, readByte);      
	    }
		// The output is flushed and closed before the input, and these closes run only when the
		// copy loop finishes without an exception.
		lOutputStream.flush();
		lOutputStream.close();
		lInputStream.close();
	}
	
	public CiceroEngineJni(Context context,CiceroEngineJniObserverInterface aObserver) {
		// The observer is stored before anything else, so every event method below has its target
		// once construction starts.
		mObserver = aObserver;

		// Native engine initialisation runs before any files are copied or settings are read.
		init();
	     Settings lSettings = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

        try {
        	// Copy the audio files from the package into the app's files directory
        	File audioFile = new File("data/data/com.fenmeria.supra/files/gap.PCMA"); //check gap
        	
        	// gap.PCMA is copied last in the block below, so its presence stands for a finished
        	// PCMA copy. If an earlier run stopped partway, gap.PCMA is still absent, and
        	// copyIfNotExist then copies only the files that are missing.
        	if (audioFile.exists() == false)
    		{
        		copyIfNotExist(context,R.raw.pcma_0,"data/data/com.fenmeria.supra/files/0.PCMA");
            	copyIfNotExist(context,R.raw.pcma_1,"data/data/com.fenmeria.supra/files/1.PCMA");
            	copyIfNotExist(context,R.raw.pcma_2,"data/data/com.fenmeria.supra/files/2.PCMA");
            	copyIfNotExist(context,R.raw.pcma_3,"data/data/com.fenmeria.supra/files/3.PCMA");
            	copyIfNotExist(context,R.raw.pcma_4,"data/data/com.fenmeria.supra/files/4.PCMA");
            	copyIfNotExist(context,R.raw.pcma_5,"data/data/com.fenmeria.supra/files/5.PCMA");
            	copyIfNotExist(context,R.raw.pcma_6,"data/data/com.fenmeria.supra/files/6.PCMA");
            	copyIfNotExist(context,R.raw.pcma_7,"data/data/com.fenmeria.supra/files/7.PCMA");
            	copyIfNotExist(context,R.raw.pcma_8,"data/data/com.fenmeria.supra/files/8.PCMA");
            	copyIfNotExist(context,R.raw.pcma_9,"data/data/com.fenmeria.supra/files/9.PCMA");
            	copyIfNotExist(context,R.raw.pcma_10,"data/data/com.fenmeria.supra/files/10.PCMA");
            	copyIfNotExist(context,R.raw.pcma_11,"data/data/com.fenmeria.supra/files/11.PCMA");
            	copyIfNotExist(context,R.raw.pcma_gap,"data/data/com.fenmeria.supra/files/gap.PCMA");
    		}
        	
        	// getPackageInfo throws NameNotFoundException when the named package is not installed.
        	// That exception lands in the catch below, which skips the settings initialisation and
        	// the PCMU refresh.
        	PackageInfo pi = context.getPackageManager().getPackageInfo("com.fenmeria.supra", 0);
        	int versionCode = pi.versionCode;
        	
        	// Settings must be initialised before getVersionCode is read on the next line.
        	lSettings.Initialize(context, "data/data/com.fenmeria.supra/files/");
   
        	// copy audio on version change
           	if (lSettings.getVersionCode() < versionCode )
        	{
           		// setVersionCode runs after the PCMU copies, so an exception during copying
           		// leaves the old version stored and the next start copies them again.
           		// When versionCode is equal to or below the stored value, nothing is copied.
          	  	copyRegardless(context,R.raw.pcmu_0,"data/data/com.fenmeria.supra/files/0.PCMU");
        	  	// Unlike the PCMA set, every PCMU file is overwritten on an upgrade. For example,
        	  	// a stored 41 and a package versionCode of 42 rewrite all 13 files and store 42. A
        	  	// second start with 42 then copies nothing.
        	  	copyRegardless(context,R.raw.pcmu_1,"data/data/com.fenmeria.supra/files/1.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_2,"data/data/com.fenmeria.supra/files/2.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_3,"data/data/com.fenmeria.supra/files/3.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_4,"data/data/com.fenmeria.supra/files/4.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_5,"data/data/com.fenmeria.supra/files/5.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_6,"data/data/com.fenmeria.supra/files/6.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_7,"data/data/com.fenmeria.supra/files/7.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_8,"data/data/com.fenmeria.supra/files/8.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_9,"data/data/com.fenmeria.supra/files/9.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_10,"data/data/com.fenmeria.supra/files/10.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_11,"data/data/com.fenmeria.supra/files/11.PCMU");
        	  	copyRegardless(context,R.raw.pcmu_gap,"data/data/com.fenmeria.supra/files/gap.PCMU");
           		lSettings.setVersionCode(versionCode);
        	}
       
		} catch (Exception e) {
	            // Every exception from the copies, the package lookup or the settings calls is
	            // caught here, so the constructor returns normally and leaves whatever was copied
	            // so far in place.
	            e.printStackTrace();
	        }
}
	/**
	 * Copies a raw resource to an absolute target path only when no file is there yet. Unlike
	 * copyFromPackage, it writes through a plain FileOutputStream rather than
	 * Context.openFileOutput.
	 */
	protected void CopyResourceToBin(Context context, int resID, String targetFile) {

		File binFile = new File(targetFile);
		if (!binFile.exists()) {
			InputStream set = context.getResources().openRawResource(resID);
			try {
				// The buffer is sized from available() and filled with readFully, which throws
				// EOFException if the stream ends before the buffer is full.
				byte[] buffer = new byte[set.available()];
				DataInputStream dis = new DataInputStream(set);
				dis.readFully(buffer);
				FileOutputStream setdb = new FileOutputStream(targetFile);
				setdb.write(buffer);
				// Any exception is caught and dropped, so the method returns normally whether or
				// not the file was written.
				setdb.close();

			} catch (Exception e) {

			}
		}
	}

	// Listener for engine events, e.g. line state changes and signal strength changes
	CiceroEngineJniObserverInterface mObserver;

	/**
	 * Passes the call details to the observer unchanged. A null observer from the constructor
	 * makes this and every other forwarding method throw NullPointerException.
	 */
	public void IncomingCall(int aCallID, String aPhoneNumber, String aDisplayName, boolean aVideoCall)
	{
		mObserver.IncomingCall(aCallID, aPhoneNumber, aDisplayName, aVideoCall);
	}

	public void DomainAvailabilityChanged(int aDomainType, int aAvailabilityState, int reason)
	{
		// Domain codes: 1 is WiFi, 2 is Cellular, and 0 or any other value is Unknown. The reason
		// value goes through unconverted.
		CiceroServiceSupra.TDomainType domain = intToDomainType(aDomainType);
		// Availability codes: 0 is unavailable, 1 is forced available, 2 is available for voice,
		// and any other value, such as 7, is also treated as unavailable.
		CiceroServiceSupra.TAvailabilityState availabilityState = intToDomainAvailabilityState(aAvailabilityState);
		mObserver.DomainAvailabilityChanged(domain, availabilityState, reason);
	}

	/**
	 * Maps exactly as intToDomainAvailabilityState does, with out-of-range codes falling back to
	 * EDomainUnavailable.
	 */
	private CiceroServiceSupra.TAvailabilityState intToAvailability(int aAvailabilityState) {
		CiceroServiceSupra.TAvailabilityState state;
		switch (aAvailabilityState) {
        case 0:
            state = CiceroServiceSupra.TAvailabilityState.EDomainUnavailable;
            break;
        case 1:
            state = CiceroServiceSupra.TAvailabilityState.EDomainForcedAvailable;
            break;
        case 2:
            state = CiceroServiceSupra.TAvailabilityState.EDomainAvailableForVoice;
            break;
        default:
            state = CiceroServiceSupra.TAvailabilityState.EDomainUnavailable;
		}
		return state;
	}

	public void SignalStrengthChanged(int aDomainType, int aSignalStrength)
	{
		CiceroServiceSupra.TDomainType domain = intToDomainType(aDomainType);
		// The signal strength number passes through unscaled; only the domain code is converted.
		mObserver.SignalStrengthChanged(domain, aSignalStrength);
	}

	public void LineStateChanged(int aCallID, int aDomainType, int aLineState, int aReason)
	{
		CiceroServiceSupra.TDomainType domainType = intToDomainType(aDomainType);
		// For example, a line state of 4 becomes ELineStatusConnected, while 11 or a negative
		// value becomes ELineStatusUnknown.
		CiceroServiceSupra.TLineStatus lineStatus = intToLineStatus(aLineState);
		mObserver.LineStateChanged(aCallID, domainType, lineStatus, aReason);
	}

	public void LineQualityChanged(int aCallID, int aQuality)
	{
		// Quality 1 means packet loss OK and 2 means high, while 0 and any other value give
		// ELineQuality_Unknown.
		CiceroServiceSupra.TLineQuality lineQuality = intToLineQuality(aQuality);
		mObserver.LineQualityChanged(aCallID, lineQuality);
	}

	public void HandleVideoStreamChange(int aCallID,int newMediaDirection)
	{
		mObserver.HandleVideoStreamChange(aCallID,newMediaDirection);
	}

	public void DomainQualityChanged(int domainType, int  cat, int value) {

		CiceroServiceSupra.TDomainType dt = intToDomainType(domainType);
		// The category code is decoded, but the value is passed on as the raw integer.
		CiceroServiceSupra.TDomainQuality dq = intToDomainQuality(cat);
		mObserver.DomainQualityChanged(dt, dq, value);
	}


	public void HandleSpecialMessage(int type, String message) {
		// The native integer code is decoded through intToSpecialMessageType; the message string
		// goes through unchanged.
		TSpecialMessageType smt = intToSpecialMessageType(type);
		mObserver.HandleSpecialMessage(smt, message);
	}

	public void MessageStateChanged(int aMessageID, int aMessageState)
	{
		// Message states 0 to 3 map to Unknown, Sent, SendingFailed and Draft, and any other value
		// maps to Unknown.
		CiceroServiceSupra.TMessageStatus messageStatus = intToMessageStatus(aMessageState);
		mObserver.MessageStateChanged(aMessageID, messageStatus);
	}

	/**
	 * The report is discarded here, so the observer is not told about it.
	 */
	public void MessageReportState(int aMessageRef, int aReportState, String fromNumber)
	{
	}

	/**
	 * The acknowledgement is discarded here, so the observer is not told about it.
	 */
	public void MessageAcknowledged(int aMessageRef, int aError )
	{
	}

	public int IncomingMessage(int aDestPort, int aMessageID, int aTotalParts, int aPartNum, int aCSMS, String aNumber, String aMessage)
	{
		// aDestPort is not passed on because the observer's IncomingMessage has no parameter for
		// it.
		mObserver.IncomingMessage(aMessageID, aTotalParts, aPartNum, aCSMS, aNumber, aMessage);
		// The return value to the caller is always 0, whatever the observer does.
		return 0;
	}

	public void VoiceMailNotification(boolean aMessageWaiting, int aNew, int aOld, int aUrgentNew, int aUrgentOld)
	{
		mObserver.VoiceMailNotification(aMessageWaiting, aNew, aOld, aUrgentNew, aUrgentOld);
	}

	/**
	 * The Java* methods hand audio mode requests to the observer. The native SetLoudspeaker and
	 * SetMute declared below go the other way and send the setting into the engine.
	 */
	public void JavaSetNormalMode(boolean onOff)
	{
		mObserver.SetNormalMode(onOff);
	}
	public void JavaSetLoudspeaker(boolean onOff)
	{
		mObserver.SetLoudspeaker(onOff);
	}
	public void JavaSetMute(boolean onOff)
	{
		mObserver.JavaSetMute(onOff);
	}
	public void setRate(int aRate)
	{
		mObserver.SetRate(aRate);
	}

	public void TickCompleted() {
		// The observer method has a different name, TickerCompleted, from this entry point.
		mObserver.TickerCompleted();
	}

	/**
	 * Converts the enum to the integer form and calls the package-private native overload of the
	 * same name.
	 */
	public void WifiAvailabilityChanged(CiceroServiceSupra.TRadioAvailability aWifiAvailability, int reason)
	{
		int radioState = radioAvailabilityToInt(aWifiAvailability);
		WifiAvailabilityChanged(radioState, reason);
	}

    /**
     * ERadioBelowThreshold gives 1, ERadioAvailable gives 2, and any other constant gives 0. A
     * null argument makes the switch throw NullPointerException.
     */
    private int radioAvailabilityToInt(CiceroServiceSupra.TRadioAvailability radio) {
        int value = 0;
        switch (radio) {
        case ERadioBelowThreshold:
            value = 1;
            break;
        case ERadioAvailable:
            value = 2;
            break;
        default:
            break;
        }
        return value;
    }


    private CiceroServiceSupra.TAvailabilityState intToDomainAvailabilityState(int aAvailabilityState) {
        CiceroServiceSupra.TAvailabilityState state;
        switch (aAvailabilityState) {
        case 0:
            state = CiceroServiceSupra.TAvailabilityState.EDomainUnavailable;
            break;
        case 1:
            state = CiceroServiceSupra.TAvailabilityState.EDomainForcedAvailable;
            break;
        case 2:
            state = CiceroServiceSupra.TAvailabilityState.EDomainAvailableForVoice;
            break;
        default:
            state = CiceroServiceSupra.TAvailabilityState.EDomainUnavailable;
        }
        return state;
    }

    /**
     * A domain code of 0 and any code outside 1 or 2 both give EDomainTypeUnknown, so callers
     * cannot tell an explicit unknown from a bad value.
     */
    private CiceroServiceSupra.TDomainType intToDomainType(int aDomainType) { CiceroServiceSupra.TDomainType type;
        switch (aDomainType) {
        case 0:
            type = CiceroServiceSupra.TDomainType.EDomainTypeUnknown;
            break;
        case 1:
            type = CiceroServiceSupra.TDomainType.EDomainTypeWiFi;
            break;
        case 2:
            type = CiceroServiceSupra.TDomainType.EDomainTypeCellular;
            break;
        default:
            type = CiceroServiceSupra.TDomainType.EDomainTypeUnknown;
        }
        return type;
    }

    /**
     * Only category 1, latency, is recognised; every other value gives EDomainQuality_Unknown.
     */
    private CiceroServiceSupra.TDomainQuality intToDomainQuality(int aCat) { CiceroServiceSupra.TDomainQuality quality;
        switch (aCat) {
        case 0:
            quality = CiceroServiceSupra.TDomainQuality.EDomainQuality_Unknown;
            break;
        case 1:
            quality = CiceroServiceSupra.TDomainQuality.EDomainQuality_Latency;
            break;
        default:
            quality = CiceroServiceSupra.TDomainQuality.EDomainQuality_Unknown;
        }
        return quality;
    }

    private CiceroServiceSupra.TLineQuality intToLineQuality(int aQuality) { CiceroServiceSupra.TLineQuality quality;
        switch (aQuality) {
        case 1:
            quality = CiceroServiceSupra.TLineQuality.ELineQuality_RTCPPacketLossOK;
            break;
        case 2:
            quality = CiceroServiceSupra.TLineQuality.ELineQuality_RTCPPacketLossHigh;
            break;
        default:
            quality = CiceroServiceSupra.TLineQuality.ELineQuality_Unknown;
        }
        return quality;
    }

    /**
     * Codes 0 to 10 each have their own status, and 0 and any value outside that range both give
     * ELineStatusUnknown.
     */
    private CiceroServiceSupra.TLineStatus intToLineStatus(int aLineState) { CiceroServiceSupra.TLineStatus status;
        switch (aLineState) {
        case 0:
            status = CiceroServiceSupra.TLineStatus.ELineStatusUnknown;
            break;
        case 1:
            status = CiceroServiceSupra.TLineStatus.ELineStatusIdle;
            break;
        case 2:
            status = CiceroServiceSupra.TLineStatus.ELineStatusDialling;
            break;
        case 3:
            status = CiceroServiceSupra.TLineStatus.ELineStatusRinging;
            break;
        case 4:
            status = CiceroServiceSupra.TLineStatus.ELineStatusConnected;
            break;

        case 5:
            status = CiceroServiceSupra.TLineStatus.ELineStatusDisconnecting;
            break;

        case 6:
            status = CiceroServiceSupra.TLineStatus.ELineStatusHold;
            break;
        case 7:
            status = CiceroServiceSupra.TLineStatus.ELineStatusRedialling;
            break;
        case 8:
            status = CiceroServiceSupra.TLineStatus.ELineStatusHandover;
            break;
        case 9:
            status = CiceroServiceSupra.TLineStatus.ELineStatusEarlyMedia;
            break;
        case 10:
            status = CiceroServiceSupra.TLineStatus.ELineStatusReachedServer;
            break;
        default:
            status = CiceroServiceSupra.TLineStatus.ELineStatusUnknown;
        }
        return status;
    }

    private CiceroServiceSupra.TMessageStatus intToMessageStatus(int aMessageState) { CiceroServiceSupra.TMessageStatus status;
        switch (aMessageState) {
        case 0:
            status = CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown;
            break;
        case 1:
            status = CiceroServiceSupra.TMessageStatus.EMessageStatusSent;
            break;
        case 2:
            status = CiceroServiceSupra.TMessageStatus.EMessageStatusSendingFailed;
            break;
        case 3:
            status = CiceroServiceSupra.TMessageStatus.EMessageStatusDraft;
            break;

        default:
            status = CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown;
        }
        return status;
    }

    /**
     * The constant order does not follow the native codes. Decoding goes only through the switch
     * in intToSpecialMessageType, so reordering these constants does not change which code maps to
     * which type.
     */
    public static enum TSpecialMessageType {
        ESMNone, ESMClientUpgrade, ESMGetActKeyOK, ESMGetPrivKeyOK, ESMGetActKeyError, ESMGetPrivKeyError, ESMActKeySMS, ESMPrivKeyInvalidate,
        ESMGetProvisioningURLResponse, ESMUpdateProvisioningRequest, ESMGPSUpdateRequest, ESMTurnOffCellRequest, ESMUpgradeAPKRequest, ESMUpgradeConfigRequest,
        ESMOTARequest, ESMTurnOffAirplaneMode, ESMTurnOnAirplaneMode, ESMUnsupportedDevice, ESMDebug, ESMAudioStarted
    }

    /**
     * The native codes start at 10000. Any code not listed, such as 10001 or 10015, becomes
     * ESMNone.
     */
    private TSpecialMessageType intToSpecialMessageType(int type) { TSpecialMessageType messageType;
        switch (type) {
        case 10000:
            messageType = TSpecialMessageType.ESMClientUpgrade ;
            break;
        case 10003:
            messageType = TSpecialMessageType.ESMGetActKeyOK;
            break;
        case 10004:
            messageType = TSpecialMessageType.ESMGetPrivKeyOK;
            break;
        case 10005:
            messageType = TSpecialMessageType.ESMGetActKeyError ;
            break;
        case 10006:
            messageType = TSpecialMessageType.ESMGetPrivKeyError;
            break;
        case 10007:
            messageType = TSpecialMessageType.ESMPrivKeyInvalidate;
            break;
        case 10011:
            messageType = TSpecialMessageType.ESMGetProvisioningURLResponse;
            break;
        case 10012:
            messageType = TSpecialMessageType.ESMUpdateProvisioningRequest;
            break;
        case 10013:
            messageType = TSpecialMessageType.ESMGPSUpdateRequest;
            break;
        case 10014:
            messageType = TSpecialMessageType.ESMTurnOffCellRequest;
            break;

        case 10019:
            messageType = TSpecialMessageType.ESMAudioStarted;
            break;

        default:
            messageType = TSpecialMessageType.ESMNone;
        }
        return messageType;
    }

	/*
	 * Native library initialisation, checked when the class is loaded
	 */
	private static native boolean nativeInit();

	/*
	 * Starts the native engine
	 */
	public native void start(String aSettingsDBPath);

	/*
	 * Stops the native engine
	 */
	public native void stop();

	/*
	 * Initialises the native engine
	 */
	public native void init();

	/*
	 * update settings
	 */
	public native void updateCiceroEngineSettings(String userName, String authID, String password, String displayName, String proxy, String registrar,
	                                              String domain, int expires, int regFailureRetryTime, String sigProto, int signalingKeepAlive, int mediaKeepAlive,
	                                              boolean publicIP, int sipRejectCode, int tos, String localIPAddress, String version,
	                                              boolean ns, boolean nsLS, int aecThreshold, int aecAttenuation, String codecs,
	                                              int dtmfType, int dtmfDuration, int dtmfPayload, int loggingLevel, String make, String model,
	                                              boolean sdrOn, int sdkLevel, String routingTable, int micGain, int volGain, boolean rtcpEnabled,
	                                              int rtcpPacketLossThreshold, int wifiRSSIThreshold, boolean silSupp, int silSuppThreshold, int silSuppTailLength, int ringbackTimeout,
	                                              int answerTimeout, int audioTimeout, boolean aes, boolean aesLS, boolean forceIncallMode, int aesMode,
	                                              int pingFrequency, int latencySamples, int latencyThreshold, String unused1, boolean tsmTunnel, int tsmTunnelProto,
	                                              int tsmRedundancy, boolean tsmCaptureTraffic, int unused2, int unused3, int unused4, int unused5,
	                                              int unused6, int micGainLS, int volGainLS, int videoCaps, String videoCodecs, boolean textPlainInterface,
	                                              int dtmfFallBackMode, int clirMethod, String clirPrefix, String blockNumbers, String translateNumbers, int videoKeyframeMethod,
	                                              int mediaProtocol, String caCert, String srtpProfiles, boolean srtpUseMKI, Object videoContext, int videoFrameWidth,
	                                              int videoFrameHeight, int videoFrameRate, int videoBitRate, boolean altCam, int screenWidth, int screenHeight);

	/*
	 * Makes call
	 */
	public native int CiceroEngineDial(String aPhoneNumber, boolean aVideo);

    /*
     * Answers call
     */
	public native void Answer(int aCallID,boolean aVideo);

	/*
	 * End active call
	 */
	public native void End(int aCallID);
		public native void EndHold(int aCallID);

	/*
	 * Sends DTMF
	 */
	public native void SendDTMF(int aCallID, int aDTMF);

	/*
	 * Puts active call on hold
	 */
	public native void Hold(int aCallID);

	/*
	 * Send an SMS
	 */
	public native int SendMessage(String aDestinationNumber, String aMessage, boolean request_ack, int aMessageID);

	/*
	 * Rejects incoming call
	 */
	public native void Reject(int aCallID);

	/*
	 * Called at the start of an incoming call
	 */
	public native void Alerting(int aCallID);

	/*
	 * Turns loudspeaker on or off
	 */
	public native void SetLoudspeaker(boolean onOff);

	/*
	 * Turns mute on or off
	 */
	public native void SetMute(boolean onOff);

	/*
	 * Set current signal strength RSSI
	 */
	public native void SetCurrentSignalRSSI(int aDomainType, int aSignalStrength);

	/*
	 * Set cell info
	 */
	public native void SetCellInfo(String plmn, String lac, String area, String neighbours);

	/*
	 * Set WiFi info
	 */
	public native void SetWiFiInfo(String bssid, String essid, String macid);

	/*
	 * Set GPS info
	 */
	public native void SetGPSInfo(String timestamp,String latitude, String longitude, String altitude,String gpsspeed,String accuracy);

	/*
	 * System timer tick
	 */
	public native void SystemTimerTick();

	/*
	 * Set whether info is published in registration messages
	 */
	public native void SetPublishInfoInRegister(boolean aPublish);

	/*
	 * Set retry time for registration failures
	 */
	public native void SetRegisterFailureRetryTime(int aRetrySeconds);

	/*
	 * Set DNS reattempt delay and registration retransmission settings
	 */
		public native void SetDNSReattemptDelay(int aDNSReattemptTimer);
		public native void SetRegisterRetransTime(int aRetrySeconds);
		public native void SetRegisterRetransMax(int aRetryMaxCount);

	/*
	 * Set OS info
	 */
	public native void SetOSInfo(String aDevice, String aOSVersion);

	/*
	 * Set if the engine registers all IPs for destination or just preferred IP
	 */
		public native void SetSupportMultipleRegistrarIPs(boolean aOnOff);

		/*
		 * Set network type
		 */
		public native void SetNetworkType(int aNetworkType);

		/*
		 * Sends SpecialMessage
		 */
	public native int SendSpecialMessage(int aMessageType, String aMessage);

    public native void SetSIMAuthFlag(boolean aSIMAuthFlag);

    public native void SetCellLocInfo(String mcc, String mnc, String lac, String cid,String celltype);

	/**
	 * This overload is package-private and takes the 0, 1 or 2 produced by radioAvailabilityToInt
	 * from the public enum version above.
	 */
	native void WifiAvailabilityChanged(int aRadioState, int aReason);
}
