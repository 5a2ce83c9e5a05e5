/*
 * Keeps one shared list of selectable ringtones, custom ones supplied by a customization feeder
 * followed by the device's ringtones, and plays or stops the one whose index is stored in
 * Settings. GetInstance creates the single instance, sets the static settings reference and starts
 * a background task that fills both lists. Callers read the lists lazily and wait on a lock while
 * loading is under way. Indices used by getRingtone, count and the selector cover the custom list
 * first, then the system list. playRingtone starts vibration and sound and endRingTone cancels
 * both.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RingtoneHelper
{
    /**
     * Lazily created singleton; it keeps the context given on the first GetInstance call.
     */
    private static RingtoneHelper myInstance = null;

    Context context = null;
    List<CicRingtone> teliaRingtones;
    List<CicRingtone> androidRingtones;
    final ReentrantLock teliaRingontesAccessLock = new ReentrantLock();
    final ReentrantLock androidRingontesAccessLock = new ReentrantLock();
    CicRingtone selectedRingtone;
    Vibrator v;
    AudioManager audioManager;

    /**
     * Patterns alternate off and on durations in milliseconds: ring vibration starts at once,
     * buzzes 1s, pauses 1s and repeats from index 1; the notification pattern is a short burst
     * sequence played once.
     */
    static final long[] vibratePattern = {0, 1000, 1000};
    static final long[] vibratePatternNote = {0, 200, 100, 200, 200, 100, 200, 100, 200};

    /**
     * Only assigned in GetInstance, so the static setSelectedRingtoneId works only after an
     * instance has been requested.
     */
    static Settings settingsInstance = null;


    private RingtoneHelper(Context aContext){
        context = aContext;
        v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        new LoadRingtonesTask().execute();
    }

    // /////////////
    // Static intialisations:
    // /////////////

    public static RingtoneHelper GetInstance(Context aContext)
    {

        if (myInstance == null) {
            settingsInstance = (Settings) Customization.getSingletonClassInstance(aContext, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
            myInstance = new RingtoneHelper(aContext);
        }
        return myInstance;
    }

    public CicRingtone getSelectedRingtone(){
        return getSelected();
    }
    public static void setSelectedRingtoneId(int id){

        settingsInstance.setSelectedRingtone(id);
    }

    public CicRingtone getSelected(){
        return getRingtone(settingsInstance.getSelectedRingtone());
    }
    public int count(){
        return getCustomRingtones().size() + getAndroidRingtones().size();
    }
    public CicRingtone getRingTone(){
        return getRingtone(settingsInstance.getSelectedRingtone());
    }
    /**
     * Positions below the custom count index the custom list and the rest the system list; with 2
     * custom ringtones, position 1 is custom item 1 and position 5 is system item 3.
     */
    public CicRingtone getRingtone(int pos){
        return pos < getCustomRingtones().size() ? getCustomRingtones().get(pos) : getAndroidRingtones().get(pos - getCustomRingtones().size());
    }
    public void endRingTone(){
        // Vibration is cancelled even when no ringtone was started.
        v.cancel();
        if (selectedRingtone != null)
            selectedRingtone.stop(context);
    }
    public void playRingtone(){
        // The selected ringtone is kept so endRingTone stops the same one that was started.
        selectedRingtone = getRingTone();

        // Vibrates when vibration is enabled and the ringer is in vibrate mode. It also vibrates
        // in normal mode when the ringer vibrate setting is on. The ringtone plays separately,
        // only if ringing is enabled.
        int rm = audioManager.getRingerMode();
        int vs = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        if (UserSettings.getVibratingEnabled() && (rm==AudioManager.RINGER_MODE_VIBRATE || rm==AudioManager.RINGER_MODE_NORMAL && vs==AudioManager.VIBRATE_SETTING_ON))
            v.vibrate(vibratePattern, 1);

        if (UserSettings.getRingingEnabled())
            selectedRingtone.play(context);
    }


    /**
     * Double-checked lazy load: a non-null list is returned without locking; otherwise the lock is
     * taken and the check repeated, so the list is built once.
     */
    List<CicRingtone> getAndroidRingtones(){
        if(androidRingtones != null){
            return androidRingtones;
        }

        androidRingontesAccessLock.lock();
        List<CicRingtone> tempAandroidRingtones = new ArrayList<CicRingtone>();
        try {
            if(androidRingtones != null){
                androidRingontesAccessLock.unlock();
                return androidRingtones;
            }

            RingtoneManager ringtoneManager = new RingtoneManager(this.context);
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            Cursor ringtonesCursor = ringtoneManager.getCursor();

            int ringtonesCount = ringtonesCursor.getCount();
            
            // An empty cursor leaves an empty list.
            if(ringtonesCount==0 && !ringtonesCursor.moveToFirst()){
                
                androidRingtones = tempAandroidRingtones;
                androidRingontesAccessLock.unlock();
                return androidRingtones;            
            }
            
            // Each row's id is offset by the custom count so it equals its position in the
            // combined list; with 3 custom ringtones the first system row gets id 3.
            while (!ringtonesCursor.isAfterLast() && ringtonesCursor.moveToNext()) {
                int currentPosition = ringtonesCursor.getPosition();
                CicRingtone ringtone = new CicRingtone(
                                getCustomRingtones().size()+currentPosition,
                                RingtoneManager.getRingtone
                                    (this.context,ringtoneManager.getRingtoneUri(currentPosition)).getTitle(context),
                                ringtoneManager.getRingtoneUri(currentPosition),
                                true);

                tempAandroidRingtones.add(ringtone);
            }
            ringtonesCursor.close();
        } catch(Exception ex){
            ex.printStackTrace();
        }

        this.androidRingtones = tempAandroidRingtones;
        androidRingontesAccessLock.unlock();

        return androidRingtones;

    }
    List<CicRingtone> getCustomRingtones()  {
        if (teliaRingtones != null) {
            return teliaRingtones;
        }
        teliaRingontesAccessLock.lock();
        ArrayList<CicRingtone> tempCustonRingtones = new ArrayList<CicRingtone>();
        try {
            if (teliaRingtones != null) {
                teliaRingontesAccessLock.unlock();
                return teliaRingtones;
            }

            // The feeder class comes from customization; when none is configured the custom list
            // stays empty.
            CustomRingtonesFeeder feeder =(CustomRingtonesFeeder) Customization.getClassInstance(context,R.string.customization_com_fenmeria_utils_CustomRingtonesFeeder);
            if (feeder!=null)
                feeder.getCustomRingtones(tempCustonRingtones);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        this.teliaRingtones = tempCustonRingtones;
        teliaRingontesAccessLock.unlock();
        return teliaRingtones;
    }


    /**
     * Fills both lists off the UI thread; a caller arriving while it runs blocks on the matching
     * lock until that list is done.
     */
    private class LoadRingtonesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... m) {
            getAndroidRingtones();
            getCustomRingtones();
            return null;
        }

    }

    public Ringtone getNotificationRingTone() {
        Ringtone oRingtone = null;
        // No notification sound is returned while the ring stream volume is zero; otherwise the
        // default notification sound is used.
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING)>0)
            oRingtone = RingtoneManager.getRingtone(context, Uri.parse(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        return(oRingtone);
    }
    public void playNotificationRingtone()  {
        int rm = audioManager.getRingerMode();
        int vs = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        // Notification vibration depends only on the ringer mode and vibrate setting, not on the
        // app's vibration setting, and it does not repeat.
        if (rm==AudioManager.RINGER_MODE_VIBRATE || rm==AudioManager.RINGER_MODE_NORMAL && vs==AudioManager.VIBRATE_SETTING_ON)
            v.vibrate(vibratePatternNote, -1);

        Ringtone oRingtone = getNotificationRingTone();
        LogCat.d("TAG", "oRingtone = "+oRingtone, 0);
        if (oRingtone!=null)
            oRingtone.play();
    }
}
