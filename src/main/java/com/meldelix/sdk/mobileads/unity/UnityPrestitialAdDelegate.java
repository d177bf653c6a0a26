/*
 * Forwards prestitial ad callbacks to a named Unity game object through
 * UnityPlayer.UnitySendMessage, with one method name per event. Each callback returns without
 * sending when the ad or the object name is null; otherwise the message argument is the ad's
 * hashCode as decimal text. No callback forwards referenceKey, and the boolean on onDismissedAd is
 * dropped, so the Unity side identifies the ad by its hash alone.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;

public class UnityPrestitialAdDelegate implements PrestitialAdDelegate
{
	/**
	 * Ad whose hashCode is the payload of every message; it is assigned only in the constructor.
	 */
	private PrestitialAd m_prestitialAd;
	/**
	 * Target GameObject name; a null value turns every callback into a no-op.
	 */
	private String m_unityObjectName;

	public UnityPrestitialAdDelegate(PrestitialAd prestitialAd, String unityObjectName)
	{
		m_prestitialAd = prestitialAd;
		m_unityObjectName = unityObjectName;
	}

	@Override
	public void onLoadedAd(String referenceKey)
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		// For example, a hashCode of 305419896 is sent as "305419896", and a negative hash keeps
		// its minus sign.
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdLoaded", String.valueOf(hashCode));
	}

	@Override
	public void onFailedToLoadAd(String referenceKey) 
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedToLoad", String.valueOf(hashCode));
	}

	@Override
	public void onDisplayedAd(String referenceKey)
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdDisplayed", String.valueOf(hashCode));
	}

	@Override
	public void onSkippedAd(String referenceKey) 
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(hashCode));
    }

	/**
	 * Sends the OnPrestitialAdSkipped method name, the same one onSkippedAd uses, with the bare
	 * hash as the payload.
	 */
	@Override
	public void onSkippedAdLoad(String referenceKey)
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(hashCode));
	}

	@Override
   	public void onFailedToDisplayAd(String referenceKey)
   	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedToDisplay", String.valueOf(hashCode));
	}
   
	@Override
	public void onDismissedAd(String referenceKey, boolean cache)
	{
		// The cache flag is not forwarded; only the hash is sent.
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdDismissed", String.valueOf(hashCode));
	}

	@Override
	public void onClickedAd(String referenceKey)
	{
		if (m_prestitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_prestitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdClicked", String.valueOf(hashCode));
	}
	
	@Override
	public void onFailedMemoryThreshold(String action, String slotName)
	{
		if (m_prestitialAd == null || m_unityObjectName == null) 
		{
			return;
		}
		 
		int hashCode = m_prestitialAd.hashCode();
		// The payload is "hashCode:action", e.g. "12345:abc". The slotName argument is not
		// sent.
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedMemoryThreshold", String.valueOf(hashCode) + ":" + action);
	}

	/**
	 * Reports 0 as the ad's volume for any referenceKey.
	 */
	@Override
	public float getVolumeForAd(String referenceKey)
	{
		return 0;
	}
}
