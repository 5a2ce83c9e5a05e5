package com.fenmeria.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.fenmeria.suprabase.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces smiley codes such as ":-)" in message text with their images. Entry i of the texts
 * array, the names array and DEFAULT_SMILEY_RES_IDS describe the same smiley.
 */
public class SmileyParser {

    public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;
    public static final int DEFAULT_SMILEY_NAMES = R.array.default_smiley_names;
    public static final int[] DEFAULT_SMILEY_RES_IDS = {
            R.drawable.emo_smile,
            R.drawable.emo_sad,
            R.drawable.emo_wink,
            R.drawable.emo_tongue,
            R.drawable.emo_surprised,
            R.drawable.emo_kiss,
            R.drawable.emo_laugh,
            R.drawable.emo_cry,
    };

    private final Context mContext;
    private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
    private final Pattern mPattern;

    public SmileyParser(Context context) {
        mContext = context;
        String[] texts = context.getResources().getStringArray(DEFAULT_SMILEY_TEXTS);

        // One alternation of all the quoted codes, e.g. "(\Q:-)\E|\Q:-(\E)".
        StringBuilder patternString = new StringBuilder("(");
        for (int i = 0; i < DEFAULT_SMILEY_RES_IDS.length; i++) {
            mSmileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
            if (i > 0)
                patternString.append('|');
            patternString.append(Pattern.quote(texts[i]));
        }
        patternString.append(')');
        mPattern = Pattern.compile(patternString.toString());
    }

    /**
     * Returns the text with an ImageSpan over every smiley code; null gives "".
     */
    public CharSequence addSmileySpans(CharSequence text) {
        if (text == null)
            return "";

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            int resId = mSmileyToRes.get(matcher.group());
            builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
