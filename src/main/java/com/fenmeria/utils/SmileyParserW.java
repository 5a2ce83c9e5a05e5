package com.fenmeria.utils;

import android.content.Context;

/**
 * The smiley parser used for sent messages. It shares the codes and images of SmileyParser.
 */
public class SmileyParserW extends SmileyParser {

    public SmileyParserW(Context context) {
        super(context);
    }
}
