/*
 * Runs as a sticky foreground Android service that links a native calling engine with the app's
 * screens, the phone's cellular call state, Wi-Fi monitoring, contacts, the call log and
 * messaging. The engine reports events through the observer callbacks (IncomingCall,
 * LineStateChanged, DomainAvailabilityChanged, IncomingMessage and the rest), which update up to
 * two tracked lines, notifications and broadcasts, while user actions arrive through the binder
 * stub and are passed on to the engine. Settings are copied into fields by readSettings and pushed
 * to the engine in one long updateCiceroEngineSettings call, which must come after the engine is
 * started. Shared fields such as line1, line2, the call flags and lastError are read and written
 * from engine callbacks, the Wi-Fi monitor, timer tasks and binder calls.
 */
package com.fenmeria.supra;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.Toast;

import com.fenmeria.callloglib.CallLogControllerCicero;
import com.fenmeria.callloglib.CallLogControllerInterface;
import com.fenmeria.callloglib.CallLogControllerNative;
import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.ciceroutilslib.TimerTickTask;
import com.fenmeria.ciceroutilslib.TimerTickTaskObserver;
import com.fenmeria.commonlib.CiceroService;
import com.fenmeria.commonlib.DeviceID;
import com.fenmeria.contacts.PeopleList;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.settingsstoragelib.BlockedNumber;
import com.fenmeria.settingsstoragelib.NumberMod;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.SettingsProvisioner;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.engine.CiceroEngineJni;
import com.fenmeria.supra.engine.CiceroEngineJniObserverInterface;
import com.fenmeria.supra.ui.IInCallActivity;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.supra.ui.authentication.WelcomeScreensActivity;
import com.fenmeria.utils.AudioProvisioner;
import com.fenmeria.utils.BTUtils;
import com.fenmeria.utils.BTUtilsInterface;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.NotificationHelper;
import com.fenmeria.utils.RingtoneHelper;
import com.fenmeria.utils.WiFiMonitor;
import com.fenmeria.utils.WiFiMonitorObserverInterface;
import com.fenmeria.utils.data.AudioSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  This class is the Main class for Cicero Mobility System
 *  and also handles all the SIP Signalling communication.
 */
public class CiceroServiceSupra extends CiceroService implements CiceroEngineJniObserverInterface, WiFiMonitorObserverInterface, TimerTickTaskObserver , BTUtilsInterface{

	/**
	 * Holds one contacts lookup result: display name, phone type code and custom label.
	 * extContactsLookup fills it with "", 0 and "" when nothing matches, so callers can pass its
	 * fields straight to the call log.
	 */
	private class PhoneNumInfo{
		String name;
		int type;
		String label;
		public PhoneNumInfo(String n,int t, String l){
			name = n;
			type = t;
			label = l;
		}
	}

	/**
	 * Enum representing the state of radio hardware
	 * WiFi radio or Cellular radio.
	 */
	public static enum TRadioAvailability {
		/**
		 * updateAvailabilityState turns ERadioUnavailable into lastError -1, and
		 * ERadioBelowThreshold into -2 when no other error is set.
		 */
		ERadioAvailable, ERadioBelowThreshold, ERadioUnavailable
	};

	/**
	 * Enum representing the end to end quality status of a SIP dialog.
	 */
	public static enum TLineQuality {
		/**
		 * LineQualityChanged acts only on the two packet-loss values: it tells the in-call screen
		 * whether loss is high and may play a warning beep.
		 */
		ELineQuality_Unknown,
		ELineQuality_RTCPPacketLossOK,
		ELineQuality_RTCPPacketLossHigh,
	};

	/**
	 * DomainQualityChanged receives these values but takes no action on them.
	 */
	public static enum TDomainQuality {
		EDomainQuality_Latency,
		EDomainQuality_Unknown,
	};

	public static enum TDomainType {
		/**
		 * Unknown domain type
		 */
		EDomainTypeUnknown,
		/**
		 * WiFi domain
		 */
		EDomainTypeWiFi,
		/**
		 * Cellular domain, eg PS or CS phone network
		 */
		EDomainTypeCellular,
	};

	/**
	 * Enum indicating the direction of the call.
	 * Can be either Incoming or Outgoing.
	 */
	public static enum TCallDirection {
		/**
		 * Each LineInfo keeps its direction. LineStateChanged uses it to pick the call log type,
		 * to decide whether to play a ringback tone, and to schedule the missed-call check only
		 * for incoming lines.
		 */
		ECallDirectionIncoming, ECallDirectionOutgoing
	};

	/**
	 * Enum indicating the availability state of a domain.
	 */
	public static enum TAvailabilityState {
		/**
		 * Both available states count as registered in updateAvailabilityState. A move from either
		 * of them to EDomainUnavailable can trigger the USSD dial in DomainAvailabilityChanged.
		 */
		EDomainUnavailable,
		EDomainForcedAvailable,
		EDomainAvailableForVoice, // SIP registration OK
	};

	/**
	 * Enum indication the state of a Line
	 */
	public static enum TLineStatus {
		/**
		 * These values reach the in-call screen as ordinals, so reordering the constants changes
		 * the integers that the screen receives.
		 */
		ELineStatusUnknown,
		ELineStatusIdle,
		ELineStatusDialling,
		ELineStatusRinging,
		ELineStatusConnected,
		ELineStatusDisconnecting,
		ELineStatusHold,
		ELineStatusRedialling,
		ELineStatusHandover,
		ELineStatusEarlyMedia,
		ELineStatusReachedServer,
	};

	/**
	 * Describes the state of a SMS message
	 */
	public enum TMessageStatus {
		/**
		 * MessageStateChanged passes these values unchanged to the message database helper.
		 */
		EMessageStatusUnknown, EMessageStatusSent, EMessageStatusSendingFailed, EMessageStatusDraft,
	};

	/**
	 * Tone generator shared by the outgoing ringback tone and the packet-loss beep. Each user
	 * stops and releases the current one before it creates another, and it is released and nulled
	 * when a line connects or disconnects.
	 */
	ToneGenerator tg = null;

	/**
	 * This class is used internally by CiceroServiceSupra for grouping
	 * information on currently active lines. It could hold information on two
	 * concurrent active lines, for the purpose of putting one on hold while
	 * talking with the other.
	 * 
	 */
	private class LineInfo {
		/**
		 * Line ID handed out by the engine, either returned from dialling or passed to
		 * IncomingCall. Engine events are matched to line1 or line2 by this value.
		 */
		int aLineID;
		TLineStatus aState;
		TDomainType aDomain;
		TCallDirection aDir;
		String phoneNumber;
		/**
		 * Stays null until the line first connects. While it is null, getCallDuration returns 0,
		 * so calls that never connected are logged with zero seconds.
		 */
		Time connectedTimeStamp;

		public LineInfo(int id, TLineStatus state, TDomainType domain, TCallDirection dir, String aPhoneNumber) {
			aLineID = id;
			aState = state;
			aDomain = domain;
			aDir = dir;
			connectedTimeStamp = null;
			phoneNumber = aPhoneNumber;
		}

		public String getPhoneNumber(){
			return phoneNumber;
		}

		public TLineStatus getStatus() {
			return aState;
		}

		public int getID() {
			return aLineID;
		}

		public TCallDirection GetDirection() {
			return aDir;
		}

		public void setStatus(TLineStatus status) {
			aState = status;
		}

		public void setDomain(TDomainType domain) {
			aDomain = domain;
		}

		/**
		 * Gives milliseconds since the connect stamp, measured on the local wall clock. For
		 * example, a stamp at 10:00:00 and a current time of 10:02:05 give 125000, which
		 * LineStateChanged divides down to 125 seconds for the call log.
		 */
		long getCallDuration() {
			long duration;
			if (connectedTimeStamp == null) {
				duration = 0;
			} else {
				Time now = new Time();
				now.setToNow();
				duration = now.toMillis(false) - connectedTimeStamp.toMillis(false);
			}
			return duration;
		}

		/**
		 * LineStateChanged calls this on Connected only when the line is not coming back from
		 * hold, so a hold and resume keeps the original start time.
		 */
		void setConnectedTimeStamp() {
			connectedTimeStamp = new Time();
			connectedTimeStamp.setToNow();
		}

	}

	/************** Settings & variables *******************/
	String displayName;
	/**
	 * The fields from here down to screenHeight are copies of settings, filled by readSettings and
	 * passed together to updateCiceroEngineSettings. Changing one of them has no effect on the
	 * engine until that call is made again.
	 */
	String userName;
	String password;
	String authID;
	String proxy;
	String contactName;
	String contactNumber;
	String domain;
	int expires;
	String registrar;
	String sigProto;
	int sipRejectCode;
	String SRTPProfiles;
	String caCert;
	String routingTable;
	int tos;
	boolean publicIP;
	int regFailureRetryTime;
	int mediaKeepAlive;
	int signalingKeepAlive;
	/**
	 * Last IP address reported by the Wi-Fi monitor. WifiAvailabilityChanged pushes the full
	 * settings to the engine again only when this value changes.
	 */
	String LocalIPAddress = "";
	String version;
	String codecs;
	String videocodecs;
	int DTMFType;
	boolean sdrOn;
	String make;
	String model;
	int DTMFDuration;
	int DTMFPayload;
	int SDKLevel;
	int loggingLevel;
	int micGain;
	int volGain;
	int micGainLS;
	int volGainLS;
	boolean ns;
	boolean nsLS;
	boolean aes;
	boolean aesLS;
	boolean forceIncallMode;
	int aesMode;
	boolean silSupp;
	int silSuppThreshold;
	int silSuppTailLength;
	boolean rtcpEnabled;
	int rtcpPackeLossThreshold;
	int wifiRSSIThreshold;
	int pingFrequency;
	int latencySamples;
	int latencyThreshold;
	/**
	 * This default of true holds only until readSettings replaces it with the stored setting.
	 */
	boolean textPlainInterface = true;
	int aecThreshold;
	int aecAttenuation;
	/**
	 * This starting value of 1 holds only until readSettings loads the stored key-frame method.
	 */
	int videoKeyframeMethod = 1;
	int mediaProtocol;
	boolean srtpUseMKI;
	int videoFrameWidth;
	int videoFrameHeight;
	int videoFrameRate;
	int videoBitRate;
	int screenWidth;
	int screenHeight;
	boolean altCam;
	/**
	 * readSettings sets this to the application context when it is still null. It is then passed
	 * to the engine with the video settings.
	 */
	Context videoContext;
	
	/**
	 * Wi-Fi monitor tuning values. These defaults last only until readSettings runs, and onCreate
	 * configures the monitor after readSettings, so the monitor always receives the stored values.
	 */
	String delayedRegistrationSSID = "";
	int delayedRegistrationTime = 0;
	int topThreshold = 20;
	int bottomThreshold = 10;
	int maxSamples = 3;
	/**
	 * Last registration reason from the engine, or -1 or -2 set by updateAvailabilityState for a
	 * missing or weak radio. onStartCommand resets it to -1. It feeds ServiceInfo and the
	 * registration notification.
	 */
	int lastError = 0;

	/**
	 * Engine options that readSettings resets on every read. The two strings are then rebuilt from
	 * the blocked numbers and the number modifications.
	 */
	int jdtmfFallBackMode = 0;
	int jclirMethod = 0;
	String jclirPrefix = "";
	String jblockNumbers = "";
	String jtranslateNumbers = "";

	/**
	 * Call timeouts read from settings and passed to the engine; nothing in this service counts
	 * them down itself.
	 */
	int ringbackTimeout;
	int answerTimeout;
	int audioTimeout;

	//general
	boolean loudspeaker;
	boolean mute;

	/************** Controllers and objects instances ****************/
	public Map<Integer, Integer> messageIdToRef;
	/**
	 * Created in onCreate, started in internalOnServiceStart and stopped in onDestroy. Every
	 * settings push assumes it has already been started.
	 */
	CiceroEngineJni ciceroEngine;
	/**
	 * Chosen once in onCreate from the call log storage setting: 0 selects the native controller
	 * and any other value selects the Cicero one.
	 */
	CallLogControllerInterface callLogControllerInterface;
	/**
	 * Snapshot of the arguments of one LineStateChanged call. Snapshots are queued while the
	 * in-call screen is starting and replayed in arrival order by setInCallActivity.
	 */
	private class LineState{
		public int lineID;
		public TDomainType domain;
		public TLineStatus status;
		public int reason;
		public LineState(int aLineID, TDomainType aDomain, TLineStatus aStatus, int aReason){
			lineID = aLineID;
			domain = aDomain;
			status = aStatus;
			reason = aReason;
		}
	};
	/*This is a stack which maintains all the status changes that 
	 * occur while the InCall activity is loading*/
	private ArrayList<LineState> lineStateStack;
	/**
	 * The two tracked lines. A new call fills line1 first, then line2, and every fill or clear
	 * changes the UserSettings active line count by one. A line is cleared only when
	 * LineStateChanged sees it go Idle.
	 */
	LineInfo line1;
	LineInfo line2;
	TelephonyManager telephonyManager;
	TelephonyListener telephonyListener;
	MyContentObserver contentObserver;
	/**
	 * Starts as unavailable until the Wi-Fi monitor reports. internalOnServiceStart and
	 * UpdateSettingsTask pass the current value to the engine.
	 */
	TRadioAvailability networkAvailability = TRadioAvailability.ERadioUnavailable;
	TAvailabilityState domainAvailability = TAvailabilityState.EDomainUnavailable;
	TDomainType domainType = TDomainType.EDomainTypeUnknown;
	/**
	 * UpdateSettingsTask pushes the settings again only while this is false.
	 */
	boolean domainRegistered = false;
	int domainNotRegisteredReason = 0;
	String networkName = "";
	NotificationHelper notificationHelper;
	RingtoneHelper ringtoneHelper;
	/**
	 * Created lazily and shared by the end-call watchdog and the delayed missed-call check.
	 */
	Timer timer = null;
	WiFiMonitor wifiMonitor = null;
	MessagingDBHelper smsHelper;
	/*store when call gets connected and when status "Disconned" comes
	 * will be used for call log functionality*/
	boolean callConnected = false;
	/**
	 * Cleared on each incoming call and set by answer or reject. A disconnecting incoming line is
	 * logged as incoming only when it is set, otherwise as missed, and the missed-call
	 * notification is skipped when it is set.
	 */
	boolean userAcknowlededCall = false;
	/**
	 * Set by TelephonyListener from the cellular call state. While it is true, dialCall refuses to
	 * dial and IncomingCall rejects calls and logs them as missed.
	 */
	boolean gsmCallActive = false;
	/**
	 * Passed to every notification update. When it is true and a line exists, an incoming call
	 * also sends the com.cicero.incomingCall broadcast.
	 */
	boolean video_active = false;
	BTUtils btUtils;
	/**
	 * Together with callReachedRinging this decides, on Disconnecting, whether to offer a cellular
	 * retry. The retry happens only when the user did not end the call and no ringing was
	 * reported. Both flags reset on each Disconnecting that is handled.
	 */
	boolean userCanceledCall = false;
	boolean callReachedRinging = false;
	/**
	 * True from the moment IncomingCall launches the in-call screen until the screen registers.
	 * While it is true and no screen is set, line events are queued in lineStateStack instead of
	 * being dropped.
	 */
	boolean startingIncallctivity = false;
	/********* Helper variables ************/
	boolean dndConditionsMet = false;
	/**
	 * ID of the most recently connected line. Only a Disconnecting event for this ID clears
	 * callConnected and resets the notifications.
	 */
	int lineID1 = -1;
	/**
	 * Set on Hold and cleared on Connected or Disconnecting. It stops a resumed call from
	 * resetting its connect time.
	 */
	boolean onHold = false;
	/**
	 * Counts Disconnecting events for the current call. A second one before the reset returns
	 * early, so the call is logged only once, and the Idle handling resets the count.
	 */
	int dissconnectingCount = 0;
	boolean missedCallDndConditionsMet = false;
	boolean voicemailDNDConditiondMet = false;
	/**
	 * The tick task currently running, or null. SetRate starts the OS timer only when no task is
	 * executing.
	 */
	TimerTickTask task;
	/**
	 * readSettings uses it to choose codecs and DTMF type for the current network type.
	 */
	ConnectivityChecker cc;
	/**
	 * Static, created and initialised in onCreate and released in onDestroy.
	 */
	public static PeopleList gPeopleList = null;
	/**
	 * Watchdog scheduled 2 seconds after the user ends or rejects a call. If the engine has not
	 * reported Disconnecting by then (that event cancels the watchdog), the watchdog feeds
	 * Disconnecting and then Idle itself, so the line is still cleaned up.
	 */
	private class WatchEndCallTask extends TimerTask {
		int _lineID; 
		TDomainType _domain;
		WatchEndCallTask(int aLineID, TDomainType aDomain) {
			_lineID = aLineID;
			_domain = aDomain;
		}

		public void run() {
			// Cleared first so that a new watcher can be scheduled, and so that the Disconnecting
			// call below finds nothing to cancel.
			watchEndCallTask = null;
			LineStateChanged(_lineID, _domain, TLineStatus.ELineStatusDisconnecting, 0);
			LineStateChanged(_lineID, _domain, TLineStatus.ELineStatusIdle, 0);
		}
	}
	/**
	 * At most one watchdog is pending. startEndCallWatcher ignores new requests while this is set.
	 */
	WatchEndCallTask watchEndCallTask = null;
	/**
	 * Remote interface of the in-call screen, set and removed through the binder. Most line events
	 * are dropped while it is null.
	 */
	IInCallActivity iInCallActivity;
	MessageReceiver receiver;

	/**
	 * Sets up settings, helpers, the Cicero Engine and the monitors used by the service.
	 */
	@SuppressLint("UseSparseArrays")
	public void onCreate() {
		super.onCreate();
		// Settings storage must be initialised before readSettings and the engine read from it
		// further down.
		settingsInstance.Initialize(getApplicationContext(), "data/data/com.fenmeria.supra/files/");
		UserSettings.Initialize(getApplicationContext());
		InitializeCiceroServiceStub();  /* only do this once, since the stub will be saved in a class member variable. */
		LogCat.e("CiceroServiceSupra", "onCreate", 1);
		LocalIPAddress = "";
		version = getString(com.fenmeria.suprabase.R.string.application_user_agent)
				+ getString(com.fenmeria.suprabase.R.string.application_version_number);
		make = Build.MANUFACTURER;
		model = Build.MODEL;
		SDKLevel = Build.VERSION.SDK_INT;
		loudspeaker = false;
		mute = false;
		messageIdToRef = new HashMap<Integer, Integer>();
		cc = new ConnectivityChecker(this, "data/data/com.fenmeria.supra/files/");
		//Save it for later use.
		ringtoneHelper = RingtoneHelper.GetInstance(this);
		// Depends on cc, make, model and SDKLevel having been set above, because it picks codecs
		// by network type and audio values by device.
		readSettings();
		// No calls exist at creation, so the count starts at zero. Line fills and clears then move
		// it by one.
		UserSettings.setActiveLines(0);
		notificationHelper = new NotificationHelper(this);
		// Passing this makes the service the engine's observer. The engine is only created here;
		// it is started later in internalOnServiceStart.
		ciceroEngine = new CiceroEngineJni(getApplicationContext(), this);
		if (settingsInstance.getCallLogStorage() == 0) {
			callLogControllerInterface = new CallLogControllerNative();
		} else {
			callLogControllerInterface = new CallLogControllerCicero();
		}
		//And we give the Associated OSTimer the service string name and 'this' as the observer
		osTimer.setServiceString("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
		// OS timer ticks come back to this service through internalSendTimerTick and
		// internalEndTimerTick.
		osTimer.setObserver(this);
		//Initializes all monitors.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		wifiMonitor = new WiFiMonitor(getApplicationContext(), this);
		// Configured with the thresholds that readSettings has just loaded.
		if (wifiMonitor != null) {
			wifiMonitor.Configure(delayedRegistrationSSID, delayedRegistrationTime, topThreshold, bottomThreshold,
					maxSamples);
		}
		btUtils = new BTUtils();
		btUtils.init(getApplicationContext(), this);
		smsHelper = new MessagingDBHelper(this);
		gPeopleList = new PeopleList();
		gPeopleList.Init(this);

		receiver = new MessageReceiver();
		// Other components send a message by broadcasting this action with number, body, report
		// flag and reference extras, which MessageReceiver hands to sendMessage.
		IntentFilter filter = new IntentFilter("com.cicero.send.new.message");
		// Only senders holding the app's own signature permission reach the receiver.
		registerReceiver(receiver, filter, "com.fenmeria.supra.permission.INTERNAL_BROADCAST", null);
		// Created last. LineStateChanged adds to it only while the in-call screen is starting.
		lineStateStack = new ArrayList<LineState>();
	}

	/**
	 * Activates the monitors and listeners and puts the service in the foreground.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Each start begins with the no-radio error code until the Wi-Fi monitor and the engine
		// report.
		lastError = -1;
		wifiMonitor.Activate();
		// A sticky service gets repeated start commands: the listener and the observer are registered once.
		if (telephonyListener == null) {
			telephonyListener = new TelephonyListener();
			telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		if (contentObserver == null) {
			contentObserver = new MyContentObserver();
			getApplicationContext().getContentResolver()
					.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
		}
		// Contacts are refreshed on every start command, and the content observer repeats this
		// whenever contacts change.
		callLogControllerInterface.refreshContacts(this);
		// Runs in the foreground with notification ID 3. START_STICKY asks the system to recreate
		// the service after it has been killed.
		startForeground(3, notificationHelper.returnRegNotification());
		return START_STICKY;
	}

	/**
	 * Creates the binder stub as an anonymous inner class.
	 */
	void InitializeCiceroServiceStub() {
		// The stub is built once and reused by onBind. Each method either forwards to the engine
		// or updates the call flags that LineStateChanged reads later.
		ciceroServiceStub = new ICiceroServiceSupra.Stub() {
			public void dialCall(String number, boolean aVideoCall) throws RemoteException {
				contactNumber = number;
				GlobalData.lastDialled = number;
				if (number.compareTo(settingsInstance.getVoIPVoicemailNum()) == 0) {
					notificationHelper.clearVoicemail();
				}
				if (running) {
					if (gsmCallActive) {
						Toast.makeText(getApplicationContext(), com.fenmeria.suprabase.R.string.gsmActive,
								Toast.LENGTH_LONG).show();
						if (iInCallActivity != null) {
							iInCallActivity.LineStateChanged(0, TLineStatus.ELineStatusDisconnecting.ordinal(),
									TDomainType.EDomainTypeUnknown.ordinal());
							iInCallActivity.LineStateChanged(0, TLineStatus.ELineStatusIdle.ordinal(),
									TDomainType.EDomainTypeUnknown.ordinal());
						}
					} else {
						
						int id = ciceroEngine.CiceroEngineDial(number, aVideoCall);
						if (id < 0) {
							try {
								if (iInCallActivity != null) {
									iInCallActivity.LineStateChanged(id, TLineStatus.ELineStatusDisconnecting.ordinal(),
											TDomainType.EDomainTypeUnknown.ordinal());
									iInCallActivity.LineStateChanged(id, TLineStatus.ELineStatusIdle.ordinal(),
											TDomainType.EDomainTypeUnknown.ordinal());
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							// When both slots are already taken, the new ID is kept in neither, so
							// LineStateChanged ignores its later events.
							if (line1 == null) {
								line1 = new LineInfo(id, TLineStatus.ELineStatusDialling, TDomainType.EDomainTypeUnknown,
										TCallDirection.ECallDirectionOutgoing, number);
								UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
							} else if (line2 == null) {
								line2 = new LineInfo(id, TLineStatus.ELineStatusDialling, TDomainType.EDomainTypeUnknown,
										TCallDirection.ECallDirectionOutgoing, number);
								UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
							}
							try {
								if (iInCallActivity != null) {
									iInCallActivity.LineStateChanged(id, TLineStatus.ELineStatusDialling.ordinal(),
											TDomainType.EDomainTypeUnknown.ordinal());
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							// For an outgoing call, Bluetooth is switched on when it is off and
							// available. For incoming calls this is done later, on Connected in
							// LineStateChanged.
							boolean btOn = btUtils.isBluetoothOn();
							LogCat.d("SericeSupra", " btUtils.isBluetoothOn(): " + btOn, 0);
							if (btOn == false) {
								boolean canBT = btUtils.canBluetooth();
								LogCat.d("SericeSupra", " btUtils.canBluetooth(): " + canBT, 0);
								if (canBT == true) {
									btUtils.setBluetoothOn(true);
								}
							}
						}
					}
				} else if (iInCallActivity != null) {
					iInCallActivity.LineStateChanged(0, TLineStatus.ELineStatusDisconnecting.ordinal(),
							TDomainType.EDomainTypeUnknown.ordinal());
					iInCallActivity.LineStateChanged(0, TLineStatus.ELineStatusIdle.ordinal(),
							TDomainType.EDomainTypeUnknown.ordinal());
				}

			}

			public void stop() throws RemoteException {
				CiceroServiceSupra.this.stop();
			}

			// The watchdog is started before the engine is asked to end the line, so the line is
			// cleaned up even if no Disconnecting event arrives within 2 seconds. userCanceledCall
			// stops the cellular retry.
			public void endCall(int aLineID) throws RemoteException {
				startEndCallWatcher(aLineID);
				userCanceledCall = true;
				ciceroEngine.End(aLineID);
			}

			// Queued events are replayed in arrival order through LineStateChanged, which now
			// forwards them to the screen. The flag is cleared first so that, if a null screen is
			// passed, the replay drops the events instead of queuing them again without end.
			public void setInCallActivity(IInCallActivity aInCallActivity) throws RemoteException {
				iInCallActivity = aInCallActivity;
				startingIncallctivity = false;
				while(!lineStateStack.isEmpty()){
					LineState linestate = lineStateStack.remove(0);
					LineStateChanged(linestate.lineID, linestate.domain, linestate.status, linestate.reason);
				}
			}

			public void removeInCallActivity() throws RemoteException {
				iInCallActivity = null;
			}

			// The field is read by HandleSpecialMessage to tell whether the earpiece is in use.
			public void setLoudSpeaker(boolean _loudSpeaker) throws RemoteException {
				loudspeaker = _loudSpeaker;
				ciceroEngine.SetLoudspeaker(_loudSpeaker);
			}

			public void setMute(boolean mute) throws RemoteException {
				ciceroEngine.SetMute(mute);
			}

			public void hold(int lineID) throws RemoteException {
				ciceroEngine.Hold(lineID);
			}

			public void endHold(int lineID) throws RemoteException {
				ciceroEngine.EndHold(lineID);
			}

			// Counts as acknowledged, so no missed-call notification follows and the call log
			// entry is incoming rather than missed. The watchdog covers the case where no
			// Disconnecting event arrives.
			public void reject(int lineID) throws RemoteException {
				startEndCallWatcher(lineID);
				userAcknowlededCall = true;
				userCanceledCall = true;
				ciceroEngine.Reject(lineID);
			}

			// Marks the call as acknowledged, so its disconnect is logged as incoming.
			public void answer(int lineID, boolean aVideoCall) throws RemoteException {
				userAcknowlededCall = true;
				ciceroEngine.Answer(lineID, aVideoCall);
			}

			public void sendDTMF(int lineId, int tone) throws RemoteException {
				ciceroEngine.SendDTMF(lineId, tone);
			}

			@Override
			public void setVideoActive(boolean aVideoActive) {
				SetVideoActive(aVideoActive);
			}
		};
	}

	/**
	 * Again the stub just stuck in an anonymous inner class.
	 */
	public IBinder onBind(Intent arg0) {
		// Every client receives the same stub created in onCreate.
		return ciceroServiceStub;
	}

	/**
	 * Override the internalOnServiceStart due to additional functionality
	 * required.
	 */
	protected void internalOnServiceStart() {
		// The engine must be started before settings are pushed to it. The settings arguments are
		// positional and must keep the engine's order; the empty string and the five zeros are
		// passed as fixed values. The current radio state is then given with reason 0, so the
		// engine does not wait for the next monitor report.
		if (ciceroEngine != null) {
			//Have to start it up before we do anything
			ciceroEngine.start("data/data/com.fenmeria.supra/files/");  /* This must be called befor ciceroEngine.updateCiceroEngineSettings() call below,
			since CE needs to be started before CE settings are updated. */
			/*
			 * At this point the general settings are passed to the
			 * CiceroEngine so that it has access to them.
			 */
			ciceroEngine.updateCiceroEngineSettings(userName, authID, password, 
					displayName, proxy, registrar, domain, expires,
					regFailureRetryTime, sigProto, signalingKeepAlive, mediaKeepAlive, publicIP, sipRejectCode, tos,
					LocalIPAddress, version, ns, nsLS, aecThreshold, 
					aecAttenuation, codecs, DTMFType, DTMFDuration, DTMFPayload,
					loggingLevel, make, model, sdrOn, SDKLevel, routingTable, micGain, volGain,
					rtcpEnabled, rtcpPackeLossThreshold, wifiRSSIThreshold, silSupp, silSuppThreshold, silSuppTailLength,
					ringbackTimeout, answerTimeout, audioTimeout, aes, aesLS, forceIncallMode, aesMode, pingFrequency,
					latencySamples, latencyThreshold, "", settingsInstance.getTSMTunnel(), settingsInstance.getTSMTunnelProto(), settingsInstance
							.getTSMRedundancy() ? 1 : 0, settingsInstance.getTSMcaptureTraffic(),
							0, 0, 0, 0, 0, micGainLS, volGainLS, DiallerHelper.videoCaps(this), videocodecs, textPlainInterface, 
							jdtmfFallBackMode, jclirMethod, jclirPrefix, jblockNumbers, jtranslateNumbers, videoKeyframeMethod,
							mediaProtocol, caCert, SRTPProfiles, srtpUseMKI, videoContext, videoFrameWidth, videoFrameHeight,
							videoFrameRate, videoBitRate, altCam, screenWidth, screenHeight);
			/*
			 * We also ensure the initial status of the engine is correct
			 */
			ciceroEngine.WifiAvailabilityChanged(networkAvailability, 0);
		}
	}

	/**
	 * running is cleared first so that dial requests arriving during teardown are refused. Then
	 * the monitor, the telephony listener, the engine, the receiver and the contacts observer are
	 * released before the superclass tears down.
	 */
	public void onDestroy() {
		running = false;
		wifiMonitor.DeActivate();
		telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_NONE);
		if (ciceroEngine != null) {
			LogCat.e("CiceroServiceSupra", "engine stopping", 1);
			ciceroEngine.stop();
		}
		unregisterReceiver(receiver);
		if (contentObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
		}
		gPeopleList.DeInint();
		super.onDestroy();
	}

	/**
	 * We don't bother to reference count for now.
	 */
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Handles an incoming call: rejects it when it cannot be taken, otherwise
	 * brings up the in call screen and alerts the user.
	 */
	public void IncomingCall(int lineID, String aPhoneNumber, String aDisplayName, boolean aVideoCall) {

		
		// With video active and a line already present, this broadcast lets the video screen react
		// to the new call before any of the checks below.
		if(video_active && (line1 != null || line2 != null)) {
			Intent intent = new Intent();
			intent.setAction("com.cicero.incomingCall");
			sendBroadcast(intent);
		}
		
		userAcknowlededCall = false;
		// Anonymous and unavailable callers get a localised display name and the markers "-2" and
		// "-1". The contacts lookups skip these markers.
		if (aDisplayName.equalsIgnoreCase("Anonymous") || aPhoneNumber.equalsIgnoreCase("Anonymous")) {
			aDisplayName = getString(com.fenmeria.suprabase.R.string.hidden_number_text);
			aPhoneNumber = "-2";
		} else if (aDisplayName.equalsIgnoreCase("Unavailable") || aPhoneNumber.equalsIgnoreCase("Unavailable")) {
			aDisplayName = getString(com.fenmeria.suprabase.R.string.unknown_number_text);
			aPhoneNumber = "-1";
		}

		dndConditionsMet = checkDNDStatus();
		PhoneNumInfo lookup = extContactsLookup(aPhoneNumber);
		// The checks run in order and the first match wins: do not disturb, incoming alerts off,
		// cellular call, an existing line that is neither connected nor held, concurrent calls
		// disabled, both lines busy. Each one logs a missed call and rejects the line. For
		// example, with line1 Connected, line2 null and concurrency on, the call reaches the
		// accept branches.
		if (dndConditionsMet) {
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			ciceroEngine.Reject(lineID);
			// Reset right away; the flag only carries the result of the check just made.
			dndConditionsMet = false;
		} else if (UserSettings.getAlertIncoming() == false) {
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			ciceroEngine.Reject(lineID);
		} else if (gsmCallActive) {
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			// Only the cellular-call case also posts a missed-call notification straight away.
			notificationHelper.notifyMissedCall(lookup.name, aPhoneNumber,false);
			ciceroEngine.Reject(lineID);
		} else if ((line1 != null && line1.getStatus() != TLineStatus.ELineStatusConnected && line1.getStatus() != TLineStatus.ELineStatusHold)
				|| (line2 != null && line2.getStatus() != TLineStatus.ELineStatusConnected && line2.getStatus() != TLineStatus.ELineStatusHold)) {
			// Reached when any existing line is dialling, ringing or in any state other than
			// connected or held. A second call is only taken alongside an established or held
			// call.
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			ciceroEngine.Reject(lineID);
		} else if (settingsInstance.getConcurrentCallsEnabled() == false && (line1 != null || line2 != null)) {
			// With concurrent calls off, any existing line, held or connected, is enough to
			// refuse.
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			ciceroEngine.Reject(lineID);
		} else if (line1 != null && line2 != null) {
			// Both slots are in use, so there is nowhere to track a third line.
			callLogControllerInterface.addCallToLog(this, aPhoneNumber, lookup.name,
					lookup.type, lookup.label, CallLog.Calls.MISSED_TYPE, 0);
			ciceroEngine.Reject(lineID);
		} else if (callConnected || iInCallActivity != null) {
			// A screen is up or a call is connected, so the current screen is brought to the front
			// and told directly. No ringtone is played in this branch.
			contactName = aDisplayName;
			contactNumber = aPhoneNumber;
			if (line1 == null) {
				line1 = new LineInfo(lineID, TLineStatus.ELineStatusRinging, TDomainType.EDomainTypeUnknown,
						TCallDirection.ECallDirectionIncoming, contactNumber);
				UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
			} else if (line2 == null) {
				line2 = new LineInfo(lineID, TLineStatus.ELineStatusRinging, TDomainType.EDomainTypeUnknown,
						TCallDirection.ECallDirectionIncoming, contactNumber);
				UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
			}
			// Tells the engine that the user is being alerted for this line.
			ciceroEngine.Alerting(lineID);
			// For the notification, the contacts name replaces the name sent by the network; with
			// no match the name is left empty.
			String lookUp = contactsLookup(contactNumber);
			if (lookUp != null) {
				contactName = lookUp;
			} else {
				contactName = "";
			}

			notificationHelper.updateRegNotification(domainAvailability, lastError, networkName,
					(line1 != null || line2 != null ? true : false), contactName, contactNumber,video_active);
			// If a call is connected but no screen is registered, only the line, the alert and the
			// notification are set up; no screen is launched here.
			if (iInCallActivity != null) {
				try {
					Intent intentInCallActivity = new Intent(this, InCallActivity.class);
					intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
					intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentInCallActivity);
					iInCallActivity.incomingCall(lineID, aPhoneNumber, aDisplayName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Set before the screen is launched, so that line events arriving before it registers
			// are queued instead of lost.
			startingIncallctivity = true;
			Intent intentInCallActivity = new Intent(this, InCallActivity.class);
			// The screen reads the caller, the direction ordinal, the line ID and the video flag
			// from these extras.
			intentInCallActivity.putExtra("otherPartyNumber", aPhoneNumber);
			intentInCallActivity.putExtra("otherPartyName", aDisplayName);
			intentInCallActivity.putExtra("callType", TCallDirection.ECallDirectionIncoming.ordinal());
			intentInCallActivity.putExtra("lineID", lineID);
			intentInCallActivity.putExtra("videoCall", aVideoCall);
			intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
			intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentInCallActivity);
			contactName = aDisplayName;
			contactNumber = aPhoneNumber;
			if (line1 == null) {
				line1 = new LineInfo(lineID, TLineStatus.ELineStatusRinging, TDomainType.EDomainTypeUnknown,
						TCallDirection.ECallDirectionIncoming, contactNumber);
				UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
			} else if (line2 == null) {
				line2 = new LineInfo(lineID, TLineStatus.ELineStatusRinging, TDomainType.EDomainTypeUnknown,
						TCallDirection.ECallDirectionIncoming, contactNumber);
				UserSettings.setActiveLines(UserSettings.getActiveLines() + 1);
			}
			ciceroEngine.Alerting(lineID);
			String lookUp = contactsLookup(contactNumber);
			if (lookUp != null) {
				contactName = lookUp;
			} else {
				contactName = "";
			}

			notificationHelper.updateRegNotification(domainAvailability, lastError, networkName,
					(line1 != null || line2 != null ? true : false), contactName, contactNumber,video_active);

			// The ringtone is played only in this branch. It is stopped when the line connects or
			// when an incoming line disconnects.
			ringtoneHelper.getRingTone();
			ringtoneHelper.playRingtone();
		}
	}

	public void DomainQualityChanged(CiceroServiceSupra.TDomainType dt, CiceroServiceSupra.TDomainQuality cat, int value) {
	}

	/**
	 * Tracks the domain availability. When the registration is lost and the
	 * setting asks for it, the USSD code is dialled.
	 */
	public void DomainAvailabilityChanged(TDomainType aDomainType, TAvailabilityState aAvailabilityState, int reason) {

		// The USSD code is dialled only on the move from an available state to unavailable, and
		// only when the setting asks for it. Repeated unavailable reports do not dial again.
		if ((domainAvailability == TAvailabilityState.EDomainAvailableForVoice 
				|| domainAvailability == TAvailabilityState.EDomainForcedAvailable)
				&& aAvailabilityState == TAvailabilityState.EDomainUnavailable
				&& settingsInstance.getDialUSSDonRegLoss()) {
			dial123();
		}

		domainAvailability = aAvailabilityState;
		domainType = aDomainType;

		// Reason -20004 is stored as 0, so updateAvailabilityState treats it like having no error.
		if (reason != -20004) {
			lastError = reason;
		} else {
			lastError = 0;
		}
		updateAvailabilityState();

	}

	/**
	 * Currently ignored.
	 */
	public void SignalStrengthChanged(TDomainType aType, int aSignalStrength) {
	}

	/**
	 * The primary function for this is to ensure the calling SIP UIs know
	 * what's doing on. The main UI registration screen and the in call screen,
	 * of course.
	 */
	public void LineStateChanged(int aLineID, TDomainType aDomain, TLineStatus aStatus, int aReason) {
		
		// Any Disconnecting event cancels the pending watchdog, whether it comes from the engine
		// or from the watchdog itself, which has already cleared the field.
		if (aStatus == TLineStatus.ELineStatusDisconnecting) {
			if (watchEndCallTask != null) {
				watchEndCallTask.cancel();
				watchEndCallTask = null;
			}
		}
		
		// Without a screen the event is dropped, or queued while the screen is starting. In that
		// case line1 and line2 are neither updated nor cleared.
		if (iInCallActivity == null) {
			if (startingIncallctivity){
				LineState linestate = new LineState(aLineID, aDomain, aStatus, aReason);
				lineStateStack.add(linestate);
			}
			return;
			
		}

		LineInfo line = null;
		/*
		 * We find out which of the two lines we're talking about.
		 */
		if (line1 != null && aLineID == line1.getID()) {
			line = line1;
		} else if (line2 != null && aLineID == line2.getID()) {
			line = line2;
		} else {
			return;
		}

		// A repeated status is ignored. This is what stops the watchdog's Disconnecting from
		// logging the call a second time after the engine has already reported it.
		if(line.getStatus().equals(aStatus)) { // if status did not really change, do nothing.
			return;
		}

		if (aStatus == TLineStatus.ELineStatusDisconnecting && line != null) {
			// The cellular retry is offered only when the user did not cancel and no ringing was
			// reported for this call.
			if(!userCanceledCall && !callReachedRinging){
				DiallerHelper.retryViaCellularfinal(getBaseContext(), contactNumber);
			}
			userCanceledCall = false;
			callReachedRinging = false;
			dissconnectingCount++;
			if (dissconnectingCount > 1) {
				dissconnectingCount = 0;
				return;
			}
			onHold = false;
			// Outgoing lines are logged as outgoing, acknowledged incoming lines as incoming, and
			// all others as missed. For example, an incoming call the user rejected is logged as
			// incoming with 0 seconds.
			int callType = CallLog.Calls.MISSED_TYPE;
			if (line.GetDirection() == TCallDirection.ECallDirectionOutgoing) {
				callType = CallLog.Calls.OUTGOING_TYPE;
			} else if (userAcknowlededCall) {
				callType = CallLog.Calls.INCOMING_TYPE;
			}
			PhoneNumInfo lookup = extContactsLookup(line.getPhoneNumber());
			if (lookup != null) {
				contactName = lookup.name;
			} else {
				contactName = "";
			}
			// Turns milliseconds into whole seconds; for example, 125400 gives 125.
			int duration = (int) line.getCallDuration() / 1000;
			callLogControllerInterface.addCallToLog(this, line.getPhoneNumber(), lookup.name, lookup.type, lookup.label, callType, duration);
		}
		if (aStatus == TLineStatus.ELineStatusHold) {
			onHold = true;
		}
		// On connect: record the start time unless the line is resuming from hold, refresh the
		// pending notifications, stop the ringtone and any ringback tone, and switch Bluetooth on
		// for incoming calls when it is available.
		if (aStatus == TLineStatus.ELineStatusConnected) {
			callConnected = true;
			lineID1 = aLineID;
			if(line != null && !onHold){
				line.setConnectedTimeStamp();	
			}
			onHold = false;
			if(GlobalData.missedCallNotification){
				notificationHelper.updateMissedCallActive(video_active);
			}
			if(GlobalData.voicemailNotification){
				notificationHelper.updateVoiceMailCallActive(video_active);
			}
			if (ringtoneHelper != null) {
				ringtoneHelper.endRingTone();
			}
			if (tg != null) {
				tg.stopTone();
				tg.release();
				tg = null;
			}
			boolean btOn = btUtils.isBluetoothOn();
			LogCat.d("SericeSupra", " btUtils.isBluetoothOn(): " + btOn, 0);
			if (btOn == false) {
				boolean canBT = btUtils.canBluetooth();
				LogCat.d("SericeSupra", " btUtils.canBluetooth(): " + canBT, 0);
				if (canBT == true) {
					if(line != null){
						if (line.GetDirection() == TCallDirection.ECallDirectionIncoming) {
							btUtils.setBluetoothOn(true);
						}
					}
				}
			} else {
				LogCat.d("SericeSupra", " btUtils BT already ON", 0);
			}
		} else if (aStatus == TLineStatus.ELineStatusDisconnecting) {
			// Only the disconnect of the last connected line clears callConnected and updates the
			// notifications.
			if (aLineID == lineID1) {
				callConnected = false;
				if (line1 == null && line2 == null) {
					notificationHelper.updateRegNotification(domainAvailability, lastError, networkName, false,
							contactName, contactNumber,video_active);
				}
				if(GlobalData.missedCallNotification){
					notificationHelper.updateMissedCallDissconnected();
				}
				if(GlobalData.voicemailNotification){
					notificationHelper.updateVoiceMailCalldissconnected();
				}
			}
			if (tg != null) {
				tg.stopTone();
				tg.release();
				tg = null;
			}
			boolean btOn = btUtils.isBluetoothOn();
			LogCat.d("SericeSupra", " btUtils.isBluetoothOn(): " + btOn, 0);
			/*
			 * Disable BT after the call if either of the lines is free
			 */
			if (btOn == true && (line1 == null || line2 == null)) {
				btUtils.setBluetoothOn(false);
			}
		}
		if (line != null) {
			// For an outgoing call that rings, a local ringback tone is played and
			// callReachedRinging is set, so that no cellular retry is offered.
			if (aStatus == TLineStatus.ELineStatusRinging && line.GetDirection() == TCallDirection.ECallDirectionOutgoing) {
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
				tg.startTone(ToneGenerator.TONE_SUP_RINGTONE);
				String lookUp = contactsLookup(contactNumber);
				if (lookUp != null) {
					contactName = lookUp;
				} else {
					contactName = "";
				}
				callReachedRinging = true;
				notificationHelper.updateRegNotification(domainAvailability, lastError, networkName,
						(line1 != null || line2 != null ? true : false), contactName, contactNumber,video_active);
			}
			// The screen is told before the stored status changes below.
			try {
				if (iInCallActivity != null) {
					iInCallActivity.LineStateChanged(aLineID, aStatus.ordinal(), aDomain.ordinal());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// For an incoming line, the missed-call check runs 1 second later on the timer thread
			// and the ringtone stops now.
			if (aStatus == TLineStatus.ELineStatusDisconnecting && line.GetDirection() == TCallDirection.ECallDirectionIncoming) {
				if (timer == null) {
					timer = new Timer();
				}
				timer.schedule(new UpdateTimeTask(), 1000);
				if (ringtoneHelper != null) {
					ringtoneHelper.endRingTone();
				}
			}
			// The stored status is updated after the screen is told, so the repeat check at the
			// top compares the next event against this one.
			line.setStatus(aStatus);
			line.setDomain(aDomain);
			// Idle frees the slot and lowers the active line count, then checks for provisioning,
			// which runs only when no lines remain.
			if (aStatus == TLineStatus.ELineStatusIdle) {
				if (dissconnectingCount > 1) {
					dissconnectingCount = 0;
				} else {
					if (line1 != null && aLineID == line1.getID()) {
						line1 = null;
						UserSettings.setActiveLines(UserSettings.getActiveLines() - 1);
					}
					if (line2 != null && aLineID == line2.getID()) {
						line2 = null;
						UserSettings.setActiveLines(UserSettings.getActiveLines() - 1);
					}

					if (line1 == null && line2 == null) {
						notificationHelper.updateRegNotification(domainAvailability, lastError, networkName, false,
								contactName, contactNumber,video_active);
					}
					dissconnectingCount = 0;
					checkForProvisioning();
				}
			}
		}
	}

	/**
	 * Quality reports are ignored when no screen is registered or when the line is not tracked.
	 * High loss can also play a 4000 ms beep, depending on a setting.
	 */
	public void LineQualityChanged(int aLineID, TLineQuality aQuality) {
		LogCat.d("SericeSupra", "LineQualityChanged aQuality:"+aQuality, 0);
		if (iInCallActivity != null) {
			LineInfo line = null;
			if (line1 != null && aLineID == line1.getID()) {
				line = line1;
			} else if (line2 != null && aLineID == line2.getID()) {
				line = line2;
			}
			if (line != null) {
				if (aQuality == TLineQuality.ELineQuality_RTCPPacketLossOK) {
					try {
						iInCallActivity.LineQualityChanged(false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (aQuality == TLineQuality.ELineQuality_RTCPPacketLossHigh) {
					if (settingsInstance.getBeepOnPacketLoss()) {
						if (tg != null) {
							tg.stopTone();
							tg.release();
							tg = null;
						}
						tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
						tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 4000);
					}
					try {
						iInCallActivity.LineQualityChanged(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The new media direction is forwarded only for tracked lines and only while a screen is
	 * registered.
	 */
	public void HandleVideoStreamChange(int aLineID, int newMediaDirection) {
		if (iInCallActivity != null) {
			LineInfo line = null;
			if (line1 != null && aLineID == line1.getID()) {
				line = line1;
			} else if (line2 != null && aLineID == line2.getID()) {
				line = line2;
			}
			if (line != null) {
				try {
					iInCallActivity.HandleVideoStreamChange(newMediaDirection);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * Notification updating for missed Call implemented in this routine
	 */
	private void missedCallnotification() {
		// Runs from the timer 1 second after an incoming line disconnects. Do not disturb or a
		// user answer or reject suppresses the notification. It uses contactNumber, the number of
		// the most recent call set by IncomingCall or dialCall.
		missedCallDndConditionsMet = checkDNDStatus();
		if (missedCallDndConditionsMet == true) {
			missedCallDndConditionsMet = false;
		} else if (this.userAcknowlededCall == false) {
			String lookUp = contactsLookup(contactNumber);
			if (lookUp != null) {
				contactName = lookUp;
			} else {
				contactName = "";
			}
			notificationHelper.notifyMissedCall(contactName, contactNumber, true);
		}
	}

	/**
	 * Returns the first matching contact's display name, or null. The query is skipped for null,
	 * empty and marker values and for the placeholder caller texts. The cursor is closed whenever
	 * one was opened.
	 */
	private String contactsLookup(String aPhoneNume) {
		String returnStr = null;
		ContentResolver localContentResolver = getContentResolver();
		Cursor contactLookupCursor = null;
		if (aPhoneNume != null && !aPhoneNume.isEmpty() && !aPhoneNume.equals("-1") && !aPhoneNume.equals("-2")
				&& !aPhoneNume.equals("Anonymous") && !aPhoneNume.startsWith("Unavailable")
				&& !aPhoneNume.startsWith("Private number")
				&& !aPhoneNume.startsWith("Dolt nummer")
				&& !aPhoneNume.startsWith("Okant nummer")) {
			contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
					  ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNume)),
	          		new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
				null, 
				null, 
				null);
		}
		if (contactLookupCursor != null) {
			if (contactLookupCursor.moveToFirst()) {
				returnStr = contactLookupCursor.getString(contactLookupCursor
						.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
			}
			contactLookupCursor.close();
		}
		return returnStr;
	}
	
	/**
	 * Never returns null: with no query or no match the result holds "", 0 and "", which callers
	 * write to the call log as they are.
	 */
	private PhoneNumInfo extContactsLookup(String aPhoneNume) {
		String name = "";
		int type = 0;
		String label = "";
		ContentResolver localContentResolver = getContentResolver();
		Cursor contactLookupCursor = null;
		if (aPhoneNume != null && !aPhoneNume.isEmpty() && !aPhoneNume.equals("-1") && !aPhoneNume.equals("-2")
				&& !aPhoneNume.equals("Anonymous") && !aPhoneNume.startsWith("Unavailable")
				&& !aPhoneNume.startsWith("Private number")
				&& !aPhoneNume.startsWith("Dolt nummer")
				&& !aPhoneNume.startsWith("Okant nummer")) {
			contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
					  ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNume)),
	          		new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.TYPE, PhoneLookup.LABEL},
				null, 
				null, 
				null);
		}
		if (contactLookupCursor != null) {
			if (contactLookupCursor.moveToFirst()) {
				name = contactLookupCursor.getString(contactLookupCursor
						.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
		    	type = contactLookupCursor.getInt(contactLookupCursor
		    			.getColumnIndexOrThrow(PhoneLookup.TYPE));
		    	label = contactLookupCursor.getString(contactLookupCursor
		    			.getColumnIndexOrThrow(PhoneLookup.LABEL));
			}
			contactLookupCursor.close();
		}
		return new PhoneNumInfo(name, type, label);
	}

	/**
	 * Handling of incoming SMS.
	 */
	public void IncomingMessage(int aMessageID, int aTotalParts, int aPartNum, int aCSMS, String aNumber, String aMessage) {
		// Messages are dropped when messaging is disabled. Otherwise a message is added to the
		// existing conversation for the number, raising its unread count by one, or a new
		// conversation is created with one unread message. Then a sound plays, the notification
		// shows the total unread count, and cicero_new_message tells open screens to refresh.
		if (settingsInstance.getMessagingEnabled()) {
			
			CicConversation conv = smsHelper.getConversationsForNumber(aNumber);
			long convId;
			if (conv == null) {
				CicConversation newConversation = new CicConversation();
				newConversation.setContactNumber(aNumber);
				newConversation.setUnread(1);
				convId = smsHelper.addConversation(newConversation); 
				CicMessage newMessage = new CicMessage();
				newMessage.setContactNumber(aNumber);
				newMessage.setConversationID((int) convId);
				newMessage.setMessageBody(aMessage);
				newMessage.setTimeStamp(getTimeStamp());
				smsHelper.addMessage(newMessage);
			} else {
				CicMessage newMessage = new CicMessage();
				newMessage.setContactNumber(aNumber);
				convId = conv.getId();
				newMessage.setConversationID((int) convId);
				newMessage.setMessageBody(aMessage);
				newMessage.setTimeStamp(getTimeStamp());
				smsHelper.addMessage(newMessage);
				conv.setUnread(conv.getUnread() + 1);
				smsHelper.updateConversation(conv);
			}
			ringtoneHelper.playNotificationRingtone();
			int newSMScount = smsHelper.getUnreadMsgCount();
			notificationHelper.notifyNewSMS(newSMScount, (int) convId, aNumber, aMessage);
			
			Intent intent = new Intent("cicero_new_message");
			sendBroadcast(intent);
		}
	}

	/**
	 * Milliseconds since the epoch, stored with each incoming message.
	 */
	private long getTimeStamp() {
		return new Date().getTime();
	}

	/**
	 * Update the status of the message, if it's a sent message the result of the delivery report.
	 */
	public void MessageStateChanged(int aMessageID, TMessageStatus aMessageState) {
		LogCat.d("SericeSupra", "MessageStateChanged id:"+aMessageID+", status:"+aMessageState, 0);
		// The ID must have been stored by sendMessage; the entry is removed once its state has
		// been read.
		int msgReference = messageIdToRef.get(aMessageID);
		messageIdToRef.remove(aMessageID); // remove key/value pair, since it is not needed anymore.
		 smsHelper.UpdateMessageStatus(msgReference, aMessageState);
		 Intent intent = new Intent("cicero_new_message");
		sendBroadcast(intent);
	}

	/**
	 * Called by the engine: true selects normal audio mode and false selects in-call mode.
	 */
	public void SetNormalMode(boolean onOff) {
		if (onOff) {
			audioService.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioService.setMode(AudioManager.MODE_IN_CALL);
		}
	}


	/**
	 * When the inherited device flag checked here is set on builds before Gingerbread, turning the
	 * speaker off is wrapped in in-call mode. The broadcast lets the camera screen follow the
	 * speaker state.
	 */
	public void SetLoudspeaker(boolean onOff) {
		if (audioService.isSpeakerphoneOn() && (onOff == false) && samsung) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				audioService.setMode(AudioManager.MODE_IN_CALL);
			}
		}
		audioService.setSpeakerphoneOn(onOff);
		Intent intentSpeaker = new Intent();
		intentSpeaker.setAction("com.cicero.service.camera_loudspeaker");
		intentSpeaker.putExtra("speaker_on", onOff);
		sendBroadcast(intentSpeaker);
		if (audioService.isSpeakerphoneOn() && (onOff == false) && samsung) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				audioService.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	public void JavaSetMute(boolean onOff) {
		audioService.setMicrophoneMute(onOff);
	}
	
	/*
	 *  Set up the rate of timer and start the timer.
	 */
	public void SetRate(int aRate) {
		// If a tick task is still executing, the timer is not started here; TimerTickEnding starts
		// it again when that task ends.
		osTimer.setRate(aRate);
		if (task == null || !task.IsExecuting()) {
			osTimer.startTimer();
		}
	}

	/**
	 * The engine reports that its tick work is done, which completes the current task.
	 */
	public void TickerCompleted() {
		if(task != null) {
			task.Completed();
		}
	}

	protected void internalSendTimerTick() {
		// Each OS timer tick creates a new task. The task calls back into TickTickBackgroundTask
		// to drive the engine, then into TimerTickEnding and TimerTickCompleted.
		task = new TimerTickTask(this, this);
		task.execute();
	}

	/**
	 * Stops the OS timer and completes any running task, so that no further ticks reach the
	 * engine.
	 */
	protected void internalEndTimerTick() {
		if (osTimer != null) {
			osTimer.stopTimer();
		}
		if(task != null) {
			task.Completed();
		}
	}

	/**
	 * Clearing the task lets SetRate start the timer again.
	 */
	public void TimerTickCompleted() {
		task = null;
	}

	/**
	 * Starts the OS timer again so the next tick follows.
	 */
	public void TimerTickEnding() {
		if (osTimer != null) {
			osTimer.startTimer();
		}
	}

	public void TickTickBackgroundTask() {
		if (ciceroEngine != null) {
			ciceroEngine.SystemTimerTick();
		}
	}

	public void checkForProvisioning() {
		// Runs only with no active lines, a provisioning period above 0, and the stored
		// next-provisioning time reached. It is called when Wi-Fi becomes available and when a
		// line goes idle.
		if (UserSettings.getActiveLines() < 1 && settingsInstance.getProvisioningPeriod() > 0) {
			Calendar c = Calendar.getInstance();
			long nowTS = c.getTimeInMillis();
			long nextTS = UserSettings.getNextProvisioningTimeStamp();
			if (nowTS >= nextTS) {
				Context appContext = getApplicationContext();
				// The parameter classes and the values must line up position by position for the
				// constructor lookup.
				Class<?> [] paramClasses = {Context.class, String.class, String.class, String.class, String.class};
				Object[] paramInstances = { appContext,
						DeviceID.getDeviceID(appContext),
						"data/data/com.fenmeria.supra/files/",
						getString(com.fenmeria.suprabase.R.string.application_version_number),
						DeviceID.getPhoneName(appContext) };
				/* This will load a custom class, if one exists, or it will load SettingsProvisioner. */
				SettingsProvisioner sp = (SettingsProvisioner)
						Customization.getClassInstanceWithParams(appContext, com.fenmeria.suprabase.R.string.customization_com_fenmeria_settingsstoragelib_SettingsProvisioner,
								paramClasses, paramInstances);
				SettingsProvisioner.TProvisioningResponse res = sp.getProvisioningDoc(0);
				// The schedule is updated with whether the fetch succeeded, which moves the next
				// provisioning time on.
				settingsInstance.updateProvisioningSchedule(res == SettingsProvisioner.TProvisioningResponse.EProvisioningOK);
			}
		}
	}

	public void WifiAvailabilityChanged(TRadioAvailability radioState,
			String ipAddress, String ssid, int reason) {
		// Recorded before the engine hears of it: the engine's answer (a refusal, say) comes on
		// its own thread and is judged against this state.
		networkAvailability = radioState;
		if (ciceroEngine != null) {
			if (radioState == TRadioAvailability.ERadioAvailable) {
				checkForProvisioning();
			}
			// This comparison also handles null: a change from an empty address to a real one, or
			// to null, pushes the settings again, while the same address reported twice does not.
			if (ipAddress == null ? LocalIPAddress != null : !ipAddress.equals(LocalIPAddress)) {
				LocalIPAddress = ipAddress;
				ciceroEngine.updateCiceroEngineSettings(userName, authID, password, 
						displayName, proxy, registrar, domain, expires,
						regFailureRetryTime, sigProto, signalingKeepAlive, mediaKeepAlive, publicIP, sipRejectCode, tos,
						LocalIPAddress, version, ns, nsLS, aecThreshold,
						aecAttenuation, codecs, DTMFType, DTMFDuration, DTMFPayload,
						loggingLevel, make, model, sdrOn, SDKLevel, routingTable, micGain, volGain,
						rtcpEnabled, rtcpPackeLossThreshold, wifiRSSIThreshold, silSupp, silSuppThreshold, silSuppTailLength,
						ringbackTimeout, answerTimeout, audioTimeout, aes, aesLS, forceIncallMode, aesMode, pingFrequency,
						latencySamples, latencyThreshold, "", settingsInstance.getTSMTunnel(), settingsInstance.getTSMTunnelProto(), settingsInstance
								.getTSMRedundancy() ? 1 : 0, settingsInstance.getTSMcaptureTraffic(),
								0, 0, 0, 0, 0, micGainLS, volGainLS, DiallerHelper.videoCaps(this), videocodecs, textPlainInterface, 
								jdtmfFallBackMode, jclirMethod, jclirPrefix, jblockNumbers, jtranslateNumbers, videoKeyframeMethod, 
								mediaProtocol, caCert, SRTPProfiles, srtpUseMKI, videoContext, videoFrameWidth, videoFrameHeight,
								videoFrameRate, videoBitRate, altCam, screenWidth, screenHeight);
			}
			// The engine is told of the radio state after any settings push, so it registers using
			// the new local address.
			ciceroEngine.WifiAvailabilityChanged(radioState, reason);
			networkName = ssid;
		}
		// The network name is stored even when there is no engine, so the notification shows it.
		networkName = ssid;
		updateAvailabilityState();
	}

	public void WifiSignalStrengthChanged(int signal) {

	}

	public void VoiceMailNotification(boolean aMessageWaiting, int aNew, int aOld, int aUrgentNew, int aUrgentOld) {
		// Nothing happens when no voicemail number is set. Do not disturb suppresses both
		// notifying and clearing. A waiting message notifies with the new count if voicemail
		// alerts are on, and no waiting message clears the notification.
		if (settingsInstance.getVoIPVoicemailNum().length() != 0) {
			voicemailDNDConditiondMet = checkDNDStatus();
			if (voicemailDNDConditiondMet == true) {
				voicemailDNDConditiondMet = false;
			} else {
				if (aMessageWaiting) {
					if (UserSettings.getAlertVoicemails()) {
						notificationHelper.notifyVoiceMail(aNew);
					}
				} else {
					notificationHelper.clearVoicemail();
				}
			}
		}
	}

	/**
	 * Publishes the registration state derived from the domain and radio
	 * availability, and updates the registration notification. The Wi-Fi monitor's and the
	 * engine's threads both call it, so one runs it at a time.
	 */
	synchronized void updateAvailabilityState() {
		// There are three outcomes: registered, connecting for lastError -20000, or not
		// registered. In the last case lastError is rewritten: no radio gives -1, and a weak radio
		// turns an error of 0, -1 or -2 into -2. For example, lastError 0 with the radio below
		// threshold is published as -2.
		if (domainAvailability == TAvailabilityState.EDomainAvailableForVoice
				|| domainAvailability == TAvailabilityState.EDomainForcedAvailable) {
			domainRegistered = true;
			ServiceInfo.setRegisteredState(true);
			Intent i = new Intent("com.fenmeria.intent.action.REGISTERED");
			sendBroadcast(i);
		} else {
			if (lastError == -20000) {
				/* We display connecting */
				domainRegistered = false;
				ServiceInfo.setRegisteredState(false);
				ServiceInfo.setLastError(lastError);
				Intent i = new Intent("com.fenmeria.intent.action.CONNECTING");
				sendBroadcast(i);
			} else {
				domainRegistered = false;
				ServiceInfo.setRegisteredState(false);
				Intent i = new Intent("com.fenmeria.intent.action.NOT_REGISTERED");
				sendBroadcast(i);
				if (networkAvailability == TRadioAvailability.ERadioUnavailable) {
					lastError = -1;
				} else if (lastError == 0 || lastError == -1 || lastError == -2) {
					if (networkAvailability == TRadioAvailability.ERadioBelowThreshold) {
						lastError = -2;
					}
				}
				ServiceInfo.setLastError(lastError);
			}
		}
		// Error 10004 schedules a single settings push after the retry time in seconds, on a new
		// Timer each time. The task acts only if the service is still not registered.
		if(lastError == 10004){
			/*This means that domain is not registered
			 * Register again while retry time*/
			new Timer().schedule(new UpdateSettingsTask(), settingsInstance.getRegFailureRetryTime()*1000);
		}
		notificationHelper.updateRegNotification(domainAvailability, lastError, networkName,
				(line1 != null || line2 != null ? true : false), contactName, contactNumber,video_active);
	}

	private void readSettings() {
		// Audio gains and echo and noise options come from the device's make, model and SDK level,
		// not from the stored settings.
		AudioSettings audioSettings = AudioProvisioner.setAudioSettings(make, model, SDKLevel);
		if (videoContext == null) {
			videoContext =  getApplicationContext();
		}
		userName		= settingsInstance.getUsername();
		authID			= settingsInstance.getAuthId();
		password		= settingsInstance.getPassword();
		displayName = settingsInstance.getDisplayName();
		expires = settingsInstance.getExpires();
		regFailureRetryTime = settingsInstance.getRegFailureRetryTime();
		sigProto = settingsInstance.getSignalingProtocol();
		domain = settingsInstance.getRealm();
		// With the tunnel on, the proxy becomes the tunnel address and port joined by a colon, and
		// the registrar is empty.
		if (settingsInstance.getTSMTunnel() == true) {
			proxy = settingsInstance.getTSMTunnelServerAddress() + ":" + settingsInstance.getTSMTunnelServerPort();
			registrar = "";
		} else {
			proxy = settingsInstance.getSipProxy();
			registrar = settingsInstance.getSipRegistrar();
		}
		aecThreshold = settingsInstance.getAECThreshold();
		aecAttenuation = settingsInstance.getAECAttenuation();
		rtcpEnabled = settingsInstance.getRTCPEnabled();
		videoKeyframeMethod = settingsInstance.getVideoKeyFrameMethod();
		mediaProtocol = settingsInstance.getMediaProtocol();
		caCert = settingsInstance.getCACertificate();
		SRTPProfiles = settingsInstance.getSRTPEncryptionProfiles();
		srtpUseMKI = settingsInstance.getSRTPUseMKI();
		// Codecs and DTMF type follow the network type at read time. Any other or unknown type
		// uses the Wi-Fi values.
		switch (cc.checkInternetType()) {
		case ConnectivityManager.TYPE_MOBILE:
			codecs = settingsInstance.getAudioCodecsForMobile();
			DTMFType = settingsInstance.getDtmfTypeForMobile();
			break;
		case ConnectivityManager.TYPE_WIFI:
			codecs = settingsInstance.getAudioCodecsForWiFi();
			DTMFType = settingsInstance.getDtmfTypeForWiFi();
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			codecs = settingsInstance.getAudioCodecsForEthernet();
			DTMFType = settingsInstance.getDtmfTypeForEthernet();
			break;
		default:
			codecs = settingsInstance.getAudioCodecsForWiFi();
			DTMFType = settingsInstance.getDtmfTypeForWiFi();
		}
		videocodecs = settingsInstance.getVideoCodecs();
		// DTMF duration is fixed at 100 rather than read from settings.
		DTMFDuration = 100;
		DTMFPayload = settingsInstance.getDtmfPayload();
		// Default logging sets the engine level to 1505 and the local log level to 10; otherwise
		// both are 0.
		if (settingsInstance.getDefaultLogging()) {
			loggingLevel = 1505;
			LogCat.loggingLevel = 10;
		} else {
			loggingLevel = 0;
			LogCat.loggingLevel = 0;
		}
		sdrOn = settingsInstance.getSdrOn();
		routingTable = settingsInstance.getRoutingRulesString();
		textPlainInterface = settingsInstance.getUseTextPlainInterface();
		micGain = audioSettings.getMicGain();
		volGain = audioSettings.getVolGain();
		micGainLS = audioSettings.getMicGainLS();
		volGainLS = audioSettings.getVolGainLS();
		ns = audioSettings.isNoiseSuppression();
		nsLS = audioSettings.isNoiseSuppressionLS();
		aes = audioSettings.isAec();
		aesLS = audioSettings.isAecLS();
		forceIncallMode = audioSettings.isForceInCallMode();
		silSupp = settingsInstance.getSilenceSuppression();
		// The stored threshold is scaled by 100 and truncated; for example, 0.25 gives 25.
		silSuppThreshold = (int)(settingsInstance.getSilenceSuppressionThreshold() * 100.0);
		silSuppTailLength = settingsInstance.getSilenceSuppressionTailLength();
		aesMode = audioSettings.getAesMode();
		signalingKeepAlive = settingsInstance.getSignalingKeepAlive();
		mediaKeepAlive = settingsInstance.getMediaKeepAlive();
		publicIP = settingsInstance.getPublicIPInContact();
		sipRejectCode = settingsInstance.getSIPRejectCode();
		tos = settingsInstance.getTOS();
		rtcpPackeLossThreshold = settingsInstance.getRTCPPacketLossThreshold();
		wifiRSSIThreshold = settingsInstance.getWiFiRSSIThreshold();
		delayedRegistrationSSID = settingsInstance.getDelayedRegSsid();
		delayedRegistrationTime = settingsInstance.getDelayedRegTime();
		topThreshold = settingsInstance.getWifiThresholdTop();
		bottomThreshold = settingsInstance.getWiFiThresholdBottom();
		maxSamples = settingsInstance.getSootheningSamples();
		ringbackTimeout = settingsInstance.getRingbackTimeout();
		answerTimeout = settingsInstance.getAnswerTimeout();
		audioTimeout = settingsInstance.getAudioTimeout();
		pingFrequency = settingsInstance.getSipPingFrequency();
		latencySamples = settingsInstance.getLatencySamples();
		latencyThreshold = settingsInstance.getLatencyThreshold();
		videoFrameWidth = settingsInstance.getVideoWidth();
		videoFrameHeight = settingsInstance.getVideoHeight();
		videoFrameRate = settingsInstance.getVideoFPS();
		videoBitRate = settingsInstance.getVideoStartBitRate();
		altCam = UserSettings.getUseAltCam();
		// Screen size is always passed to the engine as 0 by 0.
		screenWidth = 0;
		screenHeight = 0;
		
		/*Initialize safe defaults here.*/
		jdtmfFallBackMode= 0;
		jclirMethod = 0;
		jclirPrefix = "";
		jblockNumbers = "";
		// Builds one space-separated string with a trailing space: "P" before prefix matches
		// (MatchType 1) and "N" before all others. For example, a prefix "0900" and a number "123"
		// give "P0900 N123 ".
		for(BlockedNumber bn : settingsInstance.getBlockedNumbers()){
			if(bn.MatchType == 1){
				jblockNumbers += "P" + bn.Match + " ";
			}else{
				jblockNumbers += "N" + bn.Match + " ";
			}
		}
		
		jtranslateNumbers = "";
		// Each modification becomes "number>replacement" followed by a space, normal entries first
		// and emergency ones after; for example, "00" to "+" gives "00>+ ".
		for(NumberMod nm : settingsInstance.getNumberMods()){
			jtranslateNumbers += nm.Number+">"+nm.Mod + " ";
		}
		for(NumberMod nm : settingsInstance.getEmergencyNumberMods()){
			jtranslateNumbers += nm.Number+">"+nm.Mod + " ";
		}
	}

	protected void internalOnUpdateSettings() {
		// Uses the engine created in onCreate. The monitor is reconfigured and the engine receives
		// the whole settings set again.
		readSettings();// Updates all the SettingsStorage variables provided with new values from the backend.
		if (wifiMonitor != null) {
			wifiMonitor.Configure(delayedRegistrationSSID, delayedRegistrationTime, topThreshold, bottomThreshold,
					maxSamples);
		}
		ciceroEngine.updateCiceroEngineSettings(userName, authID, password, 
				displayName, proxy, registrar, domain, expires,
				regFailureRetryTime, sigProto, signalingKeepAlive, mediaKeepAlive, publicIP, sipRejectCode, tos,
				LocalIPAddress, version, ns, nsLS, aecThreshold, 
				aecAttenuation, codecs, DTMFType, DTMFDuration, DTMFPayload,
				loggingLevel, make, model, sdrOn, SDKLevel, routingTable, micGain, volGain,
				rtcpEnabled, rtcpPackeLossThreshold, wifiRSSIThreshold, silSupp, silSuppThreshold, silSuppTailLength,
				ringbackTimeout, answerTimeout, audioTimeout, aes, aesLS, forceIncallMode, aesMode, pingFrequency,
				latencySamples, latencyThreshold, "", settingsInstance.getTSMTunnel(), settingsInstance.getTSMTunnelProto(), settingsInstance
						.getTSMRedundancy() ? 1 : 0, settingsInstance.getTSMcaptureTraffic(),
						0, 0, 0, 0, 0, micGainLS, volGainLS, DiallerHelper.videoCaps(this), videocodecs, textPlainInterface, jdtmfFallBackMode, jclirMethod,
						jclirPrefix, jblockNumbers, jtranslateNumbers, videoKeyframeMethod, mediaProtocol, caCert, SRTPProfiles,
						srtpUseMKI, videoContext, videoFrameWidth, videoFrameHeight, videoFrameRate, videoBitRate, altCam, screenWidth,
						screenHeight);
	}

	// *******************DND************************

	private boolean checkDNDStatus() {
		// Do not disturb depends only on the user setting here; no time or caller rules are
		// checked.
		return UserSettings.getAlertDND();
	}

	/**
	 * This is called when the user wants to deactivate the service. It clears
	 * the login token and the notifications and stops the service.
	 */
	protected void stop() {
		/*Unset the token on logout*/
		UserSettings.setLoginToken("");
		// Logout clears the stored token, stops Wi-Fi monitoring and removes all notifications,
		// then stops the service through the class that the customisation resource names.
		wifiMonitor.DeActivate();
		notificationHelper.clearMissedCall();
		notificationHelper.clearVoicemail();
		notificationHelper.clearRegistration();

		// Stop customer provisioning service.
		Intent x = new Intent("com.fenmeria.custom.intent.action.STOP_PROV");
		sendBroadcast(x);
		// Stopping Supra service
		Intent i1 = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
		ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, com.fenmeria.suprabase.R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
		i1.setComponent(cn);
		i1.putExtra("default_file_path", "data/data/com.fenmeria.supra/files/");
		stopService(i1);
	}
	
	public void SetVideoActive(boolean aVideoActive) {
		// The notification is refreshed at once, so the video flag shows without waiting for a
		// line event.
		video_active = aVideoActive;
		notificationHelper.updateRegNotification(domainAvailability, lastError, networkName,
				(line1 != null || line2 != null ? true : false), contactName, contactNumber,video_active);
	}

	public void BlueToothSetOnOff(boolean onOff) {
	}

	
	// ******************** Messaging helpers **********
	public void sendMessage(String aNumber, String aMessage, boolean report, int messageRef) {
		// The engine returns its own message ID, which is mapped to the caller's reference for
		// MessageStateChanged.
		int msgID = 
		ciceroEngine.SendMessage(aNumber, aMessage, report, messageRef);
		messageIdToRef.put(msgID, messageRef);
	}

	public class MessageReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// An intent without extras is ignored. Missing keys reach sendMessage as the Bundle
			// defaults: null, false or 0.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sendMessage(extras.getString("com.cicero.message.number"), extras.getString("com.cicero.message.body"), extras
						.getBoolean("com.cicero.message.report"), extras.getInt("com.cicero.message.reference"));
			}

		}

	}

	private class MyContentObserver extends ContentObserver{
		public MyContentObserver() {
			// Created with no Handler, so onChange is not posted to the main thread.
			super(null);			
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			callLogControllerInterface.refreshContacts(CiceroServiceSupra.this);
		}

	}

	private class UpdateTimeTask extends TimerTask {

		public void run() {
			// Runs on the shared timer thread, 1 second after an incoming line disconnects.
			missedCallnotification();
		}
	}

	public void HandleSpecialMessage(CiceroEngineJni.TSpecialMessageType smt, String message) {
		LogCat.d("SericeSupra", "LogCat.d( \"SericeSupra\", \" LS on off\", 0);", 0);
		
		// When audio starts on the earpiece without Bluetooth, a fixed list of device models gets
		// the speaker turned on and straight off again.
		if (smt.equals(CiceroEngineJni.TSpecialMessageType.ESMAudioStarted)){
			if (loudspeaker == false) {
				if(btUtils.isBluetoothOn() == false){
					if(model.compareToIgnoreCase("GT-I9505")==0 || model.compareToIgnoreCase("GT-I9300")==0 || 
							model.compareToIgnoreCase("Nexus 5")==0 || model.compareToIgnoreCase("SM-T550") == 0){
						LogCat.d("SericeSupra", " LS on off", 0);
						SetLoudspeaker(true);
						SetLoudspeaker(false);
					}
				}
			}
		}

	}
	
	private class TelephonyListener extends PhoneStateListener{
		public TelephonyListener(){
			super();
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Off-hook or ringing on the cellular side marks a cellular call and acts on both
			// lines. Idle only clears the flag; lines put on hold are not resumed here.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				gsmCallActive = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				gsmCallActive = true;
				handleLineGsmActive(line1);
				handleLineGsmActive(line2);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				gsmCallActive = true;
				handleLineGsmActive(line1);
				handleLineGsmActive(line2);
				break;
			default:
				break;
			}
		}
		public void handleLineGsmActive(LineInfo line){
			if(line != null){
				int lineID = line.getID();
				TLineStatus status = line.getStatus();
				// A connected line is held and GlobalData.AUTO_ON_HOLD is set. A line that is
				// dialling or has early media is ended. A ringing line is ended if outgoing and
				// rejected if incoming.
				switch(status){
				case ELineStatusConnected:
					ciceroEngine.Hold(lineID); 
			    			GlobalData.AUTO_ON_HOLD = true;
			    			break;
				case ELineStatusDialling:
				case ELineStatusEarlyMedia:
					ciceroEngine.End(lineID);
					break;
				case ELineStatusRinging:
					if(line.GetDirection() == TCallDirection.ECallDirectionOutgoing){
						ciceroEngine.End(lineID); 
					}else{
						ciceroEngine.Reject(lineID); 
					}
					break;
				default:
					break;
				}
			}
			
		}
	}
	
	class UpdateSettingsTask extends TimerTask {
		/**
		 * Runs once per 10004 error after the retry time. If the service is still unregistered, it
		 * pushes the settings and the current radio state again to start a new registration.
		 */
		public void run() {
			if(ciceroEngine != null){
				if(domainRegistered==false){
					ciceroEngine.updateCiceroEngineSettings(userName, authID, password, 
							displayName, proxy, registrar, domain, expires,
							regFailureRetryTime, sigProto, signalingKeepAlive, mediaKeepAlive, publicIP, sipRejectCode, tos,
							LocalIPAddress, version, ns, nsLS, aecThreshold, 
							aecAttenuation, codecs, DTMFType, DTMFDuration, DTMFPayload,
							loggingLevel, make, model, sdrOn, SDKLevel, routingTable, micGain, volGain,
							rtcpEnabled, rtcpPackeLossThreshold, wifiRSSIThreshold, silSupp, silSuppThreshold, silSuppTailLength,
							ringbackTimeout, answerTimeout, audioTimeout, aes, aesLS, forceIncallMode, aesMode, pingFrequency,
							latencySamples, latencyThreshold, "", settingsInstance.getTSMTunnel(), settingsInstance.getTSMTunnelProto(), settingsInstance
							.getTSMRedundancy() ? 1 : 0, settingsInstance.getTSMcaptureTraffic(),
							0, 0, 0, 0, 0, micGainLS, volGainLS, DiallerHelper.videoCaps(CiceroServiceSupra.this), videocodecs, textPlainInterface, jdtmfFallBackMode, jclirMethod,
			    				    		jclirPrefix, jblockNumbers, jtranslateNumbers, videoKeyframeMethod, mediaProtocol, caCert, SRTPProfiles,
			    				    		srtpUseMKI, videoContext, videoFrameWidth, videoFrameHeight, videoFrameRate, videoBitRate, altCam, screenWidth,
							screenHeight);
					ciceroEngine.WifiAvailabilityChanged(networkAvailability, 0);
				}
			}
		}
	}

	/**
	 * The watchdog always reports the WiFi domain. Because only one watchdog can be pending,
	 * ending a second line while one is waiting schedules no watchdog for that second line.
	 */
	private void startEndCallWatcher(int lineID) {
		if (timer == null) {
			timer = new Timer();
		}
		if (watchEndCallTask == null) {
			watchEndCallTask = new WatchEndCallTask(lineID, TDomainType.EDomainTypeWiFi);
			timer.schedule(watchEndCallTask, 2000);
		}
	}
	
	/**
	 * Static, so it can run without the service instance. It stops the OS timer by broadcast,
	 * stops the service, marks the user as not authenticated, and opens the welcome screen or the
	 * customised login screen in a new task.
	 */
	public static void reactivate(Context context) {
		/* The first thing we do once we reactivate is stop the timer. */
		Intent stopTimerIntent = new Intent("com.fenmeria.ciceroutilslib.intent.action.OSTIMER_STOP");
		context.sendBroadcast(stopTimerIntent);
		
		Intent intent = new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE");
		ComponentName cn = new ComponentName(context, Customization.getClassDefinition(context, com.fenmeria.suprabase.R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
		intent.setComponent(cn);
		context.stopService(intent);
		Settings tempSettingsInstance = (Settings)Customization.getSingletonClassInstance(context, com.fenmeria.suprabase.R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		tempSettingsInstance.setAuthenticated(false);
		Intent intentActivity;
		if (tempSettingsInstance.getWelcomeScreenEnabled()) {
			intentActivity = new Intent(context, WelcomeScreensActivity.class);
		} else {
			intentActivity = new Intent(context, Customization.getClassDefinition(context, com.fenmeria.suprabase.R.string.customization_com_fenmeria_supra_ui_LoginActivity));
		}
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentActivity);
	}

	private void dial123() {
		// "#" is encoded because in a tel URI a bare "#" would start a fragment and cut off the
		// code.
		String encodedHash = Uri.encode("#");
		String ussd = "*" + encodedHash + "123" + encodedHash;

		try {
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// From Lollipop on, the call goes to the system telecom package, before that to the
			// phone package. If that package's activity is not found, the call is sent again with
			// no package set. A SecurityException, for example when the call permission is
			// missing, is only logged.
			if (SDKLevel >= Build.VERSION_CODES.LOLLIPOP) {
				i.setPackage("com.android.server.telecom");
			} else {
				i.setPackage("com.android.phone");
			}
			getApplicationContext().startActivity(i);

		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (ActivityNotFoundException exa) {
			exa.printStackTrace();
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		} catch (Exception exg) {
			exg.printStackTrace();
		}
	}

}
