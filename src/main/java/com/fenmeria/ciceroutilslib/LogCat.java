package com.fenmeria.ciceroutilslib;

import android.util.Log;

/**
 * Log output gated by loggingLevel: a message is written when its level is below it, so 0 turns
 * logging off.
 */
public class LogCat
{
	public static int loggingLevel = 0;

	public static void d(String tag, String msg, int level)
	{
		if (level < loggingLevel)
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, int level)
	{
		if (level < loggingLevel)
			Log.e(tag, String.valueOf(msg));
	}
}
