/*
 * Routes an outgoing call down one of three paths: the system dialler for numbers treated as
 * emergency, the in-app call screen when the device has internet and the client is registered, or
 * cellular handling chosen by the user's cellular dialling setting. dial is the entry point. It
 * reads connectivity from ConnectivityChecker and rules from the shared Settings instance, and
 * asks videoCaps whether to offer a voice or video choice. The static dialDialog is shared across
 * calls and is cleared by closeDialDialog or by the call type listener. localizeNum separately
 * rewrites international numbers that carry the configured prefix into national form.
 */
package com.fenmeria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.ui.InCallActivity;
import com.fenmeria.suprabase.R;

public class DiallerHelper {
    private static AlertDialog dialDialog = null;

    /**
     * Dismisses the tracked dialog if one is set, then clears the reference so a second call does
     * nothing.
     */
    public static void closeDialDialog() {
        if (dialDialog != null) {
            dialDialog.dismiss();
            dialDialog = null;
        }
    }

    /**
     * Returns true only when the number exactly equals one entry of the space-separated emergency
     * list from Settings. Matching is plain string equality, so "123" does not match " 123" or
     * "1-23".
     */
    private static boolean checkRoutingRules(Context context, String number) {
        Settings settings = (Settings) Customization.getSingletonClassInstance(context, R.string
                .customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        String[] emergencyNumberList = settings.getEmergencyNumberList().split(" ");
        for (int i = 0; i < emergencyNumberList.length; i++) {
            if (number.equals(emergencyNumberList[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Emergency numbers are handed to the native dialler. Otherwise a VoIP call is started
     * when internet is available and the client is registered; if not, the user's cellular
     * dialling setting decides between showing a message and dialling via cellular.
     *
     * @param aContext     Context used to start the call
     * @param aPhoneNumber The phone number to dial
     * @param owner        The activity the call type dialog is attached to
     * @param aVideo       0 lets the user choose between voice and video, 1 for a voice call,
     *                     2 for a video call
     */
    public static void dial(Context aContext, String aPhoneNumber, Activity owner, int aVideo) {
        // Hyphens are removed only for the number sent to the in-call screen and to cellular
        // dialling; the emergency checks and the ACTION_DIAL path below use aPhoneNumber as given.
        final String number = aPhoneNumber.replaceAll("-", "");


        // Both states are sampled once here, and the branches below act on these snapshots rather
        // than live values.
        ConnectivityChecker connectivity = new com.fenmeria.ciceroutilslib.ConnectivityChecker (aContext,
                GlobalData.DEFAULT_FILE_PATH);
        boolean internetAvailable = connectivity.internetAvailable();
        boolean Registered = connectivity.checkRegisteredState();

        final Settings settings = (Settings) Customization.getSingletonClassInstance(aContext, R.string
                .customization_com_fenmeria_settingsstoragelib_Settings, null, null);

        // The platform emergency check counts only when native emergency handling is enabled; a
        // match in the configured list counts regardless. Either sends the number to the system
        // dialler before connectivity is considered, so such numbers never become in-app calls.
        if ((settings.getNativeEmergencyHandling() && PhoneNumberUtils.isEmergencyNumber(aPhoneNumber))
                || checkRoutingRules(aContext, aPhoneNumber)) {
            // ACTION_DIAL only fills the number into the dialler; the user still presses call, so
            // no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + aPhoneNumber));
            aContext.startActivity(callIntent);
        } else {
            // Both must hold for an in-app call; if either is false, the cellular dialling setting
            // decides what happens.
            if (internetAvailable && Registered) {
                // The voice/video choice applies only when videoCaps returns 2 (video enabled and
                // a camera present) and no line is active. Otherwise the else branch starts a
                // voice-only call whatever aVideo asks for.
                if (videoCaps(aContext) > 1 &&
                        UserSettings.getActiveLines() < 1) {
                    LogCat.d("DialerHelper", "lines active: " + UserSettings.getActiveLines(), 0);
                // An aVideo value other than 0, 1 or 2 matches no case and starts nothing.
                switch (aVideo) {
                    case 0: {
                        // Item order matters: the listener maps index 0 to voice and any other
                        // index to video.
                        CharSequence[] items = {
                                aContext.getString(R.string.call),
                                aContext.getString(R.string.video_call)};

                        DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                Intent aIntent = new Intent(owner, InCallActivity.class);
                                // NEW_TASK lets aContext start the activity even when it is not an
                                // Activity. REORDER_TO_FRONT brings an existing InCallActivity
                                // forward instead of stacking another one.
                                aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                aIntent.putExtra("otherPartyNumber", number);
                                // The direction travels as an enum ordinal, so InCallActivity must
                                // decode it with the same TCallDirection ordering.
                                aIntent.putExtra("callType", CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing.ordinal());
                                // Tapping "call" (index 0) gives false; tapping "video call"
                                // (index 1) gives true.
                                aIntent.putExtra("videoCall", item != 0);
                                aIntent.putExtra("recvVideo", false);
                                aContext.startActivity(aIntent);

                                dialDialog = null;
                                dialog.dismiss();
                            }
                        };

                        MultiMessage mm = new MultiMessage(owner, owner.getString(R.string.call_type), items, ls);
                        mm.Show();

                        break;
                    }
                    case 1: {
                        Intent aIntent = new Intent(owner, InCallActivity.class);
                        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        aIntent.putExtra("otherPartyNumber", number);
                        aIntent.putExtra("callType", CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing.ordinal());
                        aIntent.putExtra("videoCall", false);
                        aIntent.putExtra("recvVideo", false);
                        aContext.startActivity(aIntent);
                        break;
                    }
                    case 2: {
                        Intent aIntent = new Intent(owner, InCallActivity.class);
                        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        aIntent.putExtra("otherPartyNumber", number);
                        aIntent.putExtra("callType", CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing.ordinal());
                        aIntent.putExtra("videoCall", true);
                        aIntent.putExtra("recvVideo", false);
                        aContext.startActivity(aIntent);
                        break;
                    }
                }
            } else {
                // This is the voice-only fallback when video is unavailable or a line is already
                // active, so a requested video call (aVideo 2) is placed as voice.
                Intent aIntent = new Intent(owner, InCallActivity.class);
                aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                aIntent.putExtra("otherPartyNumber", number);
                aIntent.putExtra("callType", CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing.ordinal());
                aIntent.putExtra("videoCall", false);
                aIntent.putExtra("recvVideo", false);
                aContext.startActivity(aIntent);
            }
            } else if (UserSettings.getCellularDialling() == 0) {

                // Cellular dialling setting 0 places no call and shows an info dialog instead. The
                // video title is used only when aVideo is 2 or more.
                String titel;

                if (aVideo > 1) {
                    titel = aContext.getString(R.string.video_call);
                } else {
                    titel = aContext.getString(R.string.voice_call);
                }

                String message;

                // Tells "no internet at all" apart from "internet present but client not
                // registered".
                if (!internetAvailable) {
                    message = aContext.getString(R.string.call_dial_no_internet);
                } else {
                    message = aContext.getString(R.string.call_dial_no_internet2);
                }

                // Both callbacks only cancel the dialog; nothing is retried.
                InfoMessageObserver obsLogin = new InfoMessageObserver() {

                    @Override
                    public void OnDaDismiss(DialogInterface dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void OnDaClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };

                InfoMessage alert = new InfoMessage(aContext, obsLogin, titel, message);
                alert.Show();

            } else if (UserSettings.getCellularDialling() == 1) {
                // Settings 1 and 2 both dial over cellular at once; any other value does nothing.
                dialViaCellular(aContext, number);
            } else if (UserSettings.getCellularDialling() == 2) {
                dialViaCellular(aContext, number);
            }
        }
    }

    /**
     * ACTION_CALL places the call directly, which on Android needs the CALL_PHONE permission. If
     * no activity handles the intent, the exception is caught and nothing happens.
     */
    public static void dialViaCellular(Context aContext, String aPhoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + aPhoneNumber));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aContext.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Only cellular dialling setting 2 places a cellular call here; settings 0 and 1 leave the
     * call unplaced.
     */
    public static void retryViaCellularfinal(Context aContext, String aPhoneNumber) {
        if (UserSettings.getCellularDialling() == 0) {

        } else if (UserSettings.getCellularDialling() == 1) {

        } else if (UserSettings.getCellularDialling() == 2) {
            dialViaCellular(aContext, aPhoneNumber);
        }
    }

    /**
     * Returns 0 when os.arch has four characters or fewer or video is disabled in Settings; for
     * example, "x86" (3 characters) gives 0. It returns 1 when video is enabled but no camera is
     * reported, and 2 when both hold. dial offers the voice/video choice only for 2.
     */
    public static int videoCaps(Context aContext) {
        final String processor = System.getProperty("os.arch");

        if (processor.length() > 4) {
            final Settings mSettings = (Settings) Customization.getSingletonClassInstance(aContext, R.string
                    .customization_com_fenmeria_settingsstoragelib_Settings, null, null);

            if (mSettings.getVideoEnabled()) {
                if (aContext != null && aContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Returns localized number if possible
     */
    public static String localizeNum(Context aContext, String aNumber) {
        final Settings mSettings = (Settings) Customization.getSingletonClassInstance(aContext, R.string
                .customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        final String localizePrefix = mSettings.getLocalizeNumPrefix();
        String outputnum = aNumber;

        // Rewrites only numbers longer than 10 characters that start with + or 00 followed by the
        // prefix. Example with prefix "44": "+44123456789" (12 characters) becomes "0" +
        // substring(3) = "0123456789", and "0044123456789" becomes "0" + substring(4), the same
        // result.
        if ((localizePrefix != null && !localizePrefix.isEmpty() && aNumber.length() > 10) && (aNumber.startsWith("+" + localizePrefix)
                || aNumber.startsWith("00" + localizePrefix))) {
            // Skip 1 extra character for "+", 2 for "00"
            int prefixLen = localizePrefix.length();

            // Testing only for the leading "00" is enough, because the outer check already proved
            // one of the two forms is present.
            if (aNumber.startsWith("00")) {
                outputnum = "0" + aNumber.substring(prefixLen + 2);
            } else {
                outputnum = "0" + aNumber.substring(prefixLen + 1);
            }
        }

        return outputnum;
    }
}
