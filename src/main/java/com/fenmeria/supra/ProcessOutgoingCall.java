/*
 * Intercepts outgoing-call broadcasts so calls can be placed through the app. It acts only when
 * the dialler-interception setting is positive and the service reports being registered. The
 * number is percent-decoded first. A number holding # or , is never diverted: if decoding changed
 * it, the native call is replaced with a fresh ACTION_CALL. Any other number either goes straight
 * to the tab screen through dial, or, when the setting is 1, only after the user agrees in
 * askUser.
 */
package com.fenmeria.supra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;

public class ProcessOutgoingCall extends BroadcastReceiver
{

    private static final String LOG_TAG = "ServiceStarter";
    Settings settingsInstance = null;
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
            
        // Both settings stores are initialized on every broadcast because the receiver can run
        // while no activity of the app has done so.
        settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
        
        settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
        String action = intent.getAction();
    
        UserSettings.Initialize(context);
        LogCat.d(LOG_TAG, "call int" , 0);

        // Three checks gate interception: the action must be a new outgoing call, interception
        // must be positive, and the service must be registered; otherwise the call goes ahead
        // untouched.
        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && (settingsInstance.interceptNativeDialler() > 0) && ServiceInfo.getRegisteredState()) {
            String phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            if (phoneNumber != null) {
                // Only three escapes are decoded; for example "%2B4412%23" becomes "+4412#", which
                // then takes the # branch below.
                String decodeNum = phoneNumber.replace("%23","#").replace("%2B","+").replace("%2C",",");
                // Numbers holding # or , are never diverted into the app. One that decoding changed
                // replaces the native call as an ACTION_CALL; one already plain (also the broadcast of
                // that ACTION_CALL) is left to the native call.
                if (decodeNum.contains("#") || decodeNum.contains(",")){
                    if (!decodeNum.equals(phoneNumber)) {
                        // Clearing the result data cancels the native call; the broadcast itself
                        // is not aborted here.
                        setResultData(null);
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // fromParts escapes the # that a parsed "tel:" string would take for a fragment.
                        callIntent.setData(Uri.fromParts("tel", decodeNum, null));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callIntent);
                    }
                } else {
                    // An empty number only shows a toast and leaves the call as it is.
                    if (decodeNum == null || (decodeNum.length() == 0)) {
                        Toast.makeText(context, context.getString(R.string.invalid_num), Toast.LENGTH_LONG).show();
                    } else {
                        // A value of 1 asks first; every other positive value diverts immediately.
                        switch(settingsInstance.interceptNativeDialler()){
                            case 1:
                                askUser(context, decodeNum);
                                break;
                            default:
                                dial(context, decodeNum);
                                break;
                        }
                    }
                }
            }
        }
    }

    private void dial(Context context, String number) {
        // This just aborts the current broadcast, which will cause the dialer
        // to do nothing.
        setResultData(null);
        // Aborting stops receivers of lower priority in this ordered broadcast from seeing the
        // call.
        abortBroadcast();
        
        // Create the Intent from our TabActivity.               
        Intent intentTabActivity = new Intent(context, Customization.getClassDefinition(context, R.string.customization_com_fenmeria_supra_ui_TabScreenActivity));
        intentTabActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the receiver's Context is not an Activity.
        intentTabActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
        
        // The tab screen receives the decoded number under dial_number.
        intentTabActivity.putExtra("dial_number", number);
        
        // Start the new activity.
        context.startActivity(intentTabActivity);
    }

    /**
     * Shows a yes/no dialog whose text reads text1, the number, text2, the short app name and a
     * question mark; only yes calls dial, while no and dismissal do nothing here.
     */
    private void askUser(final Context context, final String number) {
        final DecisionMessageObserver observer = new DecisionMessageObserver()
        {                      
            @Override
            public void OnDaDismiss(DialogInterface dialog)
            {
            }
            
            @Override
            public void OnDaClickPositive(DialogInterface dialog, int which)
            {
                dial(context, number);
            }
            
            @Override
            public void OnDaClickNegative(DialogInterface dialog, int which)
            {
            }
        };
        
        final DecisionMessage decisionMessage = new DecisionMessage(
                context, 
                observer, 
                context.getString(R.string.app_name), 
                context.getString(R.string.intercept_call_text1) + " " + number + "  " + 
                context.getString(R.string.intercept_call_text2) + " " +  context.getString(R.string.app_short_name) + "?", 
                context.getString(R.string.decision_yes), 
                context.getString(R.string.decision_no));
        
        decisionMessage.Show();
    }
}
