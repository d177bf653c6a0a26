package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;

/**
 * Memory figures of the process and the device, checked against the manager's memory threshold.
 */
public final class MemoryUtils
{
	public static final String USED_PSS = "USED_PSS";
	public static final String AVAILABLE_PSS = "AVAILABLE_PSS";
	public static final String THRESHOLD_PSS = "THRESHOLD_PSS";
	public static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";
	public static final String MESSAGE = "MESSAGE";
	public static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";

	private MemoryUtils()
	{
	}

	/**
	 * Read the memory figures (all in KB) and check the used PSS against the threshold. A threshold
	 * of 0 or less means no limit.
	 *
	 * @param context The context.
	 * @param label What the figures are taken for, put at the start of the message.
	 * @return USED_PSS, AVAILABLE_PSS, THRESHOLD_PSS, TOTAL_DEVICE_MEM (Long), MESSAGE (String),
	 *         IS_WITHIN_MEMORY_THRESHOLD (Boolean).
	 */
	public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context, String label)
	{
		long usedPss = Debug.getPss();
		long availableKb = 0;
		long totalKb = 0;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null)
		{
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);
			availableKb = memoryInfo.availMem / 1024;
			totalKb = memoryInfo.totalMem / 1024;
		}
		long threshold = MeldelixAdsManager.getMemoryThreshold();
		boolean within = (threshold <= 0) || (usedPss <= threshold);

		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put(USED_PSS, Long.valueOf(usedPss));
		info.put(AVAILABLE_PSS, Long.valueOf(availableKb));
		info.put(THRESHOLD_PSS, Long.valueOf(threshold));
		info.put(TOTAL_DEVICE_MEM, Long.valueOf(totalKb));
		info.put(IS_WITHIN_MEMORY_THRESHOLD, Boolean.valueOf(within));
		info.put(MESSAGE, label + ": used PSS " + usedPss + " KB, threshold " + threshold + " KB, available "
				+ availableKb + " KB, total " + totalKb + " KB" + (within ? "" : ", over the memory threshold"));
		return info;
	}
}
