/*
 * Shows the camera preview and remote video for the call on line lineID, handing both SurfaceViews
 * to native code through ConfigureVideoCall and setting the media direction through
 * ChangeVideoDirection. video_state holds that direction as one of InCallActivity's SMT_ values
 * and is changed by the swap button, by broadcasts handled in LineChangeReceiver and by the
 * lifecycle. onPause drops the sending half (SENDRECV becomes RECVONLY, SENDONLY becomes INACTIVE)
 * and sets sending_paused, and a later onResume restores it. StopVideo and the INACTIVE broadcast
 * end the screen, setting finishing so teardown in StopVideo and onPause runs at most once. The
 * button row is shown or hidden by a slide animation on each touch, and is hidden two seconds
 * after creation.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BTUtils;
import com.fenmeria.utils.BTUtilsInterface;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.GlobalData;

import org.webrtc.videoengine.ViERenderer;
import org.webrtc.videoengine.ViESurfaceRenderer;

public class CameraActivity extends Activity implements View.OnTouchListener, View.OnClickListener, Animation.AnimationListener, BTUtilsInterface 
{
	/**
	 * Non-null only while registered; onResume registers it and onPause unregisters it and clears
	 * it, so a resume after a pause registers it again.
	 */
	LineChangeReceiver receiver = null;
	Settings settingsInstance = null;
	Button buttonOff, buttonMute, buttonSpeaker, buttonKeypad, buttonAddCall, buttonEnd, buttonHeadset, buttonSwap;
	/**
	 * Line of the call, from the "cicero_line_id" extra; passed to every native call and to the
	 * mute and end broadcasts.
	 */
	int lineID = 0;
	/**
	 * True while the button row counts as shown; onTouch, callDelayedSlide and the receiver read
	 * it to pick between animateIn and animateOut.
	 */
	boolean buttonsDisplayed = true;
	boolean isCallOnMute = false;
	static int cameraInstance = 1;
	BTUtils btUtils;
	RelativeLayout relTouch;
	TableLayout rowOfButtons;
	Typeface tfLight;
	TextView videoFeed;
	/**
	 * Time in milliseconds of the last accepted swap press, used for the 2000 ms debounce in
	 * onClick.
	 */
	long lastVideoSwitch = 0;
	/**
	 * True until the first onResume ends, so the resume that follows onCreate does not redo what
	 * StartVideo has just done.
	 */
	boolean starting = true;
	/**
	 * Set once the screen is being closed; StopVideo and onPause skip their teardown when it is
	 * already set.
	 */
	boolean finishing = false;
	/**
	 * Current media direction; starts from the "video_state" extra and is INACTIVE when there are
	 * no extras.
	 */
	int video_state = InCallActivity.SMT_INACTIVE;
	/**
	 * Set by onPause when it removes the sending direction, so onResume knows to put it back
	 * rather than close the screen.
	 */
	boolean sending_paused = false;
	
	 /**
	  * Created in onCreate, held only between onResume and onPause, so the screen stays on while
	  * the video is in front.
	  */
	 protected PowerManager.WakeLock mWakeLock;

	private AudioManager audio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		settingsInstance = (Settings)Customization.getSingletonClassInstance
				(this, R.string.customization_com_fenmeria_settingsstoragelib_Settings, 
				 				null, null);

		
	    // Picks the layout from the orientation at start; onConfigurationChanged makes the same
	    // choice on later changes.
	    Configuration newConfig = this.getResources().getConfiguration();
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
	    {
	    	setContentView(R.layout.video_screen);
	    } else {
	    	setContentView(R.layout.video_screen_landscape);
	    }
    
    	audio = (AudioManager)getSystemService(AUDIO_SERVICE);
	    
	    boolean change_direction = false;
		// Without extras the line stays 0, the state INACTIVE and the route AR_HANDSET, the
		// field's initializer.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			lineID = extras.getInt("cicero_line_id");
			isCallOnMute = extras.getBoolean("is_call_on_mute");
			video_state = extras.getInt("video_state");
			change_direction = extras.getBoolean("change_direction");
			audio_route = extras.getInt("audio_route");
			
			LogCat.d("CameraActivity", "video_state:: " + video_state, 0);
		}
		
		
		tfLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
      
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CiceroCamera");
        
        btUtils = new BTUtils();
        btUtils.init(getApplicationContext(), this);

        
		// Clears the stored alternate-camera flag; the buttonOff handler flips it each time
		// SwitchCamera returns 0.
		UserSettings.setUseAltCam(false);

		// Must run after tfLight and btUtils are set, since it uses both, and before StartVideo,
		// which sets buttonSwap's background.
		refreshButtons();
		
		// Below API 11 an extra renderer view is also made through ViERenderer; from 11 on only
		// plain SurfaceViews are made.
		if (Build.VERSION.SDK_INT < 11) 
		{
			 LogCat.d("CameraActivity", "CreateLocalRenderer ", 0);
			 localSurfaceView = new SurfaceView(this);  
			 localSurfaceViewCam = ViERenderer.CreateRenderer(this);
		} 
		else 
		{ 
			LogCat.d("CameraActivity", "CreatelRenderer ", 0);
			localSurfaceView = new SurfaceView(this);         
		}
		
		remoteSurfaceView = new SurfaceView(this);
		// Places the local surface above the remote one, so the preview stays visible where the
		// two overlap.
		localSurfaceView.setZOrderMediaOverlay(true);
 
		// Here localSurface is still null, because only UpdateViews assigns it, so StartVideo
		// skips attaching the preview and UpdateViews(true) below attaches both surfaces.
		StartVideo(change_direction);

		UpdateViews(true);
		
		callDelayedSlide();

		SetVideoActive(true);
	}
	
    @Override
	protected void onResume() 
	{
	    super.onResume();
	    mWakeLock.acquire();
	      
	    // The four actions handled by LineChangeReceiver; with the permission argument, only
	    // broadcasts from senders holding that permission are delivered.
	    IntentFilter filter = new IntentFilter("com.cicero.endthecamera");
   		filter.addAction("com.cicero.video_stream_change");
   		filter.addAction("com.cicero.incomingCall");
   		filter.addAction("com.cicero.service.camera_loudspeaker");
	    if (receiver == null)
	    {
	    	 receiver = new LineChangeReceiver();
	    	 this.registerReceiver(receiver, filter, "com.fenmeria.supra.permission.INTERNAL_BROADCAST", null);
	    }
	      
	    // On later resumes, rebuilds what onPause took down. Example: SENDRECV, pause, RECVONLY
	    // with sending_paused, resume, surfaces reattached and direction back to SENDRECV.
	    if (!starting)
	    {    
		    switch (video_state)
			{
			// onPause leaves neither of these states behind, so there is nothing to restore; they
			// are only logged.
			case InCallActivity.SMT_SENDRECV:
				LogCat.d("CameraActivity", "aaaa z", 0);
				break;
			case InCallActivity.SMT_SENDONLY:
				LogCat.d("CameraActivity", "aaaa cc", 0);
				break;
			case InCallActivity.SMT_RECVONLY:
				LogCat.d("CameraActivity", "aaaa y", 0);
				ConfigureVideoCall(lineID, localSurfaceView,
						remoteSurfaceView);

				UpdateViews(true);
				if (sending_paused)
				{
					sending_paused = false;
					video_state = InCallActivity.SMT_SENDRECV;
					ChangeVideoDirection(lineID, video_state);
				}
				break;
			// If onPause moved SENDONLY here, sending is restored; otherwise no video flows either
			// way and the screen closes.
			case InCallActivity.SMT_INACTIVE:
				LogCat.d("CameraActivity", "aaaaa x", 0);
				if (sending_paused)
				{
					video_state = InCallActivity.SMT_SENDONLY;
					sending_paused = false;
					ConfigureVideoCall(lineID, localSurfaceView,
							remoteSurfaceView);

					UpdateViews(true);
					ChangeVideoDirection(lineID, video_state);
				} 
				else
				{
					finishing = true;
					SetVideoActive(false);
					finish();
				}
				break;
			}
	    }
	
		starting = false;
	}
    
    /**
     * Looks the containers up again on each call because setContentView replaces them. With false
     * it detaches the surfaces; with true it adds each only to an empty container, since adding a
     * view that already has a parent would throw.
     */
    private void UpdateViews(boolean viewsOn)
    {
		LogCat.d("CameraActivity", "UpdateViews " + viewsOn, 0);

    	remoteSurface =  (LinearLayout)findViewById(R.id.camera_stream);
    	localSurface =  (LinearLayout)findViewById(R.id.camera_preview);
    	
    	if (!viewsOn)
    	{
    		if (localSurface != null)
    		{
    			localSurface.removeAllViews();
    		}
    		if (remoteSurface != null)
    		{
    			remoteSurface.removeAllViews();
    		}
    	}
    	else
    	{
    	    if (remoteSurface != null)
    	    {
    	    	if (remoteSurface.getChildCount() == 0)
    	    		remoteSurface.addView(remoteSurfaceView);
    	    	else
    	    		LogCat.d("CameraActivity", "UpdateViews remoteSurface already has a child", 0);
    	    }

    	    if (localSurface != null)
    	    {
    	    	if (localSurface.getChildCount() == 0)
    	    	{
    	    		localSurface.addView(localSurfaceView);
    	    		// The overlay order is set again after each re-add so the preview stays on
    	    		// top.
    	    		localSurfaceView.setZOrderMediaOverlay(true);
    	    	}
    	    	else
    	    		LogCat.d("CameraActivity", "UpdateViews localSurface already has a child", 0);
    	    }
    	}
    }
 
    @Override
    protected void onPause() 
    {
        super.onPause();

		LogCat.d("CameraActivity", "onPause", 0);
        
        // Skipped once teardown has begun, since StopVideo or the receiver have already
        // reconfigured the native side.
        if (!finishing)
	    {    
		    switch (video_state)
		    {
		    // Stops sending the camera while the screen is away but keeps receiving;
		    // sending_paused tells onResume to send again.
		    case InCallActivity.SMT_SENDRECV:
		    	LogCat.d("CameraActivity", "ssss z", 0);
				video_state = InCallActivity.SMT_RECVONLY;
				sending_paused = true;
				ChangeVideoDirection(lineID, video_state);
		    	break;
		    case InCallActivity.SMT_SENDONLY:
		    	LogCat.d("CameraActivity", "ssssss g", 0);
				video_state = InCallActivity.SMT_INACTIVE;
				sending_paused = true;
				ChangeVideoDirection(lineID, video_state);
		    	break;
		    case InCallActivity.SMT_RECVONLY:
				LogCat.d("CameraActivity", "ssss y", 0);
				break;
		    case InCallActivity.SMT_INACTIVE:
		    	LogCat.d("CameraActivity", "ssss x", 0);
		    	break;
		    }
			
	        // Surfaces are detached and the native side is configured with null views; the
	        // RECVONLY and INACTIVE branches of onResume configure them again.
	        UpdateViews(false);

            ConfigureVideoCall(lineID,
                    null,
                    null); 
	    }
        // Released only if held, as releasing a reference-counted lock that is not held throws.
        if (mWakeLock.isHeld()) 
        {
        	mWakeLock.release();
	    }
        if (receiver != null)
        {
        	this.unregisterReceiver(receiver);
        	receiver = null;
        }
     }




    /**
     * Each ACTION_DOWN on relTouch flips the button row; returning true consumes every touch
     * event.
     */
    public boolean onTouch(View view, MotionEvent event) {
    	if (!buttonsDisplayed && event.getAction() == MotionEvent.ACTION_DOWN)
    		animateIn();
    	else if (buttonsDisplayed && event.getAction() == MotionEvent.ACTION_DOWN)
    		animateOut();
    	
        return true;
        }
    
    public void onClick(View subview) 
    {
    	// Switches camera natively and, only when that returns 0, flips the stored flag to keep it
    	// in step with the camera in use.
    	if (subview.getId() == R.id.buttonOff)
    	{
    		if (SwitchCamera(lineID) == 0)
    		{
    			UserSettings.setUseAltCam(!UserSettings.getUseAltCam());
    		}
    	}
    	else if (subview.getId() == R.id.buttonSwap)
    	{
    		// Presses within 2000 ms of the last accepted one are ignored. Example: accepted at
    		// 10000, a press at 11500 is dropped (1500 < 2000), one at 12100 is accepted.
    		long now = System.currentTimeMillis();
    		if ((now - lastVideoSwitch) < 2000)
    			return;
    		lastVideoSwitch = now;
    		// The icon is chosen from the state before the switch: leaving RECVONLY means sending
    		// starts, so it turns green; any other state gets the plain icon.
    		if (video_state == InCallActivity.SMT_RECVONLY)
    		{
    			Drawable gridButton = getResources().getDrawable(R.drawable.cic_video_green);
    			buttonSwap.setBackgroundDrawable(gridButton);
    		}
    		else
    		{
    			Drawable gridButton = getResources().getDrawable(R.drawable.cic_video);
    			buttonSwap.setBackgroundDrawable(gridButton);
    		}
    		switch (video_state)
    		{
    		// Stops sending but keeps receiving, then puts the preview back into its container.
    		case InCallActivity.SMT_SENDRECV:
    			video_state = InCallActivity.SMT_RECVONLY;
    			ChangeVideoDirection(lineID, video_state);
    			if (localSurface != null)
    			{
    				localSurface.removeAllViews();
    				localSurface.addView(localSurfaceView);
    			}
    			
    			break;
    		// With nothing to receive, dropping the send side leaves no video, so the screen is
    		// closed and InCallActivity shown.
    		case InCallActivity.SMT_SENDONLY:
	    		LogCat.d("CameraActivity", "buttonOff y", 0);
    			StopVideo(false);
    			break;
    		// Starts sending again: the surfaces are detached, the native side reconfigured, and
    		// the direction changed only if configuration returned 0.
    		case InCallActivity.SMT_RECVONLY:
    			video_state = InCallActivity.SMT_SENDRECV;
    			
   				UpdateViews(false);

	    		int startRet = ConfigureVideoCall(lineID, localSurfaceView,
    		 			remoteSurfaceView);

	    		if (startRet == 0)
	       		{
	    			ChangeVideoDirection(lineID, video_state);
					// When sending starts while audio is on the handset, the route is recorded as
					// speaker and a broadcast asks for the loudspeaker.
					if (audio_route == InCallActivity.AR_HANDSET)
					{
						audio_route = InCallActivity.AR_SPEAKER;
						Intent intentSpeaker = new Intent();
						intentSpeaker.setAction("com.cicero.camera_loudspeaker");
						sendBroadcast(intentSpeaker);
					}
		   			UpdateViews(true);
	       		}
	       		else
	       		{
	       			LogCat.d("CameraActivity", "ConfigureVideoCall failed: " + startRet, 0); 
	       			// On failure the code is shown in a toast and the screen stays open.
	       			Toast.makeText(this, getString(R.string.video_init_failed) + "(" + startRet + ")", 
	   						Toast.LENGTH_LONG).show();
	       		}
    			break;
    		case InCallActivity.SMT_INACTIVE:
	    		LogCat.d("CameraActivity", "buttonOff x", 0);
    			StopVideo(false);
    			break;
    		}
    	}
    	else if (subview.getId() == R.id.buttonCameraMute)
        {
            // The mute request goes out with the line, and the button's selected state is flipped
            // at once, without waiting for a reply.
            Intent intent = new Intent();
        	intent.setAction("com.cicero.cameramute");
        	intent.putExtra("cicero_camera_lineID", lineID);
        	this.sendBroadcast(intent);
        	if (buttonMute.isSelected())
        		buttonMute.setSelected(false);
        	else 
        		buttonMute.setSelected(true);
        	
    	}
    	else if (subview.getId() == R.id.buttonCameraEnd)
        {
			LogCat.d("CameraActivity", "buttonCameraEnd", 0);
            // StopVideo(true) only finishes, without reconfiguring the native side or opening
            // InCallActivity; the broadcast carries the end request.
            Intent intentEnd = new Intent();
        	intentEnd.setAction("com.cicero.cameraend");
        	intentEnd.putExtra("cicero_camera_lineID", lineID);
        	this.sendBroadcast(intentEnd);
        	StopVideo(true);    		
        }
    	else if (subview.getId() == R.id.speaker_button)
        {
            // Only asks for the change; the button's selected state is set by the receiver's
            // com.cicero.service.camera_loudspeaker branch.
            Intent intentSpeaker = new Intent();
        	intentSpeaker.setAction("com.cicero.camera_loudspeaker");
        	this.sendBroadcast(intentSpeaker);
        }
      	else if (subview.getId() == R.id.add_call_button)
        {
      		// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the tab
      		// screen in the task.
      		GlobalData.inCall = false;
            Intent intentTabActivity = new Intent(this, 
                    Customization.getClassDefinition(this,
                    	R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
            intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentTabActivity);
        }
      	else if (subview.getId() == R.id.bt_button)
        {
            Intent intentBT = new Intent();
        	intentBT.setAction("com.cicero.camera_headset");
        	this.sendBroadcast(intentBT);
        }
    	
    }

    /**
     * Configures the native side with both surfaces for the current state and, when
     * change_direction is set, applies that state as the direction too. A nonzero return shows a
     * toast, broadcasts video inactive and finishes; in INACTIVE nothing happens.
     */
    void StartVideo(boolean change_direction)
    {
		int ret;
		LogCat.d("CameraActivity", "StartVideo", 0);
		
		switch (video_state)
		{
		case InCallActivity.SMT_SENDRECV:
		case InCallActivity.SMT_SENDONLY:
			LogCat.d("CameraActivity", "StartVideo ConfigureVideoCall lineID: " + lineID, 0);
			Drawable gridButton = getResources().getDrawable(R.drawable.cic_video_green);
			buttonSwap.setBackgroundDrawable(gridButton);
			// Nothing is received in SENDONLY, so the remote holder becomes ViESurfaceRenderer's
			// remote cover view and the local one is cleared, as the receiver does for the same
			// state.
			if (video_state == InCallActivity.SMT_SENDONLY)
			{
				ViESurfaceRenderer.remoteCoverView = remoteSurfaceView.getHolder();
				ViESurfaceRenderer.localCoverView = null;
			}
   			ret = ConfigureVideoCall(lineID, localSurfaceView,
 			 			remoteSurfaceView);
	       	if (ret == 0)
	       	{
	       		if (change_direction)
	       			ChangeVideoDirection(lineID, video_state);
			
	       		// localSurface is null on the call from onCreate, so re-adding the preview is then
	       		// left to UpdateViews(true).
	       		if (localSurface != null)
	       		{
	       			localSurface.removeAllViews();
	       			localSurface.addView(localSurfaceView);
	       		}	
	       	}
	       	else
	       	{
	       		LogCat.d("CameraActivity", "ConfigureVideoCall failed: " + ret, 0); 
	       		Toast.makeText(this, getString(R.string.video_init_failed) + "(" + ret + ")", 
						Toast.LENGTH_LONG).show();
	       		finishing = true;
				SetVideoActive(false);
	       		finish();
	       	}
       		break;
		case InCallActivity.SMT_RECVONLY:
       			ret = ConfigureVideoCall(lineID, localSurfaceView,
   		            		remoteSurfaceView);
       		if (ret == 0)
       		{
   				if (change_direction)
   				{
   					ChangeVideoDirection(lineID, video_state);
   				}
				
	       		if (localSurface != null)
	       		{
	       			localSurface.removeAllViews();
	       			localSurface.addView(localSurfaceView);
	       			// Inside the null check this is skipped on the call from onCreate;
	       			// refreshButtons has already set the plain icon for RECVONLY.
	       			Drawable gridButtonOrg = getResources().getDrawable(R.drawable.cic_video);
	    			buttonSwap.setBackgroundDrawable(gridButtonOrg);
	       		}

       		}
       		else
       		{
       			LogCat.d("CameraActivity", "ConfigureVideoCall failed: " + ret, 0); 
       			Toast.makeText(this, getString(R.string.video_init_failed) + "(" + ret + ")", 
   						Toast.LENGTH_LONG).show();
       			finishing = true;
   				SetVideoActive(false);
       			finish();
       		}
			break;
		}
    }
    
    /**
     * Runs once, as finishing is set first. With hangup it only finishes; without it, it also
     * clears the native views, sets the direction to INACTIVE and returns to InCallActivity.
     */
    void StopVideo(boolean hangup)
    {
    	if (!finishing)
    	{
  			finishing = true;
SetVideoActive(false);
    		video_state = InCallActivity.SMT_INACTIVE;
    		if (!hangup)
    		{
        		LogCat.d("CameraActivity", " StopVideo", 0); 
        		ConfigureVideoCall(lineID, null, null);
    			ChangeVideoDirection(lineID, video_state);

    			Intent intentInCallActivity = new Intent(CameraActivity.this, InCallActivity.class);
    			intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
    			// REORDER_TO_FRONT brings an existing InCallActivity to the front instead of
    			// stacking a new one.
    			intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(intentInCallActivity);        
 
    		}
			finish();
    	}
    }
    
    
    
    /**
     * Undoes the hiding done in refreshButtons: the row gets an opaque black background, every
     * button is made visible and the row slides up.
     */
    private void animateIn() 
    {
    	 findViewById(R.id.tableRowSelection).setBackgroundColor(0xff000000);
		findViewById(R.id.tableRowSelection).setVisibility(View.VISIBLE);
    	 findViewById(R.id.lowBanner).setVisibility(View.VISIBLE);

    	 findViewById(R.id.buttonOff).setVisibility(View.VISIBLE);
    	 findViewById(R.id.buttonSwap).setVisibility(View.VISIBLE);
    	 findViewById(R.id.tableRow1).setVisibility(View.VISIBLE);

    	 findViewById(R.id.add_call_button).setVisibility(View.VISIBLE);
    	 findViewById(R.id.keypad_button).setVisibility(View.VISIBLE);
    	 findViewById(R.id.buttonCameraEnd).setVisibility(View.VISIBLE);

         findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
    	    	 
    	 findViewById(R.id.bt_button).setVisibility(View.VISIBLE);
    	 findViewById(R.id.buttonCameraMute).setVisibility(View.VISIBLE);
    	 findViewById(R.id.speaker_button).setVisibility(View.VISIBLE);
    	 

    	Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
 		rowOfButtons.clearAnimation();
 		rowOfButtons.startAnimation(slideUp);
 		buttonsDisplayed = true;
     }
    
    
    /**
     * buttonsDisplayed turns false at once, not when the slide ends; onAnimationEnd then hides the
     * whole row.
     */
    private void animateOut()
    {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDown.setAnimationListener(this);
        rowOfButtons.startAnimation(slideDown);
        
        buttonsDisplayed = false;
    }

    /**
     * The Handler is made on the thread running onCreate, so the Runnable runs there after 2000 ms
     * and hides the row only if it is still shown.
     */
    private void callDelayedSlide()
    {
         final Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (buttonsDisplayed) {
                	animateOut();
                }

                }
            }, 2000);
    }
    
	/**
	 * Only slide_down has this listener, so the row is set GONE only after sliding out.
	 */
	public void onAnimationEnd(Animation animation) 
	{
		rowOfButtons.setVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation) 
	{
	}

	public void onAnimationStart(Animation animation) 
	{
	}
	
	/**
	 * Registered without a scheduler, so onReceive runs on the main thread and can touch the views
	 * and fields directly.
	 */
	public class LineChangeReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			LogCat.d("CameraActivity", " LineChangeReceiver", 0); 
			if (intent.getAction().equals("com.cicero.endthecamera"))
			{
				LogCat.d("CameraActivity", "endthecamera", 0); 
				StopVideo(true);
			}
			else if (intent.getAction().equals("com.cicero.service.camera_loudspeaker"))
			{
				// A missing "speaker_on" extra counts as off.
				if (intent.getBooleanExtra("speaker_on", false))
				{
					buttonSpeaker.setSelected(true);
				} else
				{
					buttonSpeaker.setSelected(false);
				}
			}
			else if (intent.getAction().equals("com.cicero.incomingCall"))
			{
				LogCat.d("CameraActivity", "com.cicero.incomingCall", 0); 
				// An incoming call ends the video and returns to the in-call screen through
				// StopVideo(false).
				StopVideo(false);
			}						
			else if (intent.getAction().equals("com.cicero.video_stream_change"))
			{
			
				// The new state replaces video_state before it is acted on. INACTIVE tears down
				// like StopVideo(false), except that it sends no direction change.
				video_state = intent.getExtras().getInt("video_state");
				LogCat.d("CameraActivity", "HandleVideoStreamChange: " + video_state, 0); 
				
				if (video_state == InCallActivity.SMT_INACTIVE)
				{
			   		ConfigureVideoCall(lineID, null,
							null);
					
					finishing = true;
					SetVideoActive(false);
					Intent intentInCallActivity = new Intent(CameraActivity.this, InCallActivity.class);
	    			intentInCallActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    			intentInCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intentInCallActivity);        

					finish();
				}
				else
				{
					// For the other states the row is shown, so the change of icon is visible.
					if (!buttonsDisplayed)
						animateIn();

					if (video_state == InCallActivity.SMT_RECVONLY)
					{
						Drawable gridButtonOrg = getResources().getDrawable(R.drawable.cic_video);
						buttonSwap.setBackgroundDrawable(gridButtonOrg);
					}
					else
					{
						Drawable gridButtonOrg = getResources().getDrawable(R.drawable.cic_video_green);
						buttonSwap.setBackgroundDrawable(gridButtonOrg);
					}
					// Paints the remote surface black once, with white text of size width/16,
					// drawn only when wider than 160. Example: width 480 gives size 30, text at x
					// 80 and y height/2 - 30.
					if (video_state == InCallActivity.SMT_SENDONLY)
					{
						ViESurfaceRenderer.remoteCoverView = remoteSurfaceView.getHolder();
						ViESurfaceRenderer.localCoverView = null;
	        			SurfaceHolder lSurfaceHolder = remoteSurfaceView.getHolder();
        				Canvas can = lSurfaceHolder.lockCanvas();
    					LogCat.d("CameraActivity", " covering up 1", 0); 
        				// lockCanvas gives null when the surface cannot be drawn on, and painting
        				// is then skipped.
        				if (can != null)
        				{
    						Paint tempPaint = new Paint();
    						tempPaint.setColor(0xFF000000);
    						tempPaint.setStyle(Paint.Style.FILL);
    						can.drawPaint(tempPaint);
    						tempPaint.setColor(0xFFffffff);    						
    				    	tempPaint.setTextSize(can.getWidth()/16);
    				    	if (can.getWidth() > 160) // only print if at least as wide as needed
    				    	{
    				    		can.drawText("No video being received", can.getWidth()/6,can.getHeight()/2 - can.getWidth()/16, tempPaint);
    				    	}
    	        			lSurfaceHolder.unlockCanvasAndPost(can);
        				}
					}
					else if (video_state == InCallActivity.SMT_RECVONLY)
					{
						ViESurfaceRenderer.localCoverView = localSurfaceView.getHolder();
						ViESurfaceRenderer.remoteCoverView = null;
	        		}
	        		else
	        		{
						ViESurfaceRenderer.localCoverView = null;
						ViESurfaceRenderer.remoteCoverView = null;

						UpdateViews(false);
				   		ConfigureVideoCall(lineID, localSurfaceView,
									remoteSurfaceView);
						UpdateViews(true);
					}
				}
			}
		}
	}
    /**
     * Implemented in native code; callers treat 0 from ConfigureVideoCall as success, and onClick
     * does the same for SwitchCamera.
     */
    private native int ConfigureVideoCall(int lineId, SurfaceView localView, SurfaceView remoteView);    
    private native int ChangeVideoDirection(int lineId, int direction);
	private native int SwitchCamera(int lineId);
    
    
    
    /**
     * Broadcasts whether video is active; called with true at the end of onCreate and with false
     * on each path that closes the screen.
     */
    public void SetVideoActive(boolean aVideoActive)
	{
		Intent intent = new Intent();
    	intent.setAction("com.cicero.video_active");
    	intent.putExtra("video_active", aVideoActive);
    	this.sendBroadcast(intent);
	}

	/**
	 * Back leaves the video and returns to InCallActivity through StopVideo(false) instead of the
	 * default finish.
	 */
	public void onBackPressed() 
	{
		LogCat.d("CameraActivity", "onBackPressed", 0); 
		StopVideo(false);
	}
	
	/**
	 * Callback from BTUtils; the null check covers calls arriving before refreshButtons has found
	 * the button, as btUtils is set up first.
	 */
	public void BlueToothSetOnOff(boolean onOff)
	{
		if (buttonHeadset != null)
		{
			buttonHeadset.setEnabled(onOff);
			buttonHeadset.setSelected(onOff);
		}
	}
	
    /**
     * UpdateViews(false) runs before setContentView, so the surfaces leave their old containers
     * before being added to the new ones. buttonsDisplayed is forced true so animateOut slides the
     * row away, and the native side is configured again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
       super.onConfigurationChanged(newConfig);
       UpdateViews(false);
       
       if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
	    {
	    	setContentView(R.layout.video_screen);
	    } 
       else 
       {
	    	setContentView(R.layout.video_screen_landscape);
	   }
       refreshButtons();
       buttonsDisplayed = true;
       animateOut();  
       ConfigureVideoCall(lineID, localSurfaceView,
				remoteSurfaceView);
       
		UpdateViews(true);
    }


    /**
     * Must run after setContentView: finds each button in the current layout, wires listeners,
     * sets the swap icon from video_state, mute from isCallOnMute, speaker from audio_route and
     * headset from Bluetooth support, then hides all buttons.
     */
    private void refreshButtons()
    {
		buttonSwap = (Button) findViewById(R.id.buttonSwap);
		buttonSwap.setTypeface(tfLight);
		buttonSwap.setOnClickListener(this);
		buttonOff = (Button) findViewById(R.id.buttonOff);
		buttonOff.setOnClickListener(this);
		
		if (video_state == InCallActivity.SMT_RECVONLY)		
		{
			Drawable gridButton = getResources().getDrawable(R.drawable.cic_video);
			buttonSwap.setBackgroundDrawable(gridButton);
		}
		else
		{
			Drawable gridButton = getResources().getDrawable(R.drawable.cic_video_green);
			buttonSwap.setBackgroundDrawable(gridButton);
		}
		
		
		buttonMute = (Button) findViewById(R.id.buttonCameraMute);
		buttonMute.setTypeface(tfLight);
		buttonMute.setOnClickListener(this);
		if (isCallOnMute)
		{
			buttonMute.setSelected(true);
		}
		
		buttonEnd = (Button) findViewById(R.id.buttonCameraEnd);
		buttonEnd.setTypeface(tfLight);
		buttonEnd.setOnClickListener(this);
						
		buttonSpeaker = (Button) findViewById(R.id.speaker_button);
		buttonSpeaker.setTypeface(tfLight);
		buttonSpeaker.setOnClickListener(this);
		if (audio_route == InCallActivity.AR_SPEAKER)
		{
			buttonSpeaker.setSelected(true);
		} else {
			buttonSpeaker.setSelected(false);
		}
		
		
		buttonKeypad = (Button) findViewById(R.id.keypad_button);
		// The keypad button is disabled and gets no listener.
		buttonKeypad.setEnabled(false);
		
		buttonAddCall = (Button) findViewById(R.id.add_call_button);
		buttonAddCall.setOnClickListener(this);
		   
		buttonHeadset = (Button) findViewById(R.id.bt_button);
		buttonHeadset.setOnClickListener(this);
		if (btUtils.canBluetooth())
			buttonHeadset.setEnabled(true);
		else
			buttonHeadset.setEnabled(false);
		
		rowOfButtons = (TableLayout) findViewById(R.id.tableRowSelection);
   	 // The row stays visible but transparent while its buttons are GONE; animateIn makes it black
   	 // and shows them.
   	 findViewById(R.id.tableRowSelection).setBackgroundColor(0x00ffffff);
 		findViewById(R.id.tableRowSelection).setVisibility(View.VISIBLE);
   	 findViewById(R.id.lowBanner).setVisibility(View.GONE);

   	 findViewById(R.id.buttonOff).setVisibility(View.GONE);
   	 findViewById(R.id.buttonSwap).setVisibility(View.GONE);
   	 findViewById(R.id.tableRow1).setVisibility(View.GONE);

   	 findViewById(R.id.add_call_button).setVisibility(View.GONE);
   	 findViewById(R.id.keypad_button).setVisibility(View.GONE);
   	 findViewById(R.id.buttonCameraEnd).setVisibility(View.GONE);

     findViewById(R.id.tableRow2).setVisibility(View.GONE);
  	    	 
  	 findViewById(R.id.bt_button).setVisibility(View.GONE);
  	 findViewById(R.id.buttonCameraMute).setVisibility(View.GONE);
  	 findViewById(R.id.speaker_button).setVisibility(View.GONE);

  	 relTouch = (RelativeLayout) findViewById(R.id.rel_touch);
  	 relTouch.setOnTouchListener(this);
  	    	
  	 
    }
	/**
	 * Containers are looked up from the current layout; the surface views are made once in
	 * onCreate and moved between containers across layout changes.
	 */
	private LinearLayout remoteSurface = null;
    private SurfaceView remoteSurfaceView = null;
    private LinearLayout localSurface = null;
    private SurfaceView localSurfaceView  = null;
    private SurfaceView localSurfaceViewCam  = null;
	
	/**
	 * Volume keys adjust the voice-call stream with the system volume UI shown and are consumed;
	 * back and all other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = true;
		
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			handled = false;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);  
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); 
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Route at start from the "audio_route" extra; the RECVONLY to SENDRECV swap sets it to
	 * AR_SPEAKER.
	 */
	int audio_route = InCallActivity.AR_HANDSET;
}
