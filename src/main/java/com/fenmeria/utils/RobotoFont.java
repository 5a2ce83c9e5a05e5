/*
 * Loads four Roboto typefaces from the app's fonts asset folder, one per getter. Each is cached in
 * a static field, so every later call returns the same Typeface without reading the file again.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.graphics.Typeface;

public class RobotoFont {

    /**
     * Each field stays null until its getter's first call. The Context passed on that call
     * supplies the assets, and Contexts passed on later calls are not used.
     */
    static Typeface thinFont = null;
    static Typeface boldCondensed = null;
    static Typeface lightFont = null;
    static Typeface regularFont = null;

    public static Typeface getThin(Context context) {
        if (thinFont == null) {
            thinFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Thin.ttf");
        }
        return thinFont;
    }

    public static Typeface getBoldCondensed(Context context) {
        if (boldCondensed == null) {
            boldCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-BoldCondensed.ttf");
        }
        return boldCondensed;
    }

    public static Typeface getLight(Context context) {
        if (lightFont == null) {
            lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Light.ttf");
        }
        return lightFont;
    }

    public static Typeface getRegular(Context context) {
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Regular.ttf");
        }
        return regularFont;
    }
}
