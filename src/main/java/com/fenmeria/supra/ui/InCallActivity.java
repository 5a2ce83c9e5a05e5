/*
 * Runs the screen for a phone call from dialing or ringing through hang-up, with the call itself
 * driven by a bound phone service. onCreate reads the call from the launch intent and builds the
 * first LineObject. It then binds the service, and onServiceConnected registers the
 * IInCallActivity stub and dials outgoing calls. The service reports line state, a second incoming
 * call, quality and video direction through that stub, whose methods post message codes to
 * maHandler. The handler swaps between the single-call, incoming and concurrent-call layouts and,
 * on HM_CALL_IDLE, tears everything down and finishes. Mute, speaker, Bluetooth and hold state are
 * shared by the main buttons, the keypad popup and camera-screen broadcasts, so each toggle
 * updates every visible copy.
 */
package com.fenmeria.supra.ui;

import static com.fenmeria.supra.CiceroServiceSupra.TCallDirection.ECallDirectionIncoming;
import static com.fenmeria.supra.CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing;
import static com.fenmeria.supra.CiceroServiceSupra.TLineStatus.ELineStatusDialling;
import static com.fenmeria.supra.CiceroServiceSupra.TLineStatus.ELineStatusRinging;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmeria.ciceroutilslib.LineObject;
import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra.TLineStatus;
import com.fenmeria.supra.ICiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BTUtils;
import com.fenmeria.utils.BTUtilsInterface;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.NotificationHelper;
import com.fenmeria.utils.data.ConcurrentCallsAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

/**
 * One onClick serves the main call buttons and the keypad popup's mute, speaker and add-call
 * buttons, because they share view ids. The sensor, list-item and Bluetooth callbacks also land in
 * this class.
 */
public class InCallActivity extends Activity implements OnClickListener,
		OnLongClickListener, SensorEventListener, OnItemClickListener,
		BTUtilsInterface {
	/**
	 * Message codes posted to maHandler from the service callbacks and click listeners;
	 * handleMessage switches on msg.what.
	 */
	private final static int HM_CALL_IDLE = 0;
	private final static int HM_CALL_CONNECTED = 1;
	private final static int HM_CALL_ONHOLD = 2;
	private final static int HM_CALL_OFFHOLD = 3;
	private final static int HM_CALL_DISCONNECTING = 4;
	private final static int HM_CALL_BAD_QUALITY_ON = 5;
	private final static int HM_CALL_BAD_QUALITY_OFF = 6;
	private final static int HM_PRESENT_INCOMING_CONCURRENT_CALL = 7;
	private final static int HM_CONCURRENT_CALL_CONNECTED = 9;
	/**
	 * Line id that LineStateChanged compares against a Disconnecting report to show the
	 * blocked-number dialog before the normal teardown.
	 */
	private final static int BLOCKED_NUMBER = -12;
	private final static int HM_VIDEOBUTTON_UPDATE = 14;
	Dialog btDialog;
	Timer timer;
	KeyguardManager kgm;
	KeyguardLock kgl;
	private AudioManager audio;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	Button dtmf_bt;
	Button buttonEndCall;
	Button buttonSpeaker;
	Button buttonKeypad;
	Button buttonMute;
	Button buttonHold;
	Button buttonAddCall;
	Button acceptButton;
	Button acceptVideoButton;
	Button declineButton;
	Button btCall;
	Button buttonBT;
	ViewFlipper flipper;
	Button buttonVideo;
	RelativeLayout lowBanner;
	LinearLayout screenBanner;
	Chronometer stopWatch;
	Chronometer concurrentStopWatch;
	/**
	 * Calls shown on this screen in the order they were added. Index 0 is the first call and index
	 * 1 the second, and the accept, decline, swap and list-click paths depend on that order.
	 * LineStateChanged locks it while it walks the list from the binder callback.
	 */
	ArrayList<LineObject> lineObjects;
	ConcurrentCallsAdapter callsAdapter;
	private ListView lv1;
	/**
	 * Line that hold, mute, DTMF, video and end actions target. Service callbacks, the decline
	 * listener and onNewIntent reassign it as calls come and go.
	 */
	LineObject currentLine;
	Boolean callIsOnHold = false;
	Boolean callIsOnMute = false;
	String displayName;
	TextView textHold;
	String timerText;
	int minutes;
	long secondsT = 0;
	PowerManager pm;
	PowerManager.WakeLock wl;
	boolean isKeyguardUp;
	WifiManager wifiManager;
	WifiManager.WifiLock wlock;
	ImageView image;
	Bitmap bitmap;
	TextView tvCallDuration;
	TextView tvCallState;
	TextView tvContactName;
	TextView tvPhoneNumber;
	Typeface tfBold, tfLight;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Every call through it is
	 * guarded by a null check, because it is null until the bind completes.
	 */
	private ICiceroServiceSupra ciceroPhoneService;
	boolean ciceroPhoneConnected;
	Boolean numberResolvedToContact = false;
	Settings settingsInstance = null;
	/**
	 * One of the SMT_ values. It starts inactive so that the first active direction from the
	 * service launches the camera screen instead of broadcasting a change.
	 */
	int video_state = SMT_INACTIVE;
	boolean isBTconnected = false;
	/**
	 * One of the AR_ values. It decides which speaker and Bluetooth buttons appear selected and is
	 * passed to the camera screen.
	 */
	int audio_route = AR_HANDSET;
	BTUtils btUtils;
	int retryBT = 2;
	Intent bindIntent;
	/**
	 * Set once HM_CALL_IDLE has been scheduled, so repeated Disconnecting reports post only one
	 * teardown. It is reset only in onDestroy.
	 */
	boolean idleSent = false;
	/**
	 * True only while the incoming second-call layout is shown. maHandler clears it at the start
	 * of every message, and onSensorChanged checks it so the proximity blanking does not cover the
	 * accept and decline buttons.
	 */
	boolean incomingConcurrentCall = false;
	boolean inConcurrentDialing = false;
	/**
	 * Set when a concurrent call ends and one line is left. startStopWatch reads it to skip
	 * restoring the saved chronometer base.
	 */
	boolean droppingConcurrentCall = false;
	View mView = null;
	View mViewBlank = null;
	ToneGenerator tg = null;
	/**
	 * Audio route codes for audio_route.
	 */
	public static final int AR_HANDSET = 0;
	public static final int AR_SPEAKER = 1;
	public static final int AR_HEADSET = 2;
	/**
	 * Media direction codes. HandleVideoStreamChange compares them directly with the integer the
	 * service sends, and they are passed to the camera screen as "video_state".
	 */
	public static final int SMT_SENDRECV = 0;
	public static final int SMT_SENDONLY = 1;
	public static final int SMT_RECVONLY = 2;
	public static final int SMT_INACTIVE = 3;

	private String[] lv_arr = { "Call One", "Call Two", "Call Three",
			"Call Four" };

	String phoneNumber = "";
	String displayPhoneNumber = "";
	int lineID = -1;
	int callType;
	/**
	 * Last reported TLineStatus ordinal of the call. The end-call paths check it so they don't end
	 * a line already disconnecting or idle, and they use it to choose reject over end for an
	 * incoming call that is still ringing.
	 */
	int lineState = TLineStatus.ELineStatusUnknown.ordinal();
	boolean dtmfLaunched = false;
	boolean callConnected = false;
	boolean userEndedCall = false;
	/**
	 * Set when a Ringing state arrives. The disconnect path ends at once if it is set, and plays a
	 * busy tone for three seconds first if an outgoing call never rang.
	 */
	boolean gotRinging = false;
	boolean videoCall = false;
	boolean video_active = false;
	/**
	 * Both are set in onCreate for an outgoing video call. The video button stays disabled until
	 * the first video stream change from the service clears them.
	 */
	boolean waitForVideoCallResponse = false;
	boolean disableVideoButton = false;
	PopupWindow mPopupWindow, mPopupWindowBlank;
	CameraChangeReceiver receiver = null;
	/**
	 * True while the line is in early media. The volume keys use it to adjust the call stream
	 * before the call connects.
	 */
	boolean onEarlyMedia = false;
	/**
	 * Set together with droppingConcurrentCall so that the same LineStateChanged call does not
	 * overwrite lineState with Disconnecting. The final check sees it, keeps Connected, and clears
	 * it at once.
	 */
	boolean ignoreIdle = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The stub is registered before dialCall, so state reports for the new outgoing line
			// reach this activity. Incoming calls are not dialed here; they are answered from the
			// accept buttons.
			ciceroPhoneConnected = true;
			ciceroPhoneService = ICiceroServiceSupra.Stub
					.asInterface(service);
			try {
				if (ciceroPhoneService != null) {
					ciceroPhoneService.setInCallActivity(iInCallActivity);
					if (callType == ECallDirectionOutgoing.ordinal()) {
						ciceroPhoneService.dialCall(phoneNumber, videoCall);
					}
					// An outgoing video call goes to the loudspeaker unless Bluetooth is on or a
					// wired headset is plugged in.
					if (videoCall
							&& callType == ECallDirectionOutgoing.ordinal()
							&& !btUtils.isBluetoothOn()) {
						try {
							if (ciceroPhoneService != null) {
								if (!audio.isWiredHeadsetOn()) {
									audio_route = AR_SPEAKER;
									ciceroPhoneService.setLoudSpeaker(true);
								}
							}
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		// Detaches the callback if the service is still referenced. It then clears
		// ciceroPhoneConnected, so the teardown in maHandler skips unbindService.
		public void onServiceDisconnected(ComponentName className) {
			if (ciceroPhoneService != null) {
				try {
					ciceroPhoneService.removeInCallActivity();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			ciceroPhoneService = null;
			ciceroPhoneConnected = false;
			mConnection = null;
		}
	};

	/**
	 * Callback the service calls across the binder. Its methods run on a binder thread, so they
	 * post most screen changes to maHandler instead of touching views directly.
	 */
	private final IInCallActivity.Stub iInCallActivity = new IInCallActivity.Stub() {
		public void LineStateChanged(int aLineId, int aLineState, int aDomainType) {

			// Finds the reported line and makes it currentLine. With two or more lines, a Hold
			// report is skipped for this, so the held line does not take the controls from the
			// active one.
			synchronized (lineObjects) {
				Iterator<LineObject> iterator = lineObjects.iterator();
				while (iterator.hasNext()) {
					LineObject object = iterator.next();
					if (object.getLineID() == aLineId) {
						if (lineObjects.size() >= 2
								&& aLineState == TLineStatus.ELineStatusHold
										.ordinal()) {
							continue;
						}

						currentLine = object;
						phoneNumber = currentLine.getPhoneNumber();
					}
				}
				
				if (aLineState == TLineStatus.ELineStatusEarlyMedia.ordinal()) {
					onEarlyMedia = true;
				} else {
					onEarlyMedia = false;
				}

				// A Connected report is read against the state stored on currentLine. A line
				// stored as Hold is being resumed, so only the hold button changes. A Handover
				// line gets no screen change. Otherwise the single-call screen is shown for one
				// line, or the concurrent-calls list for two or more.
				if (aLineState == TLineStatus.ELineStatusConnected.ordinal()) {
					if (currentLine.getLineState() == TLineStatus.ELineStatusHold
							.ordinal()) {
						maHandler.sendEmptyMessage(HM_CALL_OFFHOLD);
					} else if (currentLine.getLineState() == TLineStatus.ELineStatusHandover
							.ordinal()) {

					} else {
						if (lineObjects.size() == 1) {
							maHandler.sendEmptyMessage(HM_CALL_CONNECTED);
						} else {
							maHandler.sendEmptyMessage(HM_CONCURRENT_CALL_CONNECTED);
						}
					}
				} else if (aLineState == TLineStatus.ELineStatusDialling
						.ordinal()) {
					// The dialing line may have been created with lineID -1 from the intent, so it
					// takes the id the service assigned.
					currentLine.setLineID(aLineId);
				} else if (aLineState == TLineStatus.ELineStatusDisconnecting
						.ordinal()) {

					// Tells a running camera screen to close before this line is dropped.
					Intent intent = new Intent();
					intent.setAction("com.cicero.endthecamera");
					sendBroadcast(intent);

					if (currentLine != null) {
						lineObjects.remove(currentLine);
					}

					// If no line is left, the blocked-number case waits for the dialog to be
					// dismissed before starting the disconnect screen, and every other case starts
					// it at once. lineID returns to -1 either way.
					if (lineObjects.size() == 0) {
						if (aLineId == BLOCKED_NUMBER
								&& aLineState == TLineStatus.ELineStatusDisconnecting
										.ordinal()) {
							InfoMessageObserver observer = new InfoMessageObserver() {

								@Override
								public void OnDaClick(DialogInterface arg0,
										int arg1) {
								}

								@Override
								public void OnDaDismiss(DialogInterface arg0) {
									maHandler.sendEmptyMessage(HM_CALL_DISCONNECTING);
								}
							};
							InfoMessage alertDialog = new InfoMessage(
									InCallActivity.this,
									observer,
									R.string.dialling_blocked_title,R.string.dialling_blocked_text);
							alertDialog.Show();
						} else {
							maHandler.sendEmptyMessage(HM_CALL_DISCONNECTING);
						}
						lineID = -1;
					} else if (lineObjects.size() == 1) {
						currentLine = getLine(0);
						phoneNumber = currentLine.getPhoneNumber();
						lineState = TLineStatus.ELineStatusConnected.ordinal();
						maHandler.sendEmptyMessage(HM_CALL_CONNECTED);
						if (tg != null) {
							tg.stopTone();
							tg.release();
							tg = null;
						}
						droppingConcurrentCall = true;
						ignoreIdle = true;
					}
				} else if (aLineState == TLineStatus.ELineStatusHold.ordinal()) {
					maHandler.sendEmptyMessage(HM_CALL_ONHOLD);
				} else if (aLineState == TLineStatus.ELineStatusRinging
						.ordinal()) {
					gotRinging = true;
				}

				// Idle reports never overwrite lineState. That leaves the last real state, usually
				// Disconnecting, for the end-call guards.
				if (aLineState != TLineStatus.ELineStatusIdle.ordinal()
						&& !ignoreIdle) {
					lineState = aLineState;
				} else {
					ignoreIdle = false;
				}

			}
		}

		@Override
		public void incomingCall(int aLineID, String aPhoneNumber,
				String aDisplayName) throws RemoteException {
			// A second incoming call is appended after the existing line, so it sits at index 1.
			// It becomes current, its contact name and label are looked up, and the incoming
			// layout is shown through maHandler.
			LineObject waitingCall = new LineObject(
					aLineID,
					aPhoneNumber,
					aDisplayName,
					ECallDirectionIncoming.ordinal(),
					TLineStatus.ELineStatusRinging.ordinal());

			lineObjects.add(waitingCall);
			currentLine = waitingCall;
			phoneNumber = currentLine.getPhoneNumber();

			resolveContactForCall(waitingCall);

			maHandler.sendEmptyMessage(HM_PRESENT_INCOMING_CONCURRENT_CALL);
		}

		@Override
		public void LineQualityChanged(boolean aLowQualityDetected)
				throws RemoteException {
			// A bad-quality report is posted only while the call is connected. A recovery report
			// is posted in any state.
			if (aLowQualityDetected) {
				if (callConnected) {
					maHandler.sendEmptyMessage(HM_CALL_BAD_QUALITY_ON);
				}
			} else {
				maHandler.sendEmptyMessage(HM_CALL_BAD_QUALITY_OFF);
			}
		}

		@Override
		public void HandleVideoStreamChange(int newMediaDirection)
				throws RemoteException {
			LogCat.d("IncallActivity", "HandleVideoStreamChange: " + newMediaDirection, 0);
			// Video changes are handled only when videoCaps is above 0 and fewer than two lines
			// are active. The first change also ends the wait for the outgoing video answer and
			// posts a button refresh.
			if ((DiallerHelper.videoCaps(InCallActivity.this) > 0)
					&& (UserSettings.getActiveLines() < 2)) {
				if (waitForVideoCallResponse) {
					waitForVideoCallResponse = false;
					disableVideoButton = false;
					if (buttonVideo != null) {
						maHandler.sendEmptyMessage(HM_VIDEOBUTTON_UPDATE);
					}
				}
				// For example, with video_state at SMT_INACTIVE (3) and a new direction of
				// SMT_SENDRECV (0), the camera screen is started with change_direction false. A
				// later change to 3 is sent as a broadcast carrying the new state instead.
				if(video_state == SMT_INACTIVE && newMediaDirection != SMT_INACTIVE){
					video_state = newMediaDirection;
					Intent i = new Intent(InCallActivity.this,
							CameraActivity.class);
					i.putExtra("cicero_line_id", currentLine.getLineID());
					i.putExtra("is_call_on_mute", callIsOnMute);
					i.putExtra("video_state", video_state);
					i.putExtra("change_direction", false);
					i.putExtra("audio_route", audio_route);
					startActivity(i);
				}else{
					video_state = newMediaDirection;
					Intent intent = new Intent();
					intent.setAction("com.cicero.video_stream_change");
					intent.putExtra("video_state", video_state);
					sendBroadcast(intent);
				}
			}
		}
	};

	/**
	 * Created when the activity is constructed, so its messages run on the main thread. Every
	 * layout swap and the final teardown happen here.
	 */
	Handler maHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean endMyCall = false;
			// Cleared for every message so that only HM_PRESENT_INCOMING_CONCURRENT_CALL leaves it
			// set.
			incomingConcurrentCall = false;

			switch (msg.what) {
			case HM_CALL_IDLE:
				endMyCall = true;
				break;
			case HM_CALL_CONNECTED:
				// Inflates the call screen again, which replaces every view. setClickListeners
				// must run next so that the button fields point at the new views before they are
				// used below.
				setContentView(R.layout.new_incall_screen);
				inConcurrentDialing = false;
				stopWatch = (Chronometer) findViewById(R.id.chrono);
				setClickListeners();
				setUpContactPic();
				tvCallDuration = (TextView) findViewById(R.id.call_duration);
				tvCallState = (TextView) findViewById(R.id.call_state);
				tvCallState
						.setText(R.string.dialing_call_state);
				screenBanner = (LinearLayout) findViewById(R.id.phonebanner);
				// The hold button and text are refreshed only inside the low-banner branch. A line
				// still marked on hold after the user ended the other call is taken off hold here.
				if(settingsInstance.showIncallLowBanner()) {
					lowBanner = (RelativeLayout) findViewById(R.id.lowBanner);
					lowBanner.setBackgroundColor(0xc0000000);
					lowBanner.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(InCallActivity.this,
							R.anim.slide_right);

					if (callIsOnHold
							&& currentLine.getLineState() == TLineStatus.ELineStatusHold
							.ordinal()) {
						buttonVideo.setEnabled(false);
						buttonKeypad.setEnabled(false);
						buttonHold.setSelected(true);
						textHold.setText(R.string.unhold);
						if (userEndedCall) {
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.endHold(currentLine
											.getLineID());
									callIsOnHold = false;
									userEndedCall = false;
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else if (currentLine.getLineState() != TLineStatus.ELineStatusHold
							.ordinal()) {
						callIsOnHold = false;
						buttonHold.setSelected(false);
						textHold.setText(R.string.hold);
					}
					if (!lowBanner.isShown())
						lowBanner.startAnimation(animation);
				}

				buttonMute.setEnabled(true);
				if (callIsOnMute)
					buttonMute.setSelected(true);
				buttonSpeaker.setEnabled(true);
				buttonSpeaker.setSelected(audio_route == AR_SPEAKER);

				buttonKeypad.setEnabled(true);
				buttonHold.setEnabled(true);
				buttonHold.setVisibility(View.VISIBLE);
				textHold.setVisibility(View.VISIBLE);
				// The video button is enabled only when no video answer is pending and videoCaps
				// is above 1. The same rule is used in the off-hold, button-update and onResume
				// paths.
				buttonVideo.setEnabled(disableVideoButton ? false
						: (DiallerHelper.videoCaps(InCallActivity.this) > 1));
				buttonAddCall.setEnabled(settingsInstance.getConcurrentCallsEnabled());
				tvCallState
						.setText(R.string.connected_call_state);
				tvCallState.setVisibility(View.INVISIBLE);
				tvCallDuration.setVisibility(View.VISIBLE);
				// The stopwatch starts only with one line. The concurrent layout has no
				// chronometer, and returning to one line restarts it from savedBase.
				if (lineObjects.size() == 1) {
					tvCallDuration.setText("00:00");
					startStopWatch();
				}

				callConnected = true;
				// If Bluetooth was reported as connected, the connected call is routed to it and
				// the Bluetooth button shows as selected.
				if (buttonBT != null && isBTconnected) {
					if (!btUtils.isBluetoothOn()) {
						btUtils.setBluetoothOn(true);
					}
					audio_route = AR_HEADSET;
					buttonBT.setEnabled(true);
					buttonBT.setSelected(true);
				}
				break;
			// Hold disables video and the keypad until the service reports the line connected
			// again.
			case HM_CALL_ONHOLD:
				buttonVideo.setEnabled(false);
				buttonKeypad.setEnabled(false);
				buttonHold.setSelected(true);
				textHold.setText(R.string.unhold);
				callIsOnHold = true;
				break;
			case HM_CALL_OFFHOLD:
				buttonVideo.setEnabled(disableVideoButton ? false
						: (DiallerHelper.videoCaps(InCallActivity.this) > 1));
				buttonKeypad.setEnabled(true);
				buttonHold.setSelected(false);
				textHold.setText(R.string.hold);
				callIsOnHold = false;
				break;
			// Turns off the loudspeaker, shows the disconnecting text and, if the call was
			// connected, disables every control.
			case HM_CALL_DISCONNECTING:
				inConcurrentDialing = false;
				if (callConnected) {
					buttonHold.setEnabled(false);
					buttonMute.setEnabled(false);
					buttonSpeaker.setEnabled(false);
					buttonEndCall.setEnabled(false);
                    buttonVideo.setEnabled(false);
                    buttonAddCall.setEnabled(false);
                    buttonBT.setEnabled(false);
                    if(settingsInstance.showIncallLowBanner())
                        lowBanner.setVisibility(View.INVISIBLE);
				}
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.setLoudSpeaker(false);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				tvCallState.setVisibility(View.VISIBLE);
				tvCallDuration.setVisibility(View.INVISIBLE);
				tvCallState
						.setText(R.string.disconnecting_call_state);
				// Teardown is scheduled once. It starts at once if the far end rang, the user hung
				// up or the call was incoming. An outgoing call that never rang gets a busy tone
				// of 3000 ms and teardown 3000 ms later, so the tone plays to its end.
				if(!idleSent){
					if( gotRinging ||  userEndedCall ||
							 callType == ECallDirectionIncoming.ordinal()){
						maHandler.sendEmptyMessage(HM_CALL_IDLE);
						userEndedCall = false;
						
					}else if(!gotRinging &&  callType != ECallDirectionIncoming.ordinal()){
						maHandler.sendEmptyMessageDelayed(HM_CALL_IDLE, 3000);
						if (tg != null) {
							tg.stopTone();
							tg.release();
							tg = null;
						}
						tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85);
						tg.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
						
					}else if(!gotRinging &&  callType != ECallDirectionIncoming.ordinal()){
						maHandler.sendEmptyMessageDelayed(HM_CALL_IDLE, 3000);
						if (tg != null) {
							tg.stopTone();
							tg.release();
							tg = null;
						}
						tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85);
						tg.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
					}
						
						
					idleSent = true;
					gotRinging = false;
				}
				// A connected call's wake lock is released here, and the keyguard is re-enabled on
				// a background task if this screen disabled it.
				if (callConnected) {
					if (wl != null) {
						if (wl.isHeld())
							wl.release();
						if (kgl != null && !isKeyguardUp) {
							new EnableKeyGuardTask().execute();
							isKeyguardUp = true;
						}
					}
				}
				
				break;
			case HM_VIDEOBUTTON_UPDATE:
				if (buttonVideo != null)
					buttonVideo
							.setEnabled(disableVideoButton ? false
									: (DiallerHelper
											.videoCaps(InCallActivity.this) > 1));
				break;
			case HM_PRESENT_INCOMING_CONCURRENT_CALL:
				// Replaces the current layout with the incoming screen for a second call. An open
				// keypad popup is closed first because it would cover the new buttons. Video
				// accept is hidden for a second call.
				incomingConcurrentCall = true;
				setContentView(R.layout.new_incoming_screen);

				if (dtmfLaunched && mView != null && mPopupWindow != null) {
					mPopupWindow.dismiss();
					dtmfLaunched = false;
				}

				setUpContactPic();
				Button videoCall = (Button) findViewById(R.id.accept_button_video);
				videoCall.setVisibility(View.INVISIBLE);
				tvCallState = (TextView) findViewById(R.id.call_state);
				tvCallState
						.setText(R.string.incoming_call_state);
				Button acceptButton = (Button) findViewById(R.id.accept_button);
				if (acceptButton != null) {
					acceptButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (tg != null) {
								tg.stopTone();
								tg.release();
								tg = null;
							}
							try {
								if (ciceroPhoneService != null) {
									LineObject tempLine0 = getLine(0);
									LineObject tempLine1 = getLine(1);
									if (tempLine1 != null) {
										ciceroPhoneService
												.hold(tempLine0.getLineID());
										ciceroPhoneService.answer(
												tempLine1.getLineID(), false);
										tempLine1
												.setLineState(TLineStatus.ELineStatusConnected
														.ordinal());
										tempLine0
												.setLineState(TLineStatus.ELineStatusHold
														.ordinal());
									} else if (tempLine0 != null) {
										ciceroPhoneService.answer(
												tempLine0.getLineID(), false);
									}
								}

							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}
					});
				}
				Button decline = (Button) findViewById(R.id.decline_call);
				if (decline != null) {
					decline.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (tg != null) {
								tg.stopTone();
								tg.release();
								tg = null;
							}
							try {
								if (ciceroPhoneService != null) {
									LineObject tempLine0 = getLine(0);
									LineObject tempLine1 = getLine(1);
									if (tempLine1 != null) {
										ciceroPhoneService
												.reject(tempLine1.getLineID());
										currentLine = tempLine0;
										phoneNumber = currentLine
												.getPhoneNumber();
										lineState = TLineStatus.ELineStatusConnected
												.ordinal();
										maHandler.sendEmptyMessage(HM_CALL_CONNECTED);
										droppingConcurrentCall = true;
									} else if (tempLine0 != null) {
										ciceroPhoneService.reject(tempLine0
												.getLineID());
									}
								}

							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
				}
				// Any tone in progress is stopped and released before the call-waiting tone
				// starts, so only one ToneGenerator plays at a time.
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
					tg = new ToneGenerator(
							AudioManager.STREAM_VOICE_CALL, 50);
					tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
				} else {
					tg = new ToneGenerator(
							AudioManager.STREAM_VOICE_CALL, 50);
					tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
				}
				break;
			// Shows both calls in a list backed by lineObjects. This layout gets its own listeners
			// for swap, end, mute, keypad, Bluetooth and speaker, because its buttons are not the
			// fields bound by setClickListeners.
			case HM_CONCURRENT_CALL_CONNECTED:
				setContentView(R.layout.concurrentcalls);				
				final ListView lView = (ListView) findViewById(R.id.listView);
				lView.setOnItemClickListener(InCallActivity.this);
				callsAdapter = new ConcurrentCallsAdapter(InCallActivity.this,
						lineObjects);
				lView.setAdapter(callsAdapter);
				inConcurrentDialing = false;

				Button swapButton = (Button) findViewById(R.id.swap_button);
				swapButton.setTypeface(tfLight);
				swapButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (callNumber) {
						case 0:
							try {
								LineObject tempLine0 = getLine(0);
								LineObject tempLine1 = getLine(1);
								if (tempLine1 != null) {
									ciceroPhoneService.endHold(tempLine0
											.getLineID());
									ciceroPhoneService.hold(tempLine1
											.getLineID());
									tempLine0
											.setLineState(TLineStatus.ELineStatusConnected
													.ordinal());
									tempLine1
											.setLineState(TLineStatus.ELineStatusHold
													.ordinal());
									callNumber = 1;
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						case 1:
							try {
								LineObject tempLine0 = getLine(0);
								LineObject tempLine1 = getLine(1);
								if (tempLine1 != null) {
									ciceroPhoneService.endHold(tempLine1
											.getLineID());
									ciceroPhoneService.hold(tempLine0
											.getLineID());
									tempLine1
											.setLineState(TLineStatus.ELineStatusConnected
													.ordinal());
									tempLine0
											.setLineState(TLineStatus.ELineStatusHold
													.ordinal());
									callNumber = 0;
								}

							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
						callsAdapter.notifyDataSetInvalidated();
						callsAdapter.notifyDataSetChanged();
					}
				});
				Button endCall = (Button) findViewById(R.id.end_call);
				endCall.setTypeface(tfLight);
				endCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ends currentLine. It is rejected if it is an incoming call still dialing
						// or ringing, and ended normally otherwise.
						try {
							if (ciceroPhoneService != null) {
								if (callType == ECallDirectionIncoming
										.ordinal()
										&& (lineState == ELineStatusDialling
												.ordinal() || lineState == ELineStatusRinging
												.ordinal())) {
									ciceroPhoneService.reject(currentLine
											.getLineID());
									userEndedCall = true;
								} else {
									ciceroPhoneService.endCall(currentLine
											.getLineID());
									userEndedCall = true;
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				});
				final Button muteCall = (Button) findViewById(R.id.mute_button);
				muteCall.setTypeface(tfLight);
				if (callIsOnMute)
					muteCall.setSelected(true);
				// Toggles mute on the service and mirrors the state onto this button and, if open,
				// the keypad popup's mute button.
				muteCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!callIsOnMute) {
							callIsOnMute = true;
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.setMute(true);
									muteCall.setSelected(true);
									if (dtmfLaunched && mView != null) {
										final Button m = (Button) mView
												.findViewById(R.id.mute_button);
										m.setSelected(true);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							callIsOnMute = false;
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.setMute(false);
									muteCall.setSelected(false);
									if (dtmfLaunched && mView != null) {
										final Button m = (Button) mView
												.findViewById(R.id.mute_button);
										m.setSelected(false);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
				final Button keypadCall = (Button) findViewById(R.id.keypad_button);
				keypadCall.setTypeface(tfLight);
				keypadCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setUpDTMFButton();

					}
				});

				final Button speakerCall = (Button) findViewById(R.id.speaker_button);
				btCall = (Button) findViewById(R.id.bt_button);
				btCall.setTypeface(tfLight);
				// Bluetooth toggle for the concurrent layout. Turning it on also deselects this
				// layout's speaker button.
				btCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (btCall != null) {
							if (btCall.isSelected()) {
								audio_route = AR_HANDSET;
								btCall.setSelected(false);
								btUtils.setBluetoothOn(false);
							} else {
								btUtils.setBluetoothOn(true);
								audio_route = AR_HEADSET;
								btCall.setSelected(true);
								speakerCall.setSelected(false);
							}
						}
					}
				});
				// Selects Bluetooth here only if Bluetooth was reported as connected and btUtils
				// reports it off.
				if (btCall != null && isBTconnected) {
					if (!btUtils.isBluetoothOn()) {
						btUtils.setBluetoothOn(true);
						audio_route = AR_HEADSET;
						btCall.setEnabled(true);
						btCall.setSelected(true);
					}
				}
				speakerCall.setTypeface(tfLight);
				if (audio_route == AR_SPEAKER){
					speakerCall.setSelected(true);
				}
				// Selecting the speaker first deselects Bluetooth and calls
				// btUtils.setBluetoothOn(false), then toggles between the speaker and handset
				// routes.
				speakerCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					
						if (btCall != null) {
							btCall.setSelected(false);
							btUtils.setBluetoothOn(false);
						}
						if (audio_route != AR_SPEAKER) {
							audio_route = AR_SPEAKER;
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.setLoudSpeaker(true);
									speakerCall.setSelected(true);
									speakerCall
											.setText(R.string.call_screen_speaker);
									if (dtmfLaunched && mView != null) {
										final Button s = (Button) mView.findViewById(R.id.speaker_button);
										s.setSelected(true);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							audio_route = AR_HANDSET;
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.setLoudSpeaker(false);
									speakerCall.setSelected(false);
									speakerCall
											.setText(R.string.call_screen_speaker);
									if (dtmfLaunched && mView != null) {
										final Button s = (Button) mView.findViewById(R.id.speaker_button);
										s.setSelected(false);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
			default:
				break;
			}
			
			// Final teardown, run for HM_CALL_IDLE. It releases the screen wake lock and restores
			// the keyguard, unmutes and detaches from the service, unregisters the camera
			// receiver, and unbinds if still bound. It then dismisses popups, gives up audio
			// focus, clears the global in-call flags and finishes.
			if (endMyCall) {
				if (wl != null) {
					if (wl.isHeld())
						wl.release();
					if (kgl != null && !isKeyguardUp) {
						new EnableKeyGuardTask().execute();
						isKeyguardUp = true;
					}
				}
				try {
					// Blocks the main thread for 1.5 seconds before the rest of the teardown,
					// which leaves the disconnecting text on screen for that time.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				callIsOnMute = false;
				if (ciceroPhoneService != null) {
					try {
						ciceroPhoneService.setMute(false);
						ciceroPhoneService.removeInCallActivity();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callConnected = false;
				if (buttonEndCall != null)
					buttonEndCall.setEnabled(false);

				if (receiver != null) {
					try {
						unregisterReceiver(receiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					receiver = null;
				}
				if (ciceroPhoneConnected) {
					try {
						unbindService(mConnection);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mPopupWindow != null && mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				if (mPopupWindowBlank != null && mPopupWindowBlank.isShowing())
					mPopupWindowBlank.dismiss();
				audio.abandonAudioFocus(null);
				GlobalData.inCall = false;
				GlobalData.CALL_RUNNING = false;
				InCallActivity.this.finish();
			}

		}

	};
	/**
	 * Reads the call from the intent and builds the first LineObject. It then takes the Wi-Fi
	 * lock, audio focus and a screen wake lock, builds either the incoming or the dialing screen,
	 * and starts the service bind. Dialing itself happens in onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsInstance = (Settings) Customization.getSingletonClassInstance(this,
                R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		// Phones, and tablets not set to use the modal dialog, get a full-screen portrait theme.
		if(!KeypadActivity.isTablet(this) || !settingsInstance.useModalIncallDlg()){
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_incall_screen);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// These window flags let the call screen show over the lock screen and dismiss it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		if (Build.VERSION.SDK_INT >= 11)
			setFinishOnTouchOutside(false);

		lineObjects = new ArrayList<LineObject>();
		btUtils = new BTUtils();
		btUtils.init(this.getApplicationContext(), this);
		if (btUtils.canBluetooth()) {
			timer = new Timer();
		}
		GlobalData.inCall = true;
		GlobalData.CALL_RUNNING = true;
		Intent dialIntent = getIntent();
		phoneNumber = dialIntent.getStringExtra("otherPartyNumber");
		// Without "otherPartyNumber" the activity finishes at once, and none of the setup below
		// runs.
		if (phoneNumber == null) {
			GlobalData.inCall = false;
			finish();
		} else {
			// For example, "+46%2070 123" becomes "+4670 123" for display and "+4670123" for
			// dialing.
			phoneNumber = phoneNumber.replaceAll("%20", "");
			displayPhoneNumber = phoneNumber.replaceAll("%20", " ");
			phoneNumber = phoneNumber.replaceAll(" ", "");
			displayName = dialIntent.getStringExtra("otherPartyName");
			callType = dialIntent.getIntExtra("callType",
					ECallDirectionOutgoing.ordinal());
			lineID = dialIntent.getIntExtra("lineID", -1);
			lineState = TLineStatus.ELineStatusDialling.ordinal();
			boolean tmp = dialIntent.getBooleanExtra("videoCall", false);
			if (tmp)
				videoCall = true;
			// An outgoing video call keeps the video button disabled until the service reports the
			// first video stream change.
			if (videoCall
					&& callType == ECallDirectionOutgoing.ordinal()) {
				waitForVideoCallResponse = true;
				disableVideoButton = true;
			}

			tfBold = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-BoldCondensed.ttf");
			tfLight = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Light.ttf");
			// Listens for broadcasts from CameraActivity. From API 33 on, the receiver is
			// registered as not exported; below, it takes them only from holders of the app's
			// signature permission.
			receiver = new CameraChangeReceiver();
			IntentFilter filter = new IntentFilter("com.cicero.cameramute");
			filter.addAction("com.cicero.cameraend");
			filter.addAction("cameramute");
			filter.addAction("com.cicero.video_active");
			filter.addAction("com.cicero.camera_loudspeaker");
			filter.addAction("com.cicero.camera_headset");
			if (Build.VERSION.SDK_INT >= 33)
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(receiver, filter, "com.fenmeria.supra.permission.INTERNAL_BROADCAST", null);
			wifiManager = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
			// Keeps Wi-Fi at full power during the call. The high-performance mode is used from
			// API 12 on.
			if (Build.VERSION.SDK_INT >= 12)
				wlock = this.wifiManager
						.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
								"CallLockT");
			else
				wlock = this.wifiManager.createWifiLock(
						WifiManager.WIFI_MODE_FULL, "CallLockT");
			wlock.acquire();
			LineObject lineOne = new LineObject(lineID, phoneNumber, displayName,
					callType, lineState);
			lineObjects.add(lineOne);
			currentLine = lineOne;

			if (mSensorManager == null) {
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}

			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Transient focus asks other audio to pause for the call. The teardown in maHandler
			// abandons it.
			audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (callConnected && ciceroPhoneService != null) {
				try {
					ciceroPhoneService.reject(currentLine.getLineID());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Acquires a screen wake lock with ACQUIRE_CAUSES_WAKEUP for the call. The disconnect
			// path and onDestroy release it.
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "CiceroSupra Service");
			if (wl != null) {
				if (!wl.isHeld())
					wl.acquire();
			}

			// An incoming call disables the keyguard if it is up. isKeyguardUp then tracks whether
			// the teardown must re-enable it.
			if (callType == ECallDirectionIncoming.ordinal()) {
				kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
				kgl = kgm.newKeyguardLock("CiceroSupra Service");
				if (isKeyguardUp) {
					kgl.disableKeyguard();
					isKeyguardUp = false;
				}
				setContentView(R.layout.new_incoming_screen);
				tvCallState = (TextView) findViewById(R.id.call_state);
				tvCallState
						.setText(R.string.incoming_call_state);
				tvCallState.setTypeface(tfLight);
				screenBanner = (LinearLayout) findViewById(R.id.phonebanner);
				lowBanner = (RelativeLayout) findViewById(R.id.lowBanner);
				// Answers as audio-only. Once the service reports Connected, the handler replaces
				// this layout with the call screen.
				acceptButton = (Button) findViewById(R.id.accept_button);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.slide_left);
				acceptButton.startAnimation(animation);
				acceptButton.setTypeface(tfLight);
				acceptButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (ciceroPhoneService != null)
								ciceroPhoneService.answer(
										currentLine.getLineID(), false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});

				acceptVideoButton = (Button) findViewById(R.id.accept_button_video);
				// Video accept appears only for a video call on a device with videoCaps above 1
				// and fewer than two active lines. Answering with video moves audio to the
				// loudspeaker unless a wired headset is plugged in.
				if (videoCall
						&& (DiallerHelper.videoCaps(this) > 1)
						&& (UserSettings.getActiveLines() < 2)) {
					acceptVideoButton.startAnimation(animation);
					acceptVideoButton.setTypeface(tfLight);
					acceptVideoButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.answer(
											currentLine.getLineID(), true);
									if (!audio.isWiredHeadsetOn()) {
										audio_route = AR_SPEAKER;
										try {
											if (ciceroPhoneService != null) {
												ciceroPhoneService
														.setLoudSpeaker(true);
											}
										} catch (RemoteException e1) {
											e1.printStackTrace();
										}
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
				} else
					acceptVideoButton.setVisibility(View.INVISIBLE);
				declineButton = (Button) findViewById(R.id.decline_call);
				Animation animationL = AnimationUtils.loadAnimation(this,
						R.anim.slide_right);
				declineButton.startAnimation(animationL);
				declineButton.setTypeface(tfLight);
				declineButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (ciceroPhoneService != null)
								ciceroPhoneService.reject(currentLine
										.getLineID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});

			} else { // outgoing call
				tvCallState = (TextView) findViewById(R.id.call_state);
				tvCallState
						.setText(R.string.dialing_call_state);
				tvCallState.setTypeface(tfLight);
				screenBanner = (LinearLayout) findViewById(R.id.phonebanner);
                if(settingsInstance.showIncallLowBanner()) {
                    lowBanner = (RelativeLayout) findViewById(R.id.lowBanner);
                    lowBanner.setBackgroundColor(0xc0000000);
                }
				setClickListeners();

				// While an outgoing call is dialing, mute, keypad and hold stay disabled.
				// HM_CALL_CONNECTED enables them.
				buttonMute.setEnabled(false);
				buttonKeypad.setEnabled(false);
				buttonHold.setEnabled(false);
				buttonHold.setVisibility(View.INVISIBLE);
				textHold.setVisibility(View.INVISIBLE);
			}

			ciceroPhoneConnected = false;
			// The component class comes from Customization, so the bind reaches whichever service
			// class is configured. BIND_AUTO_CREATE starts it if needed.
			Intent bindIntent = new Intent(
					"com.fenmeria.supra.CiceroServiceSupra.SERVICE");
			ComponentName cn = new ComponentName(this, Customization.getClassDefinition(this, R.string.customization_com_fenmeria_supra_CiceroServiceSupra));
			bindIntent.setComponent(cn);
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

			tvCallDuration = (TextView) findViewById(R.id.call_duration);
			tvCallDuration.setTypeface(tfLight);
			stopWatch = (Chronometer) findViewById(R.id.chrono);
			setUpContactPic();
		}
	}

	/**
	 * Paired with the listener registration in onResume, so proximity events arrive only while the
	 * screen is in the foreground.
	 */
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);

	}

	public void onResume() {
		super.onResume();
		GlobalData.inCall = true;
		GlobalData.CALL_RUNNING = true;
		
		// The single-call screen of an outgoing call rebinds its button fields on every resume.
		if (callType == ECallDirectionOutgoing.ordinal()) {
			if(lineObjects.size() ==1)
				setClickListeners();
		}
		
		mSensorManager.registerListener(this, mProximity,
				SensorManager.SENSOR_DELAY_NORMAL);

		// GlobalData.AUTO_ON_HOLD is used once: if the call is connected, the screen shows held
		// and the flag is cleared. Otherwise the hold button follows callIsOnHold.
		if (GlobalData.AUTO_ON_HOLD || callIsOnHold) {
			if (callConnected) {
				buttonHold.setSelected(true);
				buttonVideo.setEnabled(false);
				textHold.setText(R.string.unhold);
				GlobalData.AUTO_ON_HOLD = false;
			}
		} else {
			if (callConnected) {
				buttonVideo.setEnabled((disableVideoButton ? false
						: (DiallerHelper.videoCaps(InCallActivity.this) > 1)));
				buttonHold.setSelected(false);
				textHold.setText(R.string.hold);
			}
		}
	}

	/**
	 * Clears the missed-call and voicemail notifications. While a call is connected, an intent
	 * carrying a number starts a second outgoing call.
	 */
	public void onNewIntent(Intent intent) {
		NotificationHelper helper = new NotificationHelper(this);
		helper.clearMissedCall();
		helper.clearVoicemail();
		GlobalData.missedCallNotification = false;
		GlobalData.voicemailNotification = false;
		if (callConnected) {
			if (intent != null
					&& (intent.getStringExtra("otherPartyNumber") != null)) {
				Intent dialIntent = intent;
				phoneNumber = dialIntent.getStringExtra("otherPartyNumber");
				phoneNumber = phoneNumber.replaceAll("%20", "");
				displayPhoneNumber = phoneNumber.replaceAll("%20", " ");
				phoneNumber = phoneNumber.replaceAll(" ", "");
				displayName = dialIntent.getStringExtra("otherPartyName");
				callType = dialIntent.getIntExtra("callType",
						ECallDirectionOutgoing.ordinal());
				lineID = dialIntent.getIntExtra("lineID", -1);
				lineState = TLineStatus.ELineStatusDialling.ordinal();
				// inConcurrentDialing stops proximity blanking and stops the stopwatch until the
				// second call connects. Add call and hold stay disabled meanwhile.
				inConcurrentDialing = true;
				stopStopWatch();
				TextView tv = (TextView) findViewById(R.id.call_duration);
				tv.setText(R.string.dialing_call_state);
				if (buttonAddCall != null) {
					buttonAddCall.setEnabled(false);
				}
				if (buttonHold != null) {
					buttonHold.setEnabled(false);
				}

				LineObject dialingCall = new LineObject(lineID, phoneNumber,
						displayName, ECallDirectionOutgoing.ordinal(),
						TLineStatus.ELineStatusDialling.ordinal());
				lineObjects.add(dialingCall);
				currentLine = dialingCall;
				phoneNumber = currentLine.getPhoneNumber();
				setUpContactPic();
				LineObject tempLine = getLine(0);
				if (tempLine != null) {
					tempLine.setLineState(TLineStatus.ELineStatusHold.ordinal());
				}
				try {
					if (ciceroPhoneService != null) {
						ciceroPhoneService.setInCallActivity(iInCallActivity);
						if (tempLine != null)
							ciceroPhoneService.hold(tempLine.getLineID());
						if (callType == ECallDirectionOutgoing.ordinal())
							ciceroPhoneService.dialCall(phoneNumber, false);
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
			super.onNewIntent(intent);
		}
	}

	/**
	 * Releases what onCreate and the tone paths acquired: timer, receiver, wake and Wi-Fi locks,
	 * contact bitmap and tone generator. It also resets idleSent and the global call flags.
	 */
	public void onDestroy() {
		idleSent = false;
		GlobalData.inCall = false;
		GlobalData.CALL_RUNNING = false;
		if (timer != null)
			timer.cancel();

		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			receiver = null;
		}

		if (wl != null) {
			if (wl.isHeld())
				wl.release();
		}
		if (wlock != null) {
			if (wlock.isHeld())
				wlock.release();
		}
		if (bitmap != null && image != null) {
			bitmap.recycle();
			bitmap = null;
			image = null;
		}
		if (tg != null) {
			tg.stopTone();
			tg.release();
			tg = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Opens the tab screen over the existing task with GlobalData.addCall set.
		if (v.getId() == R.id.add_call_button) {
			Intent intentTabActivity = new Intent(this, Customization.getClassDefinition(this,R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
			intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			GlobalData.addCall = true;
			startActivity(intentTabActivity);
		} else if (v.getId() == R.id.video_button) {
			
			// Starting video from the button opens the camera as send-only with change_direction
			// true. If audio is on the handset and no wired headset is plugged in, it moves to the
			// loudspeaker first.
			video_state = SMT_SENDONLY;
				
		     // set the speaker
				if ((audio_route == AR_HANDSET) && (!audio.isWiredHeadsetOn())) {
					audio_route = AR_SPEAKER;
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.setLoudSpeaker(true);
							buttonSpeaker.setSelected(true);
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}

			Intent i = new Intent(InCallActivity.this, CameraActivity.class);
			i.putExtra("cicero_line_id", currentLine.getLineID());
			i.putExtra("is_call_on_mute", callIsOnMute);
			i.putExtra("video_state", video_state);
			i.putExtra("audio_route", audio_route);
			i.putExtra("change_direction", true);
			startActivity(i);

		} else if (v.getId() == R.id.hold_button) {
			// Hold is sent only for a line with an id above 0, that is, one the service has
			// numbered. The button's look changes later, when the service reports Hold or
			// Connected.
			if (!callIsOnHold) {
				if (currentLine.getLineID() > 0) {
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.hold(currentLine.getLineID());
							callIsOnHold = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (currentLine.getLineID() > 0) {
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.endHold(currentLine.getLineID());
							callIsOnHold = false;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v.getId() == R.id.speaker_button) { // speaker button
			// Choosing the speaker turns Bluetooth off and clears isBTconnected. From handset or
			// headset it selects the speaker, and from speaker it returns to the handset.
			if (buttonBT != null) { // close the BT
				if (dtmf_bt != null)
					dtmf_bt.setSelected(false);
				buttonBT.setSelected(false);
				btUtils.setBluetoothOn(false);
				isBTconnected = false;
			}

			if ((audio_route == AR_HANDSET) || (audio_route == AR_HEADSET)) {
					audio_route = AR_SPEAKER;
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.setLoudSpeaker(true);
							buttonSpeaker.setSelected(true);
							if (dtmfLaunched && mView != null) {
								final Button s = (Button) mView.findViewById(R.id.speaker_button);
								s.setSelected(true);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			else { // speaker
				audio_route = AR_HANDSET;
				try {
					if (ciceroPhoneService != null) {
						ciceroPhoneService.setLoudSpeaker(false);
						buttonSpeaker.setSelected(false);
						if (dtmfLaunched && mView != null) {
							final Button s = (Button) mView.findViewById(R.id.speaker_button);
							s.setSelected(false);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if (v.getId() == R.id.mute_button) {
			if (!callIsOnMute) {
				callIsOnMute = true;
				try {
					if (ciceroPhoneService != null) {
						ciceroPhoneService.setMute(true);
						buttonMute.setSelected(true);
						if (dtmfLaunched && mView != null) {
							final Button m = (Button) mView.findViewById(R.id.mute_button);
							m.setSelected(true);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				callIsOnMute = false;
				try {
					if (ciceroPhoneService != null) {
						ciceroPhoneService.setMute(false);
						buttonMute.setSelected(false);
						if (dtmfLaunched && mView != null) {
							final Button m = (Button) mView.findViewById(R.id.mute_button);
							m.setSelected(false);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if (v.getId() == R.id.bt_button) {
			if (buttonBT != null) {
				if (buttonBT.isSelected()) {
					audio_route = AR_HANDSET;
					buttonBT.setSelected(false);
					btUtils.setBluetoothOn(false);
				} else {
					btUtils.setBluetoothOn(true);
					audio_route = AR_HEADSET;
					buttonBT.setSelected(true);
					if(buttonSpeaker != null){
						try {
							if (ciceroPhoneService != null) {
								ciceroPhoneService.setLoudSpeaker(false);
								buttonSpeaker.setSelected(false);
								if (dtmfLaunched && mView != null) {
									final Button s = (Button) mView.findViewById(R.id.speaker_button);
									s.setSelected(false);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

				}
			}
		} else if (v.getId() == R.id.keypad_button) {
			setUpDTMFButton();
		} else if (v.getId() == R.id.end_call) {
			// Ending is skipped for an unnumbered line or one already disconnecting or idle. An
			// incoming call still dialing or ringing is rejected instead of ended.
			if (currentLine.getLineID() > 0
					&& (lineState != TLineStatus.ELineStatusDisconnecting
							.ordinal()) && (lineState != TLineStatus.ELineStatusIdle.ordinal())) {
				try {
					if (ciceroPhoneService != null) {
						if (callType == ECallDirectionIncoming.ordinal()
								&& (lineState == ELineStatusDialling.ordinal() || lineState == ELineStatusRinging
										.ordinal())) {
							ciceroPhoneService.reject(currentLine.getLineID());
							userEndedCall = true;
						} else {
							ciceroPhoneService.endCall(currentLine.getLineID());
							userEndedCall = true;
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns true, so long presses on the views that use this listener are consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.end_call) {

		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the keypad popup if it is open. The method still returns false.
			if (dtmfLaunched) {
				mPopupWindow.dismiss();
				dtmfLaunched = false;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
            // Volume keys adjust the voice-call stream and are consumed only when connected, in
            // early media or ringing. Otherwise they fall through unhandled.
            if( callConnected || onEarlyMedia|| gotRinging){
			    audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		        return true;
            }
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
            if( callConnected || onEarlyMedia|| gotRinging ){
			    audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
			    return true;
	        }
			break;
		}
		return false;

	}

	/**
	 * Binds the button fields to the views of the current layout and attaches this activity as
	 * their click listener. It must run after every setContentView of the call screen. Video, add
	 * call and Bluetooth are null-checked because a layout may lack them.
	 */
	private void setClickListeners() {

		buttonHold = (Button) findViewById(R.id.hold_button);
		buttonHold.setOnClickListener(this);
		buttonHold.setTypeface(tfLight);
		textHold = (TextView) findViewById(R.id.hold_text);
		textHold.setTypeface(tfLight);
		buttonSpeaker = (Button) findViewById(R.id.speaker_button);
		buttonSpeaker.setOnClickListener(this);
		buttonSpeaker.setTypeface(tfLight);
		buttonMute = (Button) findViewById(R.id.mute_button);
		buttonMute.setOnClickListener(this);
		buttonMute.setTypeface(tfLight);
		buttonKeypad = (Button) findViewById(R.id.keypad_button);
		buttonKeypad.setOnClickListener(this);
		buttonKeypad.setTypeface(tfLight);
		buttonEndCall = (Button) findViewById(R.id.end_call);
		buttonEndCall.setOnClickListener(this);
		buttonEndCall.setTypeface(tfLight);
		buttonVideo = (Button) findViewById(R.id.video_button);
		if (buttonVideo != null) {
			buttonVideo.setOnClickListener(this);
			buttonVideo.setTypeface(tfLight);
		}
		buttonAddCall = (Button) findViewById(R.id.add_call_button);
		if (buttonAddCall != null) {
			buttonAddCall.setOnClickListener(this);
			buttonAddCall.setTypeface(tfLight);
			if(!settingsInstance.getConcurrentCallsEnabled()){
				buttonAddCall.setEnabled(false);
			}
		}
		buttonBT = (Button) findViewById(R.id.bt_button);
		if (buttonBT != null) {
			buttonBT.setOnClickListener(this);
			buttonBT.setTypeface(tfLight);
			if (isBTconnected) {
				if (!btUtils.isBluetoothOn()) {
					btUtils.setBluetoothOn(true);
					audio_route = AR_HEADSET;
					buttonBT.setSelected(true);
				}
			}
		}
	}
	

	/**
	 * Fills the name, number label and photo for phoneNumber. It uses the contacts match if there
	 * is one, then the line's display name or the voicemail label, and finally a placeholder.
	 */
	private void setUpContactPic() {
		ContentResolver localContentResolver = getContentResolver();
		Cursor contactLookupCursor = null;
		// Empty numbers, the "-1" and "-2" markers and the listed anonymous or withheld prefixes
		// skip the lookup and fall through to the placeholder branch.
		if (phoneNumber != null
				&& !phoneNumber.isEmpty()
				&& !phoneNumber.equals("-1")
				&& !phoneNumber.equals("-2")
				&& !phoneNumber.equals("Anonymous")
				&& !phoneNumber.startsWith("Unavailable")
				&& !phoneNumber.startsWith("Private number")
				&& !phoneNumber.startsWith("Dolt nummer")
				&& !phoneNumber
						.startsWith("Ok\u0102\u201e\u00e2\u20ac\u0161\u0102\u201a\u00c2\u00a4nt nummer")) {

			String pNum = phoneNumber;
			String[] pps = { ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup._ID,
					PhoneLookup.TYPE,
					PhoneLookup.LABEL, };
			// The photo thumbnail column is requested only on API 11 and later.
			if (Build.VERSION.SDK_INT >= 11)
				pps = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID,
						PhoneLookup.TYPE,
						PhoneLookup.LABEL,
						PhoneLookup.PHOTO_THUMBNAIL_URI };
			contactLookupCursor = localContentResolver.query(Uri
					.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(pNum)), pps, null, null, null);
		}

		if (contactLookupCursor != null) {

			if (contactLookupCursor.moveToFirst()) {
				String localObject = contactLookupCursor
						.getString(contactLookupCursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				long localContactLookup = contactLookupCursor
						.getLong(contactLookupCursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

				// The label and type are read by position, so they depend on the projection order
				// above. A known type replaces the custom label with a localized one.
				String lbl = contactLookupCursor.getString(3);
				int type = contactLookupCursor.getInt(2);
				String lp = "";
				if (lbl != null)
					lp = lbl;
				switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					lp = getString(R.string.call_home_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					lp = getString(R.string.call_mobile_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					lp = getString(R.string.call_work_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					lp = getString(R.string.call_work_mobile_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
					lp = getString(R.string.call_assistant_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
					lp = getString(R.string.call_car_disp);
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					lp = getString(R.string.call_company_disp);
					break;
				}

				image = (ImageView) findViewById(R.id.ImageView01);
				Uri contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, localContactLookup);
				// The avatar is sized to the image view's measured size, with the default picture
				// if none loads.
				bitmap = BitmapHelper.loadAvatarDrawableFromCursorWithDimensions(
						this, contactLookupCursor,
						image.getMeasuredWidth(),
						image.getMeasuredHeight());
				if (bitmap == null) {
					image.setImageResource(R.drawable.contact_pic);
				} else {
					image.setImageBitmap(bitmap);
				}

				tvContactName = (TextView) findViewById(R.id.phonename);
				tvContactName.setText(DiallerHelper.localizeNum(this, localObject));
				tvContactName.setTypeface(tfBold);

				tvPhoneNumber = (TextView) findViewById(R.id.telephonenumber);
				tvPhoneNumber.setText(lp + " " + currentLine.getPhoneNumber());
				tvPhoneNumber.setTypeface(tfLight);
				numberResolvedToContact = true;

			} else {
				image = (ImageView) findViewById(R.id.ImageView01);
				image.setImageResource(R.drawable.contact_pic);
				String temp = "";
				// With no contact match, a non-empty display name wins, and an empty one shows the
				// number. With no display name, the voicemail number shows the voicemail label;
				// otherwise the number or the unknown text is shown.
				if (currentLine.getDisplayName() != null) {
					if (currentLine.getDisplayName().equals(""))
						temp = currentLine.getPhoneNumber();
					else
						temp = currentLine.getDisplayName();
				} else {
					String num = currentLine.getPhoneNumber();
					if (num != null
							&& num.compareTo(settingsInstance.getVoIPVoicemailNum()) == 0) {
						temp = getString(R.string.voicemail_menu);
						tvPhoneNumber = (TextView) findViewById(R.id.telephonenumber);
						tvPhoneNumber.setText(currentLine.getPhoneNumber());
						tvPhoneNumber.setTypeface(tfLight);
						numberResolvedToContact = true;
					} else if (num != null)
						temp = currentLine.getPhoneNumber();
					else
						temp = getString(R.string.unknown_number_text);
				}

				tvContactName = (TextView) findViewById(R.id.phonename);
				tvContactName.setText(DiallerHelper.localizeNum(this, temp));
				tvContactName.setTypeface(tfBold);
			}
			contactLookupCursor.close();

		} else {
			// A "-2" number shows the hidden-number text, and anything else that skipped the
			// lookup shows the unknown-number text.
			tvContactName = (TextView) findViewById(R.id.phonename);
			if (phoneNumber != null) {
				if (phoneNumber.equals("-2"))
					tvContactName.setText(getString(R.string.hidden_number_text));
				else
					tvContactName
							.setText(getString(R.string.unknown_number_text));
			} else
				tvContactName.setText(getString(R.string.unknown_number_text));
			tvContactName.setTypeface(tfBold);
			image = (ImageView) findViewById(R.id.ImageView01);
			image.setImageResource(R.drawable.contact_pic);
		}

	}

	/**
	 * Base of the first stopwatch tick. It lets the shown duration continue across layout rebuilds
	 * that create a new Chronometer.
	 */
	long savedBase = 0;

	private void startStopWatch() {

		// Restores the saved base on restart unless a concurrent call was just dropped. The tick
		// text below always measures from savedBase.
		if (!droppingConcurrentCall && savedBase != 0) {
			stopWatch.setBase(savedBase);
			droppingConcurrentCall = false;
		}

		stopWatch
				.setOnChronometerTickListener(new OnChronometerTickListener() {

					@Override
					public void onChronometerTick(Chronometer arg0) {
						if (savedBase == 0) {
							savedBase = arg0.getBase();
						}
						// For example, 754 seconds since savedBase gives minutes 12 and 754 % 60 =
						// 34, so the text is "12:34". 65 seconds gives "01:05". The four branches
						// pad the minutes and seconds separately.
						secondsT = (SystemClock.elapsedRealtime() - savedBase) / 1000;
						minutes = (int) (secondsT / 60);

						if (minutes < 10 && secondsT % 60 < 10) {
							timerText = ("0" + secondsT / 60 + ":0" + secondsT % 60);
						} else if (minutes < 10 && secondsT % 60 >= 10) {
							timerText = ("0" + secondsT / 60 + ":" + secondsT % 60);
						} else if (minutes >= 10 && secondsT % 60 >= 10) {
							timerText = ("" + secondsT / 60 + ":" + secondsT % 60);
						} else if (minutes >= 10 && secondsT % 60 < 10) {
							timerText = ("" + secondsT / 60 + ":0" + secondsT % 60);
						}

						TextView tv = (TextView) findViewById(R.id.call_duration);
						tv.setText(timerText);
					}
				});
		stopWatch.start();
	}

	private void stopStopWatch() {
		stopWatch.stop();
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * When the proximity value is below 1 during a connected call, not during a second incoming or
	 * dialing call, the screen goes full-screen under a display-sized blank popup. Any other
	 * reading removes it.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values[0] < 1 && callConnected) {
			if (!incomingConcurrentCall && !inConcurrentDialing
					&& callConnected) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				LayoutInflater inflater = getLayoutInflater();
				mViewBlank = inflater.inflate(R.layout.blank,
						(ViewGroup) findViewById(R.id.blankpopup));
				mPopupWindowBlank = new PopupWindow(mViewBlank, getWindow()
						.getWindowManager().getDefaultDisplay().getWidth(),
						getWindow().getWindowManager().getDefaultDisplay()
								.getHeight(), false);
				View content = getWindow().findViewById(android.R.id.content);
				if (lineObjects.size() == 1) {
					mPopupWindowBlank.showAtLocation(content, Gravity.CENTER, 0,
							0);
				} else {
					mPopupWindowBlank.showAtLocation(content, Gravity.CENTER, 0,
							0);
				}
			}

		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mPopupWindowBlank != null)
				mPopupWindowBlank.dismiss();
		}
	}

	/**
	 * Stores the contact name and number label on the given line for the concurrent-calls list.
	 * Unlike setUpContactPic, it changes no views and does not request a photo.
	 */
	private void resolveContactForCall(LineObject line) {
		if (line != null) {

			ContentResolver localContentResolver = getContentResolver();
			Cursor contactLookupCursor = localContentResolver.query(Uri
					.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(line.getPhoneNumber())),
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.PhoneLookup._ID,
							PhoneLookup.TYPE, PhoneLookup.LABEL, }, null,
					null, null);

			if (contactLookupCursor != null) {

				if (contactLookupCursor.moveToFirst()) {
					String localObject = contactLookupCursor
							.getString(contactLookupCursor
									.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
					if (localObject != null)
						line.setContactName(localObject);

					long localContactLookup = contactLookupCursor
							.getLong(contactLookupCursor
									.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

					String lbl = contactLookupCursor.getString(3);
					int type = contactLookupCursor.getInt(2);
					// The label stays the contact's custom label, possibly null, unless the type
					// is one of the known kinds.
					String lp = lbl;
					switch (type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						lp = getString(R.string.call_home_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						lp = getString(R.string.call_mobile_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						lp = getString(R.string.call_work_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
						lp = getString(R.string.call_car_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
						lp = getString(R.string.call_company_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						lp = getString(R.string.call_work_mobile_disp);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
						lp = getString(R.string.call_assistant_disp);
						break;
					}

					line.setLabel(lp);

					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, localContactLookup);
				}
			}
			if (contactLookupCursor != null) {
				contactLookupCursor.close();
			}
		}
	}

	/**
	 * Tapping row 0 or row 1 resumes that call and holds the other, using the same steps as the
	 * swap button. It sets callNumber so the next swap goes the other way.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		switch (arg2) {
		case 0:
			try {
				LineObject tempLine0 = getLine(0);
				LineObject tempLine1 = getLine(1);
				if (tempLine1 != null) {
					ciceroPhoneService.endHold(tempLine0.getLineID());
					ciceroPhoneService.hold(tempLine1.getLineID());
					tempLine0.setLineState(TLineStatus.ELineStatusConnected
							.ordinal());
					tempLine1.setLineState(TLineStatus.ELineStatusHold
							.ordinal());
					callNumber = 1;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				LineObject tempLine0 = getLine(0);
				LineObject tempLine1 = getLine(1);
				if (tempLine1 != null) {
					ciceroPhoneService.endHold(tempLine1.getLineID());
					ciceroPhoneService.hold(tempLine0.getLineID());
					tempLine1.setLineState(TLineStatus.ELineStatusConnected
							.ordinal());
					tempLine0
							.setLineState(TLineStatus.ELineStatusHold.ordinal());
					callNumber = 0;
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		callsAdapter.notifyDataSetInvalidated();
		callsAdapter.notifyDataSetChanged();
	}

	/**
	 * Shared by the swap button and onItemClick, with values 0 and 1.
	 */
	int callNumber = 0;

	/**
	 * Shows the keypad as a popup over the content view and wires each key. A key appends its
	 * character, plays a 100 ms local tone and sends a code to the service. Mute, speaker and add
	 * call reuse onClick.
	 */
	private void setUpDTMFButton() {
		LayoutInflater inflater = getLayoutInflater();
		final TextView ds;
		mView = inflater.inflate(R.layout.incalldtmfpopup,
				(ViewGroup) findViewById(R.id.dtmfpopup));
		View content = getWindow().findViewById(android.R.id.content);
		int heightReduction = 5;
		int upwardShift = 0;
		if(KeypadActivity.isTablet(this)){
			heightReduction = 0;
			upwardShift = 12;
		}
		int top = content.getTop();
		int topPadding = content.getPaddingTop();
		int width = content.getWidth();
		int height = content.getHeight() - heightReduction;			
		// On a phone with content height 800, top 0 and top padding 24, the popup becomes height
		// 771 and is placed 24 px down. On a tablet nothing is trimmed and the popup is shifted 12
		// px up.
		if(top == 0 && topPadding > 0){
			top = topPadding;
			height = height - topPadding;
		}
		mPopupWindow = new PopupWindow(mView, width, height, false);
		mPopupWindow.showAtLocation(content, Gravity.CENTER, 0, top - upwardShift);
		dtmfLaunched = true;

		ds = (TextView) mView.findViewById(R.id.dtmf_stream);

		// Digit keys send their own value as the DTMF code.
		final Button dtmf_1 = (Button) mView.findViewById(R.id.keypad_1);
		dtmf_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ds.append("1");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				// Each press replaces the previous ToneGenerator, so quick presses cut the last
				// tone short instead of stacking.
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_1, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_2 = (Button) mView.findViewById(R.id.keypad_2);
		dtmf_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("2");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_2, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		final Button dtmf_3 = (Button) mView.findViewById(R.id.keypad_3);
		dtmf_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ds.append("3");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_3, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 3);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_4 = (Button) mView.findViewById(R.id.keypad_4);
		dtmf_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("4");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_4, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 4);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		final Button dtmf_5 = (Button) mView.findViewById(R.id.keypad_5);
		dtmf_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("5");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_5, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 5);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		final Button dtmf_6 = (Button) mView.findViewById(R.id.keypad_6);
		dtmf_6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ds.append("6");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_6, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 6);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_7 = (Button) mView.findViewById(R.id.keypad_7);
		dtmf_7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("7");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_7, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 7);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		final Button dtmf_8 = (Button) mView.findViewById(R.id.keypad_8);
		dtmf_8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ds.append("8");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_8, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 8);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_9 = (Button) mView.findViewById(R.id.keypad_9);
		dtmf_9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("9");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_9, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 9);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_asterisk = (Button) mView
				.findViewById(R.id.keypad_asterisk);
		dtmf_asterisk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("*");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				// The star key sends code 10.
				tg.startTone(ToneGenerator.TONE_DTMF_S, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 10);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_0 = (Button) mView.findViewById(R.id.keypad_0);
		dtmf_0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("0");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				tg.startTone(ToneGenerator.TONE_DTMF_0, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_hash = (Button) mView
				.findViewById(R.id.keypad_hash);
		dtmf_hash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ds.append("#");
				if (tg != null) {
					tg.stopTone();
					tg.release();
					tg = null;
				}
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
				// The hash key sends code 11.
				tg.startTone(ToneGenerator.TONE_DTMF_P, 100);
				try {
					if (ciceroPhoneService != null)
						ciceroPhoneService.sendDTMF(
								currentLine.getLineID(), 11);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		final Button dtmf_hide = (Button) mView
				.findViewById(R.id.keypad_button);
		dtmf_hide.setTypeface(tfLight);
		dtmf_hide.setSelected(true);
		// The keypad button inside the popup closes it.
		dtmf_hide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				dtmfLaunched = false;
			}
		});
		final Button dtmf_end = (Button) mView.findViewById(R.id.end_call);
		dtmf_end.setTypeface(tfLight);
		// Closes the popup, then ends currentLine under the same guards as the main end button,
		// without the reject case.
		dtmf_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				dtmfLaunched = false;
				if (currentLine.getLineID() > 0
						&& (lineState != TLineStatus.ELineStatusDisconnecting
								.ordinal()) && (lineState != TLineStatus.ELineStatusIdle
								.ordinal())) {
					try {
						if (ciceroPhoneService != null)
							ciceroPhoneService.endCall(currentLine
									.getLineID());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

		final Button dtmf_mute = (Button) mView.findViewById(R.id.mute_button);
		dtmf_mute.setTypeface(tfLight);
		// These use the main onClick because they share ids with the call-screen buttons. That is
		// why onClick also refreshes mView's buttons.
		dtmf_mute.setOnClickListener(this);
		dtmf_mute.setSelected(callIsOnMute);

		final Button dtmf_Speaker = (Button) mView
				.findViewById(R.id.speaker_button);
		dtmf_Speaker.setTypeface(tfLight);
		dtmf_Speaker.setOnClickListener(this);
		dtmf_Speaker.setSelected(audio_route == AR_SPEAKER);

		final Button dtmf_addcall = (Button) mView
				.findViewById(R.id.add_call_button);
		// Add call is always disabled inside the keypad popup.
		dtmf_addcall.setEnabled(false);
		dtmf_addcall.setTypeface(tfLight);
		dtmf_addcall.setOnClickListener(this);

		dtmf_bt = (Button) mView.findViewById(R.id.bt_button);
		dtmf_bt.setTypeface(tfLight);
		dtmf_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dtmf_bt != null) {
					if (dtmf_bt.isSelected()) {
						audio_route = AR_HANDSET;
						dtmf_bt.setSelected(false);
						btUtils.setBluetoothOn(false);
					} else {
						btUtils.setBluetoothOn(true);
						audio_route = AR_HEADSET;
						dtmf_bt.setSelected(true);
						dtmf_Speaker.setSelected(false);
					}
				}
			}
		});
		// The popup's Bluetooth button shows selected only if Bluetooth was reported as connected,
		// btUtils allows Bluetooth and reports it on.
		if (dtmf_bt != null && isBTconnected) {
			if (btUtils.canBluetooth()) {
				dtmf_bt.setEnabled(true);
				if (btUtils.isBluetoothOn()) {
					dtmf_bt.setSelected(true);
				}
			}
		}
	}
	/**
	 * Callback from btUtils when Bluetooth goes on or off. It records the state and selects the
	 * matching button in every layout that has one, but enables buttons only when connected and
	 * on, and never disables them here.
	 */
	@Override
	public void BlueToothSetOnOff(boolean OnOff) {
		isBTconnected = OnOff;
		if (buttonBT != null) {
			if (callConnected) {
				if (OnOff)
					buttonBT.setEnabled(OnOff);
			}
			buttonBT.setSelected(OnOff);
		}
		if (dtmf_bt != null) {
			if (callConnected) {
				if (OnOff)
					dtmf_bt.setEnabled(OnOff);
			}
			dtmf_bt.setSelected(OnOff);
		}

		if (btCall != null) {
			if (callConnected) {
				if (OnOff)
					btCall.setEnabled(OnOff);
			}
			btCall.setSelected(OnOff);
		}
		// Losing Bluetooth while routed to it falls back to the handset with the loudspeaker off.
		if (!OnOff && audio_route == AR_HEADSET) {
			audio_route = AR_HANDSET;
			try {
				if (ciceroPhoneService != null) {
					ciceroPhoneService.setLoudSpeaker(false);
					buttonSpeaker.setSelected(false);
					buttonSpeaker.setText(R.string.call_screen_speaker);
					if (dtmfLaunched && mView != null) {
						final Button s = (Button) mView.findViewById(R.id.speaker_button);
						s.setSelected(false);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the line at idx, or null if the list is too short. For example, with one call
	 * getLine(1) is null, which sends the accept and decline listeners down their single-line
	 * branch.
	 */
	private LineObject getLine(int idx) {
		if (lineObjects.size() > idx) {
			LineObject object = lineObjects.get(idx);
			if (object != null)
				return object;
		}
		return null;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
	}
    /**
     * Receives the camera screen's requests and applies them as if the matching button on this
     * screen had been pressed. This way mute, speaker, Bluetooth and hang-up stay in step between
     * the two screens.
     */
    public class CameraChangeReceiver extends BroadcastReceiver {
		int aID = 0;

		@Override
		public void onReceive(Context context, Intent intent) {

			// Ends the line id carried in the extras if it is above 0 and the call is not already
			// disconnecting or idle.
			if (intent.getAction().equals("com.cicero.cameraend")) {

				Bundle extras = intent.getExtras();

				if (extras != null) {
					aID = extras.getInt("cicero_camera_lineID");

					if (aID > 0
							&& (lineState != TLineStatus.ELineStatusDisconnecting
									.ordinal())
							&& (lineState != TLineStatus.ELineStatusIdle
									.ordinal())) {
						try {
							if (ciceroPhoneService != null)
								ciceroPhoneService.endCall(aID);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (intent.getAction().equals("com.cicero.camera_headset")) {
				// Toggles Bluetooth exactly as the main Bluetooth button does, turning the
				// loudspeaker off when Bluetooth is turned on.
				if (buttonBT != null) {
					if (buttonBT.isSelected()) {
						audio_route = AR_HANDSET;
						buttonBT.setSelected(false);
						btUtils.setBluetoothOn(false);
					} else {
						btUtils.setBluetoothOn(true);
						audio_route = AR_HEADSET;
						buttonBT.setSelected(true);
						if(buttonSpeaker != null){
							try {
								if (ciceroPhoneService != null) {
									ciceroPhoneService.setLoudSpeaker(false);
									buttonSpeaker.setSelected(false);
									if (dtmfLaunched && mView != null) {
										final Button s = (Button) mView.findViewById(R.id.speaker_button);
										s.setSelected(false);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else if (intent.getAction().equals("com.cicero.cameramute")) {
				Bundle extras = intent.getExtras();

				if (extras != null) {
					// Toggles mute regardless of which line id the broadcast carries.
					aID = extras.getInt("cicero_camera_lineID");

					if (!callIsOnMute) {
						callIsOnMute = true;
						try {
							if (ciceroPhoneService != null) {
								ciceroPhoneService.setMute(true);
								buttonMute.setSelected(true);
								if (dtmfLaunched && mView != null) {
									final Button m = (Button) mView
											.findViewById(R.id.mute_button);
									m.setSelected(true);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						callIsOnMute = false;
						try {
							if (ciceroPhoneService != null) {
								ciceroPhoneService.setMute(false);
								buttonMute.setSelected(false);
								if (dtmfLaunched && mView != null) {
									final Button m = (Button) mView
											.findViewById(R.id.mute_button);
									m.setSelected(false);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

			} else if (intent.getAction().equals(
					"com.cicero.camera_loudspeaker")) {
				// Toggles between loudspeaker and handset, and mirrors the state onto the main and
				// keypad speaker buttons.
				if ((audio_route != AR_SPEAKER)) {
					audio_route = AR_SPEAKER;
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.setLoudSpeaker(true);
							buttonSpeaker.setSelected(true);
							buttonSpeaker
									.setText(R.string.call_screen_speaker);
							if (dtmfLaunched && mView != null) {
								final Button s = (Button) mView.findViewById(R.id.speaker_button);
								s.setSelected(true);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					audio_route = AR_HANDSET;
					try {
						if (ciceroPhoneService != null) {
							ciceroPhoneService.setLoudSpeaker(false);
							buttonSpeaker.setSelected(false);
							buttonSpeaker
									.setText(R.string.call_screen_speaker);
							if (dtmfLaunched && mView != null) {
								final Button s = (Button) mView.findViewById(R.id.speaker_button);
								s.setSelected(false);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} else if (intent.getAction().equals("com.cicero.video_active")) {
				// Passes the camera screen's video_active flag to the service, but only if the
				// broadcast has extras.
				try {
					if (ciceroPhoneService != null) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							video_active = bundle.getBoolean("video_active");
							ciceroPhoneService.setVideoActive(video_active);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Re-enables the keyguard off the main thread. The disconnect and teardown paths start it
	 * once, and set isKeyguardUp so that it does not run again.
	 */
	private class EnableKeyGuardTask extends AsyncTask <String, Void, Void>{

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(String... params) {
			kgl.reenableKeyguard();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
	
	
}
