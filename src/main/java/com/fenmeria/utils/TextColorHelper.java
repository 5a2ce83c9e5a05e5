/*
 * Wraps text in a Spannable colored gray across its whole length.
 */
package com.fenmeria.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.fenmeria.suprabase.R;

public class TextColorHelper {

    public static Spannable setSummaryColor(String text) {
        Spannable wordtoSpan = new SpannableString(text);

        // The color is opaque ARGB gray, and an empty string gets a zero-length span.
        wordtoSpan.setSpan(new ForegroundColorSpan(0xFF808080), 0, wordtoSpan.length(), 0); // @color/summary

        return wordtoSpan;
    }
}
