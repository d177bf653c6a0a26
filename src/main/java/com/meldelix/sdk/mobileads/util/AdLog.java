package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log, silent unless enabled; memory lines have their own switch.
 */
public final class AdLog
{
	/** If logging is enabled. */
	private static volatile boolean sEnabled = false;

	/** If memory logging is enabled. */
	private static volatile boolean sMemoryLogEnabled = false;

	private AdLog()
	{
	}

	public static boolean isEnabled()
	{
		return sEnabled;
	}

	public static void setEnabled(boolean enabled)
	{
		sEnabled = enabled;
	}

	public static void setMemoryLogEnabled(boolean enabled)
	{
		sMemoryLogEnabled = enabled;
	}

	public static void d(String tag, String msg)
	{
		if(sEnabled)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		if(sEnabled)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg)
	{
		if(sEnabled)
			Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		if(sEnabled)
			Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t)
	{
		if(sEnabled)
			Log.e(tag, String.valueOf(msg), t);
	}

	/**
	 * Log a line with the memory figures of the process, when memory logging is enabled.
	 *
	 * @param tag The log tag.
	 * @param msg The message.
	 * @param context The context used to read the memory figures.
	 */
	public static void m(String tag, String msg, Context context)
	{
		if(!sMemoryLogEnabled || (context == null))
			return;
		java.util.HashMap<String, Object> info = MemoryUtils.getWithinMemoryThresholdInfo(context, msg);
		Log.i(tag, "[memory] " + info.get(MemoryUtils.MESSAGE));
	}
}
