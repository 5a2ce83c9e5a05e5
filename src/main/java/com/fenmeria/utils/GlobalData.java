/*
 * Holds process-wide constants and static fields shared across the app: intent action names for
 * registration broadcasts and the service, a default files path, and mutable call and notification
 * flags.
 */
package com.fenmeria.utils;

public class GlobalData {
    /**
     * Intent action names.
     */
    public static final String REGISTERED = "com.fenmeria.intent.action.REGISTERED";
    public static final String NOT_REGISTERED = "com.fenmeria.intent.action.NOT_REGISTERED";
    public static final String CONNECTING = "com.fenmeria.intent.action.CONNECTING";
    public static final String CICERO_SERVICE = "com.fenmeria.supra.CiceroServiceSupra.SERVICE";

    /**
     * These non-final statics act as globals read and written from anywhere. They are not
     * persisted, so each returns to the value shown whenever the process restarts.
     */
    public static boolean AUTO_ON_HOLD = false;
    public static String URLString = "http://lic.vendor.example:8999/imei_script_crypt.php?imei=";
    public static String XMLString = "http://lic.vendor.example:8999/IMEIS/";
    public static int COUNTER = 0;
    /**
     * DiallerHelper.dial passes this path to ConnectivityChecker.
     */
    public static final String DEFAULT_FILE_PATH = "data/data/com.fenmeria.supra/files/";
    public static final boolean closedSettings = false;
    public static boolean inCall = false;
    public static boolean addCall = false;

    public static boolean CALL_RUNNING = false;
    public static boolean missedCallNotification = false;
    public static boolean voicemailNotification = false;
    public static String lastDialled = null;

}
