/*
 * Forwards interstitial ad lifecycle callbacks to a Unity game object by calling
 * UnityPlayer.UnitySendMessage with a method name for each event. Each callback takes the same
 * path: it returns without sending if the ad or the object name is null, and otherwise sends the
 * ad's hashCode as decimal text. The referenceKey passed to every callback is never forwarded, so
 * the Unity side can tell ads apart only by that hash.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

public class UnityInterstitialAdDelegate implements InterstitialAdDelegate
{
	/**
	 * Ad whose hashCode identifies every message; it is assigned only in the constructor.
	 */
	private InterstitialAd m_interstitialAd;
	/**
	 * Name of the Unity GameObject that receives every message sent by this delegate.
	 */
	private String m_unityObjectName;

	public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName)
	{
		m_interstitialAd = interstitialAd;
		m_unityObjectName = unityObjectName;
	} 

	@Override
	public void onLoadedAd(String referenceKey) 
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		// hashCode can be negative, so the payload may begin with a minus sign, e.g. "-8812".
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdLoaded", String.valueOf(hashCode));
	}

	@Override
	public void onFailedToLoadAd(String referenceKey) 
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToLoad", String.valueOf(hashCode));
	}

	@Override
	public void onDisplayedAd(String referenceKey) 
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDisplayed", String.valueOf(hashCode));
	}

	@Override
	public void onSkippedAd(String referenceKey) 
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdSkipped", String.valueOf(hashCode));
    }

	@Override
	public void onFailedToDisplayAd(String referenceKey, boolean cache) 
	{
		// The cache flag is ignored; the payload is the bare hash.
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToDisplay", String.valueOf(hashCode));
	}

	@Override
	public void onDismissedAd(String referenceKey, boolean forcequit) 
	{
		// The forcequit flag is not sent, so Unity cannot tell a forced dismissal from a normal
		// one.
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDismissed", String.valueOf(hashCode));
	}

	@Override
	public void onClickedAd(String referenceKey)
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdClicked", String.valueOf(hashCode));
	}

	@Override
	public void onFailedMemoryThreshold(String action, String slotName)
	{
		if (m_interstitialAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_interstitialAd.hashCode();
		// Only this message carries a second field: "hashCode:action", e.g. "12345:abc". The
		// slotName argument is not sent.
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedMemoryThreshold", String.valueOf(hashCode) + ":" + action);
	}

	/**
	 * Reports a volume of 0 for every ad, whatever the referenceKey.
	 */
	@Override
	public float getVolumeForAd(String referenceKey) 
	{
		return 0;
	}
}
