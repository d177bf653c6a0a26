/*
 * Test harness that floods Unity with messages posted to the Android main thread. setUpActivity
 * runs a callable on the UI thread that stores a new instance in sSharedHelper and starts a
 * continuous spammer ten seconds later; spamOnMainThread reposts itself every 500 ms, and each run
 * sends 100 messages to the ANRTest object.
 */
package com.meldelix.sdk.mobileads.unity.test;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import java.util.concurrent.Callable;

public class ANRTestActivity extends UnityPlayerNativeActivity 
{
	public static final String TAG = "[ZADE] ANRTest";
	
	/**
	 * Bound to the main looper when the class loads, so every posted runnable runs on the main
	 * thread whichever thread posts it.
	 */
	private static Handler 				mainThreadHandler 		= new Handler(Looper.getMainLooper());
	private static ANRTestActivity 		sSharedHelper 			= null;
	private static String 				UnityGameObjectName 	= "ANRTest";
	
	public static Activity getSharedHelper()
	{
		// Stays null, and this warning is logged, until setUpActivity's callable has run.
		if (sSharedHelper == null)
		{
			Log.d(TAG, "You need to call setUpActivity first else this activity will have the wrong UI thread " + Thread.currentThread());
		}
		return sSharedHelper;
	}
	
	public static void setUpActivity(Activity currentActivity)
	{
		UnityHelper.waitForRunOnUiThread(currentActivity, new Callable<Object>(){
			public Object call()
			{
				Log.d(TAG, "Setting up ANRTestActivity activity on thread=" + Thread.currentThread());
				sSharedHelper = new ANRTestActivity();
				
				mainThreadHandler.postDelayed(new Runnable(){
					public void run() 
					{ 
						spamOnMainThread("continuous");
					}
				}, 10000);
				
				return null;
			}
		});
	}
	
	/**
	 * Each call starts a separate chain that never stops: after 500 ms it sends 100 messages and
	 * then calls itself to queue the next round, so two chains send 400 messages per second.
	 */
	public static void spamOnMainThread(final String id)
	{
		mainThreadHandler.postDelayed(new Runnable()
		{
			public void run() 
			{
				for (int i = 0; i < 100; i++)
				{
					UnityPlayer.UnitySendMessage(UnityGameObjectName, "ReceiveMessageFromNative", "Spammer " + id);
				}
				// Trigger next spammer
				spamOnMainThread(id);
			}

		}, 500);
	}
	
	public static void startSendUnityMessage(final int callCount)
	{
		Log.d(TAG, "Doing send message without waiting on ui thread currentThread=" + Thread.currentThread() + " callCount=" + callCount);
		// Sent directly from the calling thread, before another endless chain tagged with
		// callCount is added.
		UnityPlayer.UnitySendMessage(UnityGameObjectName, "ReceiveMessageFromNative", "No wait " + callCount);
		spamOnMainThread("startSendUnityMessage" + callCount);
	}
	
}
