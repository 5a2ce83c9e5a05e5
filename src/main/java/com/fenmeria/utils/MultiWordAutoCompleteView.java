/*
 * An autocomplete field that completes one word at a time. Both constructors install a tokenizer
 * that reads the separator field on every call, so setSeparator takes effect on the next edit. The
 * word at the cursor is the text between the nearest separators, and a chosen suggestion gets the
 * separator appended.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Autocomplete field that completes each word separately. Words are split at the string given to
 * setSeparator, and a completed word is followed by it.
 */
public class MultiWordAutoCompleteView extends MultiAutoCompleteTextView {

    private String separator = " ";

    public MultiWordAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new SeparatorTokenizer());
    }

    public MultiWordAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTokenizer(new SeparatorTokenizer());
    }

    public void setSeparator(String aSeparator) {
        separator = aSeparator;
    }

    private class SeparatorTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Searching back from cursor minus the separator length still finds a separator that
            // ends right at the cursor. For "ab cd" with the cursor at 5, the search starts at 4,
            // finds 2 and returns 3. A cursor at 0 searches from -1 and falls back to 0.
            int i = text.toString().lastIndexOf(separator, cursor - separator.length());
            return (i < 0) ? 0 : i + separator.length();
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = text.toString().indexOf(separator, cursor);
            return (i < 0) ? text.length() : i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // A completion that already ends with the separator is not given a second one.
            return text.toString().endsWith(separator) ? text : text + separator;
        }
    }
}
