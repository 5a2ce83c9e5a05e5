/*
 * Builds and posts the app's status-bar notifications through one NotificationManager under fixed
 * ids: 1 for missed calls, 2 for voicemail, 3 for the ongoing registration state and 141 for
 * messages. The notify methods compose their texts from string resources, pick the activity a tap
 * opens, and post under their id, while the clear methods cancel those ids. The update…Active and
 * update…Dissconnected methods rebuild an already known missed-call or voicemail notification from
 * values kept in fields, so a tap opens the call screen during a call and the tab screen after it.
 * The registration notification is one object made in the constructor and changed in place by
 * updateRegNotification, which also sends the registered and not-registered broadcasts. The
 * missed-call count lives in GlobalData.COUNTER, outside this class.
 */
package com.fenmeria.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.ui.CameraActivity;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.supra.ui.MessagesDetailsActivity;
import com.fenmeria.suprabase.R;

/**
 * Callers should keep one instance, because the update methods rebuild notifications from fields
 * that only notifyMissedCall and notifyVoiceMail fill in.
 */
public class NotificationHelper {
    Context context;
    NotificationManager mNotificationManager;
    /**
     * Read only by updateRegNotification, to decide whether a tap on the registration notification
     * should open the login screen.
     */
    Settings settingsInstance;

    /**
     * Each holds the PendingIntent last built for its notification; every rebuild overwrites it,
     * and it is read only right after being made.
     */
    PendingIntent contentIntentSMS;
    PendingIntent contentIntentRegState;
    PendingIntent contentIntentMissedCall;
    PendingIntent contentIntentVoicemail;
    PendingIntent deleteIntent;

    /**
     * updateRegNotification sends both actions as plain broadcasts with no extras.
     */
    public static final String REGISTERED_OK_INTENT="com.fenmeria.supra.LoginService_registered";
    public static final String NOT_REGISTERED_INTENT="com.fenmeria.supra.LoginService_deregistered";

    // Extended reason codes for the registration state
    final static int REASON_BLACKLISTED = 10001;
    /**
     * In the offline case, BLACKLISTED, AP_DELAYED and LATENCY_TOO_HIGH leave the status detail
     * unchanged, and CELL_CALL_IN_PROGRESS has its own text. POOR_NETWORKQ has no case there, so
     * 10006 goes to the default branch: it lies outside 101..999, so the text is the plain error
     * text and a not-registered broadcast is sent.
     */
    final static int REASON_AP_DELAYED = 10002;
    final static int REASON_CELL_CALL_IN_PROGRESS = 10003;
    final static int REASON_NO_SECURE_CONN = 10004;
    final static int REASON_LATENCY_TOO_HIGH = 10005;
    final static int REASON_POOR_NETWORKQ = 10006;

    int iconMissedCall = android.R.drawable.stat_notify_missed_call;
    int iconVoicemail = android.R.drawable.stat_notify_voicemail;
    int iconSMS = R.drawable.ic_message_white;
    /**
     * Captured once when the helper is built, so every notification created here carries this same
     * timestamp.
     */
    long when = System.currentTimeMillis();

    int iconRegistered = R.drawable.registered;
    int iconNotRegistered = R.drawable.not_registered;

    /**
     * Used only to tell the -1 offline reason apart, no network versus a failed registration.
     */
    ConnectivityChecker cc;
    /**
     * The state text and notification are reused by updateRegNotification, which changes the icon
     * on the same object on every update.
     */
    String notificationRegStateText;
    Notification notificationRegState;

    /**
     * The last caller's name and number are kept so the update methods can rebuild the missed-call
     * notification without new input.
     */
    String tickerTextMissedCall = "";
    String aContact = "";
    String aNumber = "";
    /**
     * Last voicemail count shown; notifyVoiceMail compares a new count against it to decide
     * whether to alert.
     */
    int VoicemailCount = 0;
    /**
     * Detail text appended to the registration state text. Some offline reasons leave it
     * untouched, so it can carry over from the previous update.
     */
    String text = "";
    /**
     * Prepares the manager, the settings and the registration notification, but posts nothing; the
     * registration notification first appears when updateRegNotification is called.
     */
    public NotificationHelper(Context aContext){
        context = aContext;

        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) context.getSystemService(ns);
        // The Settings object is looked up through Customization by a resource key rather than
        // built directly, so a customized subclass can take its place.
        settingsInstance = (Settings) Customization.getSingletonClassInstance( context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null );

        Intent notificationIntentRegState = new Intent();
        ComponentName cn = new ComponentName(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
        notificationIntentRegState.setComponent(cn);
        notificationIntentRegState.putExtra("tab_screen_num", -1);

        cc = new ConnectivityChecker(context, GlobalData.DEFAULT_FILE_PATH);


        // Flags 0 means that if a matching PendingIntent already exists, it is returned unchanged
        // rather than updated.
        contentIntentRegState = PendingIntent.getActivity(context, 0, notificationIntentRegState, 0);
        notificationRegStateText = context.getString(R.string.app_name);
        // Uses a when of 0 and the not-registered icon until the first state update replaces the
        // icon.
        notificationRegState = new Notification(iconNotRegistered, notificationRegStateText, 0);
        // NO_CLEAR and ONGOING keep the user from swiping it away; only a cancel by id 3 or
        // clearRegistration's cancelAll removes it.
        notificationRegState.flags |= Notification.FLAG_NO_CLEAR;
        notificationRegState.flags |= Notification.FLAG_ONGOING_EVENT;

    }

    /**
     * Each call counts one more missed call in GlobalData.COUNTER and reposts notification 1;
     * nothing in this class resets that counter. aNumber and aContact keep this call's raw values
     * for the update methods.
     */
    public void notifyMissedCall(String contactName, String conNumber, boolean bPopup){

        aContact = contactName;
        aNumber = conNumber;

        int NOTIFY_ID_MISSED_CALL = 1;

        // Only the local conNumber is turned into display text for "-2" (hidden) and "-1"
        // (unknown); aNumber keeps the raw value, and the update methods map it again later.
        if(aNumber.equals("-2")) {
            conNumber = context.getString(R.string.hidden_number_text);
        }
        else if (aNumber.equals("-1")) {
            conNumber = context.getString(R.string.unknown_number_text);
        }

        if(aContact == null) {
            aContact = "";
        }


        // The count drives the text below: for example, a first missed call makes it 1 and shows
        // the caller, while a third makes it 3 and shows the count text formatted with 3.
        GlobalData.COUNTER = GlobalData.COUNTER + 1;

        Intent notificationIntentMissedCall = new Intent(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
        notificationIntentMissedCall.putExtra("tab_screen_num", 1);
        notificationIntentMissedCall.setAction(Intent.ACTION_MAIN);
        notificationIntentMissedCall.addCategory(Intent.CATEGORY_LAUNCHER);
        // PendingIntents match on request code, component, action and categories but not extras,
        // so FLAG_UPDATE_CURRENT puts this call's extras on any matching one. The voicemail and
        // message tab intents take their notification ids as request codes and keep their own.
        contentIntentMissedCall = PendingIntent.getActivity(context, 0, notificationIntentMissedCall, PendingIntent.FLAG_UPDATE_CURRENT);


        // With one missed call, the ticker names the contact if one is given, otherwise the mapped
        // number. Both use the same format resource.
        if (GlobalData.COUNTER == 1){
            if(contactName.equals("")){
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, conNumber);
            }
            else{
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, contactName);
            }

        }
        else if (GlobalData.COUNTER > 1){
            tickerTextMissedCall  = context.getString(R.string.notification_missed_call_count);
            tickerTextMissedCall = String.format(tickerTextMissedCall , GlobalData.COUNTER);;
            conNumber = tickerTextMissedCall;
            contactName = tickerTextMissedCall;

        }



        // If COUNTER was not positive after the increment, neither branch ran and the ticker field
        // keeps its previous value.
        Notification notificationMissedCall = new Notification(iconMissedCall, tickerTextMissedCall, when);
        if (contentIntentMissedCall != null) {
            // AUTO_CANCEL removes the notification when the user taps it.
            notificationMissedCall.flags |= Notification.FLAG_AUTO_CANCEL;
            if (contactName.equals("")) {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), conNumber, contentIntentMissedCall);
            }
            else {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), contactName, contentIntentMissedCall);
            }

            mNotificationManager.notify(NOTIFY_ID_MISSED_CALL, notificationMissedCall);
        }
        // Marks a missed-call notification as shown. clearMissedCall does not reset this flag.
        GlobalData.missedCallNotification = true;

    }



    /**
     * A count of zero or less resets the stored count and removes notification 2. A positive count
     * reposts it, and it alerts only when the count has grown.
     */
    public void notifyVoiceMail(int aCount){

        int NOTIFY_ID_VOICEMAIL = 2;

        //update the global variable of voicemail count for detecting done voice mail is detected or not

        if (aCount<=0){
            VoicemailCount = 0;
            //if count is zero cancel the notification
            mNotificationManager.cancel(NOTIFY_ID_VOICEMAIL);
        }
        else {

            Intent notificationIntentVoicemail = new Intent(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
            notificationIntentVoicemail .putExtra("tab_screen_num", 0);
            notificationIntentVoicemail.setAction(Intent.ACTION_MAIN);
            notificationIntentVoicemail.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntentVoicemail.putExtra("voicemail", true);
            // Request code 2 keeps this PendingIntent apart from the request-code-0 intents;
            // updateVoiceMailCalldissconnected uses the same code and intent, so it refreshes this
            // same one.
            contentIntentVoicemail = PendingIntent.getActivity(context, NOTIFY_ID_VOICEMAIL, notificationIntentVoicemail, PendingIntent.FLAG_UPDATE_CURRENT);

            CharSequence tickerText = context.getString(R.string.notification_voicemail_one);
            Notification notificationVoicemail = new Notification(iconVoicemail, tickerText, when);
            notificationVoicemail.flags |= Notification.FLAG_AUTO_CANCEL;
            String voicemailsnum = context.getString(R.string.notification_voicemail_many);
            voicemailsnum = String.format(voicemailsnum, aCount);
            // For example, a stored count of 2 and a new count of 3 cancel and repost with sound
            // and lights (unless do-not-disturb is set), while a new count of 3 after 3 reposts
            // with no defaults, so it stays quiet.
            if(aCount > VoicemailCount) {
                // Cancelling first makes the system treat the repost as a new notification rather
                // than an update of the one showing.
                mNotificationManager.cancel(NOTIFY_ID_VOICEMAIL);
                // set the alert when we have new voicemail
                if(!UserSettings.getAlertDND()) {
                    notificationVoicemail.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                }
            }

            // The count is stored even when it went down, so a later rise from this lower value
            // alerts again.
            VoicemailCount = aCount;
            notificationVoicemail.setLatestEventInfo(context, context.getString(R.string.notification_voicemail_one), voicemailsnum, contentIntentVoicemail);
            mNotificationManager.notify(NOTIFY_ID_VOICEMAIL, notificationVoicemail);
            GlobalData.voicemailNotification = true;

        }
    }


    /**
     * Removes only notification 2. VoicemailCount is kept, so a later notifyVoiceMail with the
     * same count posts without an alert.
     */
    public void clearVoicemail(){
        int NOTIFY_ID_VOICEMAIL = 2;
        //clear the voicemail and update global variable for this
        mNotificationManager.cancel(NOTIFY_ID_VOICEMAIL);
        GlobalData.voicemailNotification = false;
    }
    /**
     * Removes only notification 1; GlobalData.COUNTER and GlobalData.missedCallNotification stay
     * as they are.
     */
    public void clearMissedCall(){
        int NOTIFY_ID_MISSED_CALL = 1;

        mNotificationManager.cancel(NOTIFY_ID_MISSED_CALL);
    }


    /**
     * Cancels every notification this app posted, not just the registration one, so the
     * missed-call, voicemail and message notifications go too.
     */
    public void clearRegistration() {
        mNotificationManager.cancelAll();
    }


    /**
     * Sets the icon and texts on the shared registration notification according to the domain
     * state and reason code, sends the registered or not-registered broadcast where a case calls
     * for it, chooses what a tap opens, and reposts it as id 3. A state the switch has no case for
     * keeps the previous icon and texts.
     */
    public void updateRegNotification(CiceroServiceSupra.TAvailabilityState domainState, int reason, String networkName, boolean callActive, String callContact, String callNumber, boolean videoActive){

        int NOTIFY_ID_REGSTATE = 3;

        switch(domainState) {
            case EDomainAvailableForVoice:

                // The registered broadcast goes out on every voice-available update, whether or
                // not a call is active.
                Intent sendrigDone = new Intent();
                sendrigDone.setAction(REGISTERED_OK_INTENT);
                context.sendBroadcast(sendrigDone);
                if(callActive){
                    notificationRegState.icon = R.drawable.icon_in_call;
                    String contact = "";
                    // The name is used only if it is longer than one character; a number longer
                    // than one character then overrides it, and the "-2" and "-1" markers override
                    // both. For example, callContact "Ann" with callNumber "5551234" shows the
                    // number; a one-character name with a null number shows an empty contact.
                    if(callContact != null && callContact.length() > 1){
                        contact = callContact;
                    }
                    if(callNumber != null && callNumber.length() > 1){
                        contact = callNumber;
                    }
                    if(callNumber != null && callNumber.equals("-2")) {
                        contact = context.getString(R.string.hidden_number_text);
                    }
                    if (callNumber != null && callNumber.equals("-1")) {
                        contact = context.getString(R.string.unknown_number_text);
                    }

                    notificationRegStateText = context.getString(R.string.in_call) + ": " + contact;
                    // Clearing the detail means the body shows only the state text, such as the
                    // in-call label followed by the contact.
                    text = "";
                }
                else{
                    notificationRegState.icon = R.drawable.registered;
                    notificationRegStateText = context.getString(R.string.notification_registered) + " - " + networkName;
                    text = "";
                }

                break;

            case EDomainForcedAvailable:
                if(callActive){
                    notificationRegState.icon = R.drawable.status_icon_forced_incall;
                    // The in-call detail set here and the reset below are both replaced by the
                    // reason switch that follows, which always sets text for this state.
                    text = text + context.getString(R.string.in_call)+", ";
                    String contact = "";
                    //Update the contact name if call is alive.
                    if(callContact != null && callContact.length() > 1){
                        contact = callContact;
                    }
                    if(callNumber != null && callNumber.length() > 1){
                        contact = callNumber;
                    }
                    if(callNumber != null && callNumber.equals("-2")) {
                        contact = context.getString(R.string.hidden_number_text);
                    }
                    else if (callNumber != null && callNumber.equals("-1")) {
                        contact = context.getString(R.string.unknown_number_text);
                    }
                    notificationRegStateText = context.getString(R.string.in_call) + ": " + contact;
                    text = "";
                }
                else{
                    notificationRegState.icon = R.drawable.status_icon_forced;
                    notificationRegStateText = context.getString(R.string.notification_registered) + " - " + networkName;
                    text = "";
                }

                // With forced availability, a reason of REASON_LATENCY_TOO_HIGH shows the latency
                // text and any other reason, including 0, shows the weak-Wi-Fi text; no broadcast
                // is sent in this state.
                switch (reason) {
                    case REASON_LATENCY_TOO_HIGH:
                        text = context.getString(R.string.latency_too_high);
                        break;
                    default://All other reasons fall back to the same text.
                        text = context.getString(R.string.wifi_too_low);
                        break;
                }
                break;

            case EDomainUnavailable:
                // Offline starts from the not-registered icon and offline text; the reason cases
                // below may switch to the error icon and set the detail.
                notificationRegState.icon = iconNotRegistered;
                notificationRegStateText = context.getString(R.string.status_offline);
                switch(reason){
                    // 403 and 404 both show the unauthorized text with the code appended, for
                    // example "(403)", and report not-registered.
                    case 403:
                    case 404:
                        notificationRegState.icon = R.drawable.status_icon_error;
                        text = context.getString(R.string.unauthorized) + " (" + reason + ")";
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    // 405 gets its own text and error icon but, unlike 403 and 404, sends no
                    // broadcast.
                    case 405:
                        text = context.getString(R.string.auth_405_error);
                        notificationRegState.icon = R.drawable.status_icon_error;
                        break;
                    case 503:
                    {
                        notificationRegState.icon = R.drawable.status_icon_error;
                        text = context.getString(R.string.service_unavailable) + " (503)";
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    }

                    case REASON_NO_SECURE_CONN: {
                        text = context.getString(R.string.no_secure_connection);
                        notificationRegState.icon = R.drawable.status_icon_error;
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    }
                    // These reasons leave the status text unchanged
                    case 0:
                    case 606:
                    case REASON_AP_DELAYED:
                    case REASON_LATENCY_TOO_HIGH:
                    case REASON_BLACKLISTED:
                        break;
                    case REASON_CELL_CALL_IN_PROGRESS:
                        text = context.getString(R.string.cellular_call_in_progress);
                        break;
                    // 10013 shows its own text with the error icon and sends no broadcast.
                    case 10013:
                        text = context.getString(R.string.failover_short);
                        notificationRegState.icon = R.drawable.status_icon_error;
                        break;
                    case -2:
                        text = context.getString(R.string.wifi_too_low);
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    case -10009:
                        text = context.getString(R.string.wifi_too_low);
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    case -20003:
                        text = context.getString(R.string.server_unreachable);
                        notificationRegState.icon = R.drawable.status_icon_error;
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                    // These three codes show the connecting text and send no broadcast.
                    case -30000:
                    case -40000:
                    case -20000:
                        text = context.getString(R.string.status_connecting);
                        break;
                    // With no internet access, the no-network text is used; with access, the
                    // literal text "registration failed" is shown. Neither path sends a broadcast.
                    case -1: //Checks for network access and sets the reason accordingly.
                        if(!cc.internetAccessible()) {
                            text = context.getString(R.string.notification_reg_no_network);
                            break;
                        }
                        text = "registration failed";
                        break;
                    case -3:
                        // -3 is rewritten to -20001 and then handled by default; since -20001 is
                        // outside 101..999, it shows the plain error text.
                        reason = -20001;
                        // falls through to the generic error handling
                    default:
                        notificationRegState.icon = R.drawable.status_icon_error;
                        // Only codes from 101 to 999 get the number appended: 480 gives the error
                        // text plus " (480)", while 1500 or -7 give the error text alone. Every
                        // code that reaches default sends the not-registered broadcast.
                        if(!(reason > 100 && reason < 1000)){
                            text = context.getString(R.string.status_error);
                        }
                        else{
                            text = context.getString(R.string.status_error) + " (" + reason + ")";
                        }
                        sendrigDone = new Intent();
                        sendrigDone.setAction(NOT_REGISTERED_INTENT);
                        context.sendBroadcast(sendrigDone);
                        break;
                }
                break;
        }
        //Open the registrationScreen if login fails or based on setting.
        Intent notificationIntentRegState = new Intent();
        ComponentName cn = null;
        // A tap goes to the video or voice call screen during a call; otherwise to the login
        // screen if the user isn't authenticated and the login screen is enabled; otherwise to the
        // tab screen.
        if(callActive){
            if (videoActive) {
                cn = new ComponentName(context, CameraActivity.class);
            } else {
                cn = new ComponentName(context, InCallActivity.class);
            }
        }else if(!settingsInstance.getAuthenticated() && settingsInstance.getShowLoginScreen()){
            cn = new ComponentName(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_LoginActivity) );
        }else{
            cn = new ComponentName(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
            notificationIntentRegState.setComponent(cn);
        }
        notificationIntentRegState.setComponent(cn);

        String subText;
        // For example, with networkName "Office" and an empty detail, the body is the registered
        // text, then " - Office"; a non-empty detail is added after a further " - ".
        if(text.length()<=0){
            subText = notificationRegStateText;
        } else {
            subText = notificationRegStateText + " - " + text;
        }
        // The tab-screen intent here has the same request code, component and empty action as the
        // constructor's, so flags 0 can return that existing PendingIntent with its extras instead
        // of building a new one.
        contentIntentRegState = PendingIntent.getActivity(context, 0, notificationIntentRegState, 0);

        notificationRegState.setLatestEventInfo(context, context.getString(R.string.app_name), subText, contentIntentRegState);
        // Reposting the same id replaces the shown notification in place; the ongoing flags set in
        // the constructor still apply.
        mNotificationManager.notify(NOTIFY_ID_REGSTATE, notificationRegState);
    }

    // Updates the voicemail notification to open the call screen while a call is active
    public void updateVoiceMailCallActive(boolean videoActive){

        ComponentName cn = null;
        if (videoActive) {
            cn = new ComponentName(context, CameraActivity.class);
        } else {
            cn = new ComponentName(context, InCallActivity.class);
        }
        Intent notificationIntentVoicemail = new Intent();
        notificationIntentVoicemail.setComponent(cn);
        //Point Tab to voicemail
        notificationIntentVoicemail.putExtra("tab_screen_num", 0);
        notificationIntentVoicemail.setAction(Intent.ACTION_MAIN);
        notificationIntentVoicemail.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntentVoicemail.putExtra("voicemail", true);
        // The call-screen component makes this intent distinct from the tab-screen intents that
        // also use request code 0, so it gets its own PendingIntent.
        contentIntentVoicemail = PendingIntent.getActivity(context, 0, notificationIntentVoicemail, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence tickerText = context.getString(R.string.notification_voicemail_one);
        Notification notificationVoicemail = new Notification(iconVoicemail, tickerText, when);
        notificationVoicemail.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationVoicemail.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        String voicemailsnum = context.getString(R.string.notification_voicemail_many);
        voicemailsnum = String.format(voicemailsnum, VoicemailCount);
        notificationVoicemail.setLatestEventInfo(context, context.getString(R.string.notification_voicemail_one), voicemailsnum, contentIntentVoicemail);
        int NOTIFY_ID_VOICEMAIL = 2;
        mNotificationManager.notify(NOTIFY_ID_VOICEMAIL, notificationVoicemail);

    }

    // Updates the voicemail notification to open the tab screen once the call is done
    public void updateVoiceMailCalldissconnected(){

        Intent notificationIntentVoicemail = new Intent( context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
        //Point Tab to voicemail
        notificationIntentVoicemail .putExtra("tab_screen_num", 0);
        notificationIntentVoicemail.setAction(Intent.ACTION_MAIN);
        notificationIntentVoicemail.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntentVoicemail.putExtra("voicemail", true);
        contentIntentVoicemail = PendingIntent.getActivity(context, 2, notificationIntentVoicemail, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence tickerText = context.getString(R.string.notification_voicemail_one);
        Notification notificationVoicemail = new Notification(iconVoicemail, tickerText, when);
        notificationVoicemail.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationVoicemail.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        String voicemailsnum = context.getString(R.string.notification_voicemail_many);
        voicemailsnum = String.format(voicemailsnum, VoicemailCount);
        notificationVoicemail.setLatestEventInfo(context, context.getString(R.string.notification_voicemail_one), voicemailsnum, contentIntentVoicemail);
        int NOTIFY_ID_VOICEMAIL = 2;
        mNotificationManager.notify(NOTIFY_ID_VOICEMAIL, notificationVoicemail);

    }


    /**
     * Rebuilds notification 1 from the stored caller and GlobalData.COUNTER so that a tap opens
     * the call screen. It neither counts a new call nor sets an alert.
     */
    public void updateMissedCallActive(boolean videoActive){

        Intent notificationIntentRegState = new Intent();
        ComponentName cn = null;
        if (videoActive) {
            cn = new ComponentName(context, CameraActivity.class);
        } else {
            cn = new ComponentName(context, InCallActivity.class);
        }
        notificationIntentRegState.setComponent(cn);

        contentIntentMissedCall = PendingIntent.getActivity(context, 0, notificationIntentRegState, PendingIntent.FLAG_UPDATE_CURRENT);

        String tickerTextMissedCall = "";
        if (GlobalData.COUNTER == 1){
            // Mapping writes the display text back into aNumber, so later rebuilds find text
            // rather than "-2" or "-1" and skip this step.
            if(aNumber.equals("-2")) {
                aNumber = context.getString(R.string.hidden_number_text);
            }
            else if (aNumber.equals("-1")) {
                aNumber = context.getString(R.string.unknown_number_text);
            }
            if(aContact.equals("")){
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, aNumber);

            }
            else{
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, aContact);
            }

        }
        else if (GlobalData.COUNTER > 1){
            tickerTextMissedCall  = context.getString(R.string.notification_missed_call_count);
            tickerTextMissedCall = String.format(tickerTextMissedCall , GlobalData.COUNTER);;
            // With more than one call, both stored fields take the count text; for example, after
            // two calls, aContact is non-empty and the body shows the count.
            aNumber = tickerTextMissedCall;
            aContact = tickerTextMissedCall;

        }

        Notification notificationMissedCall = new Notification(iconMissedCall, tickerTextMissedCall, when);
        if (contentIntentMissedCall != null) {
            notificationMissedCall.flags |= Notification.FLAG_AUTO_CANCEL;
            if (aContact.equals("")) {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), aNumber, contentIntentMissedCall);
            }
            else {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), aContact, contentIntentMissedCall);
            }

            int NOTIFY_ID_MISSED_CALL = 1;
            mNotificationManager.notify(NOTIFY_ID_MISSED_CALL, notificationMissedCall);
        }
    }

    /**
     * Same rebuild as updateMissedCallActive, except that a tap opens the tab screen with tab -1.
     * This intent matches the registration notification's tab-screen intent (request code 0, same
     * component, no action), so both can share one PendingIntent, whose extras this call sets to
     * -1.
     */
    public void updateMissedCallDissconnected(){
        Intent notificationIntentRegState = new Intent();
        ComponentName cn = new ComponentName(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
        notificationIntentRegState.setComponent(cn);
        notificationIntentRegState.putExtra("tab_screen_num", -1);

        contentIntentMissedCall = PendingIntent.getActivity(context, 0, notificationIntentRegState, PendingIntent.FLAG_UPDATE_CURRENT);

        String tickerTextMissedCall = "";
        if (GlobalData.COUNTER == 1){
            if(aNumber.equals("-2")) {
                aNumber = context.getString(R.string.hidden_number_text);
            }
            else if (aNumber.equals("-1")) {
                aNumber = context.getString(R.string.unknown_number_text);
            }
            if(aContact.equals("")){
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, aNumber);

            }
            else{
                tickerTextMissedCall = context.getString(R.string.notification_missed_call_number);
                tickerTextMissedCall = String.format(tickerTextMissedCall, aContact);
            }

        }
        else if (GlobalData.COUNTER > 1){
            tickerTextMissedCall  = context.getString(R.string.notification_missed_call_count);
            tickerTextMissedCall = String.format(tickerTextMissedCall , GlobalData.COUNTER);;
            aNumber = tickerTextMissedCall;
            aContact = tickerTextMissedCall;

        }

        Notification notificationMissedCall = new Notification(iconMissedCall, tickerTextMissedCall, when);
        if (contentIntentMissedCall != null) {
            notificationMissedCall.flags |= Notification.FLAG_AUTO_CANCEL;
            if (aContact.equals("")) {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), aNumber, contentIntentMissedCall);
            }
            else {
                notificationMissedCall.setLatestEventInfo(context, context.getString(R.string.notification_missed_call), aContact, contentIntentMissedCall);
            }

            int NOTIFY_ID_MISSED_CALL = 1;
            mNotificationManager.notify(NOTIFY_ID_MISSED_CALL, notificationMissedCall);
        }
    }



    /**
     * Returns the same object that updateRegNotification changes, so the caller sees later icon
     * and text changes on it.
     */
    public Notification returnRegNotification(){
        return notificationRegState;
    }

    /**
     * Last message count passed to notifyNewSMS; clearSMS sets it back to zero.
     */
    int smsCount = 0;
    //SMS Notification.
    public void notifyNewSMS(int aCount, int convID, String number, String body){
        int NOTIFY_ID_SMS = 141;
        smsCount = aCount;
        CharSequence tickerText = context.getString(R.string.new_msg_rcvd);
        Notification notificationVoicemail = new Notification(iconSMS, tickerText, when);
        notificationVoicemail.flags |= Notification.FLAG_AUTO_CANCEL;
        if(smsCount > 1) {
            Intent notificationIntentSMS = new Intent(context, Customization.getClassDefinition( context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity ) );
            //Point Tab to SMS
            notificationIntentSMS.putExtra("tab_screen_num", 2);
            notificationIntentSMS.setAction(Intent.ACTION_MAIN);
            notificationIntentSMS.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 141 keeps the tab intent apart; FLAG_UPDATE_CURRENT keeps its extras
            // current.
            contentIntentSMS = PendingIntent.getActivity(context, NOTIFY_ID_SMS, notificationIntentSMS, PendingIntent.FLAG_UPDATE_CURRENT);
            String voicemailsnum = context.getString(R.string.notification_sms_many);
            voicemailsnum = String.format(voicemailsnum, smsCount);
            // The number field shows the count as a badge on the notification.
            notificationVoicemail.number = smsCount;

            notificationVoicemail.setLatestEventInfo(context, context.getString(R.string.app_name), voicemailsnum, contentIntentSMS);
        }
        else
        {
            Intent notificationIntentSMS = new Intent(context, MessagesDetailsActivity.class);
            notificationIntentSMS.putExtra("conversationID", convID);
            notificationIntentSMS.putExtra("con_phone_number", number);
            notificationIntentSMS.setAction(Intent.ACTION_MAIN);
            notificationIntentSMS.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_UPDATE_CURRENT swaps in this message's conversation id and number, so a tap
            // opens the latest sender's conversation.
            contentIntentSMS = PendingIntent.getActivity(context, 0, notificationIntentSMS, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationVoicemail.setLatestEventInfo(context, number, body, contentIntentSMS);


        }
        // Both paths post under id 141, so a new message replaces the previous message
        // notification instead of adding one.
        mNotificationManager.notify(NOTIFY_ID_SMS, notificationVoicemail);
    }


    /**
     * Resetting the count means the next single new message takes the one-message path again.
     */
    public void clearSMS(){
        int NOTIFY_ID_SMS = 141;
        //clear the SMS notification and reset the count
        smsCount = 0;
        mNotificationManager.cancel(NOTIFY_ID_SMS);
    }





}
