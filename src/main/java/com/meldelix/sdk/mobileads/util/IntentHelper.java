package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helpers.
 */
public final class IntentHelper
{
	private static final String LOG_TAG = "IntentHelper";

	private IntentHelper()
	{
	}

	/**
	 * Open the URL in the browser.
	 *
	 * @param context The context.
	 * @param url The URL.
	 * @return False when the browser could not be started.
	 */
	public static boolean launchBrowser(Context context, String url)
	{
		if((context == null) || (url == null))
			return false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			AdLog.e(LOG_TAG, "Could not open " + url, e);
			return false;
		}
	}
}
