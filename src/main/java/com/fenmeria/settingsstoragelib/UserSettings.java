/*
 * Stores per-user preferences as static accessors over the application's default
 * SharedPreferences. Initialize must run before any getter or setter, because every accessor
 * dereferences the shared static field, which stays null until then. Each getter supplies its own
 * default for a key that was never written. Each setter writes one key and commits it
 * synchronously, so a value read right after a set on the same instance is the new one.
 */
package com.fenmeria.settingsstoragelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserSettings {
    /**
     * Shared by all accessors and set once by Initialize; calling any getter or setter first
     * throws NullPointerException.
     */
    static SharedPreferences sharedPreferences = null;
    
    /**
     * Only the first call binds the preferences; later calls with another Context keep the
     * instance already obtained, which is the same default file for the whole app anyway.
     */
    public static void Initialize(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }
    
    /**
     * Returns 0 when the key has never been written.
     */
    public static int getCellularDialling() {
        return sharedPreferences.getInt("pref_provisioning_cellular_dialling", 0);
    }
    
    public static void setCellularDialling(int cd) {
        // commit blocks until the write is on disk and returns a success flag, which is dropped
        // here; every setter in this class follows the same pattern.
        sharedPreferences.edit().putInt("pref_provisioning_cellular_dialling", cd).commit();
    }
    
    public static long getNextProvisioningTimeStamp() {
        // Returns 0 when unset, so a caller comparing against the current time sees any stored
        // moment as already passed until a real value is saved.
        return sharedPreferences.getLong("pref_provisioning_next_ts", 0);
    }
    
    public static void setNextProvisioningTimeStamp(long next) {
       sharedPreferences.edit().putLong("pref_provisioning_next_ts", next).commit();
    }
    
    public static int getRecentsFilter() {
        // Unlike the other integer keys, the default here is 3 rather than 0.
        return sharedPreferences.getInt("pref_recents_filter", 3);
    }
    
    /**
     * The Integer argument is unboxed for putInt, so passing null throws NullPointerException
     * before anything is written.
     */
    public static void setRecentsFilter(Integer filterValue) {
        sharedPreferences.edit().putInt("pref_recents_filter", filterValue).commit();
    }
    
    public static boolean getBootStartup() {
    	// Defaults to true, so a fresh install reports boot startup as wanted until it is switched
    	// off.
    	return sharedPreferences.getBoolean("pref_boot_startup", true);
    }
    
    public static void setBootStartup(boolean autostart) {
        sharedPreferences.edit().putBoolean("pref_boot_startup", autostart).commit();
    }

    public static boolean getCLIR() {
        return sharedPreferences.getBoolean("pref_clir", false);
    }
    
    public static void setCLIR(boolean clir) {
        sharedPreferences.edit().putBoolean("pref_clir", clir).commit();
    }
    
    public static boolean getAlertIncoming() {
        return sharedPreferences.getBoolean("pref_alert_incoming", true);
    }
    
    public static void setAlertIncoming(boolean alertIncoming) {
        sharedPreferences.edit().putBoolean("pref_alert_incoming", alertIncoming).commit();
    }
    
    public static boolean getAlertVoicemails() {
        return sharedPreferences.getBoolean("pref_alert_voicemails", true);
    }
    
    public static void setAlertVoicemails(boolean alertVoicemails) {
        sharedPreferences.edit().putBoolean("pref_alert_voicemails", alertVoicemails).commit();
    }
    
    public static String getLoginToken() {
    	// Returns an empty string when unset; because putString with null removes the key,
    	// setLoginToken(null) followed by this call also yields an empty string rather than null.
    	return sharedPreferences.getString("pref_login_token", "");
    }
    
    public static void setLoginToken(String loginToken) {
       sharedPreferences.edit().putString("pref_login_token", loginToken).commit();
    }
    
    public static String getLoginTokenSecret() {
        return sharedPreferences.getString("pref_login_token_secret", "");
    }
    
    public static void setLoginTokenSecret(String loginTokenSecret) {
       sharedPreferences.edit().putString("pref_login_token_secret", loginTokenSecret).commit();
    }
    
    public static String getLoginCustomerID() {
        return sharedPreferences.getString("pref_login_customer_id", "");
    }
    
    public static void setLoginCustomerID(String loginCustomerID) {
       sharedPreferences.edit().putString("pref_login_customer_id", loginCustomerID).commit();
    }
    
    public static boolean getLoginRememberMe() {
        // Defaults to true, while the terms flag below defaults to false, so a fresh install
        // remembers the login but has not accepted terms.
        return sharedPreferences.getBoolean("pref_login_remember_me", true);
    }
    
    public static void setLoginRememberMe(boolean remember) {
        sharedPreferences.edit().putBoolean("pref_login_remember_me", remember).commit();
    }
    
    public static boolean getTermsAccepted() {
        return sharedPreferences.getBoolean("pref_login_terms_accepted", false);
    }
    
    public static void setTermsAccepted(boolean accepted) {
        sharedPreferences.edit().putBoolean("pref_login_terms_accepted", accepted).commit();
    }
    
    public static boolean getAlertDND() {
        // The do-not-disturb switch is stored apart from its window, so clearing it leaves the
        // four time fields intact.
        return sharedPreferences.getBoolean("pref_dnd", false);
    }
    
    public static void setAlertDND(boolean dndActive) {
        sharedPreferences.edit().putBoolean("pref_dnd", dndActive).commit();
    }

    public static int getAlertDNDStartHours() {
        // The window is kept as four separate ints with no range check, each defaulting to 0, so
        // an unset window reads as 00:00 to 00:00 and a value such as 25 is stored as given.
        return sharedPreferences.getInt("pref_dnd_start_hours", 0);
    }

    public static void setAlertDNDStartHours(int hours) {
        sharedPreferences.edit().putInt("pref_dnd_start_hours", hours).commit();
    }

    public static int getAlertDNDStartMinutes() {
        return sharedPreferences.getInt("pref_dnd_start_minutes", 0);
    }

    public static void setAlertDNDStartMinutes(int minutes) {
        sharedPreferences.edit().putInt("pref_dnd_start_minutes", minutes).commit();
    }

    public static int getAlertDNDEndHours() {
        return sharedPreferences.getInt("pref_dnd_end_hours", 0);
    }

    public static void setAlertDNDEndHours(int hours) {
        sharedPreferences.edit().putInt("pref_dnd_end_hours", hours).commit();
    }

    public static int getAlertDNDEndMinutes() {
        return sharedPreferences.getInt("pref_dnd_end_minutes", 0);
    }

    public static void setAlertDNDEndMinutes(int minutes) {
        sharedPreferences.edit().putInt("pref_dnd_end_minutes", minutes).commit();
    }
    

    public static boolean getSimpleLists() {
        return sharedPreferences.getBoolean("pref_simple_lists", false);
    }
    
    public static void setSimpleLists(boolean listActive) {
        sharedPreferences.edit().putBoolean("pref_simple_lists", listActive).commit();
    }
    
    public static boolean getShowSearch() {
        // Defaults to true, unlike the list and camera flags around it, which default to false.
        return sharedPreferences.getBoolean("pref_show_search", true);
    }
    
    public static void setShowSearch(boolean searchActive) {
        sharedPreferences.edit().putBoolean("pref_show_search", searchActive).commit();
    }
    
    public static boolean getUseAltCam() {
        return sharedPreferences.getBoolean("pref_use_alt_cam", false);
    }
    
    public static void setUseAltCam(boolean useAltCam) {
        sharedPreferences.edit().putBoolean("pref_use_alt_cam", useAltCam).commit();
    }
    
    public static void setActiveLines(int lines) {
        sharedPreferences.edit().putInt("pref_active_lines", lines).commit();
    }

    public static int getActiveLines() {
        // Returns 0 when no line count has been saved.
        return sharedPreferences.getInt("pref_active_lines", 0);
    }
    
    public static boolean getRingingEnabled() {
        // Ringing and vibrating both default to true, so alerts are audible and felt until the
        // user turns them off.
        return sharedPreferences.getBoolean("pref_ringing_enabled", true);
    }
    
    public static void setRingingEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean("pref_ringing_enabled", enabled).commit();
    }
    
    public static boolean getVibratingEnabled() {
        return sharedPreferences.getBoolean("pref_vibrating_enabled", true);
    }
    
    public static void setVibratingEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean("pref_vibrating_enabled", enabled).commit();
    }
}
