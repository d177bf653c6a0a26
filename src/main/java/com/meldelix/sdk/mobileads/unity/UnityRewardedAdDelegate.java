/*
 * Relays rewarded ad events to a Unity game object via UnityPlayer.UnitySendMessage, mapping each
 * event to its own method name. Every callback first returns silently if the ad or the target name
 * is null, and then sends the ad's hashCode as decimal text. The dismissal and memory-threshold
 * events append a second colon-separated field, which the Unity receiver has to split off.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;

public class UnityRewardedAdDelegate implements RewardedAdDelegate
{
	/**
	 * Ad whose hashCode identifies this delegate's messages; it is assigned only in the
	 * constructor.
	 */
	private RewardedAd m_rewardedAd;
	/**
	 * GameObject name that receives all messages; a null value suppresses every callback.
	 */
	private String m_unityObjectName;

	public UnityRewardedAdDelegate(RewardedAd rewardedAd, String unityObjectName)
	{
		m_rewardedAd = rewardedAd;
		m_unityObjectName = unityObjectName;
	}

	@Override
	public void onClickedAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdClicked", String.valueOf(hashCode));
	}

	@Override
	public void onDismissedAd(String referenceKey, boolean didRewardSuccessfully)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		// Encodes the reward flag as "1" or "0" after a colon, so a rewarded dismissal of an ad
		// hashing to 42 sends "42:1" and an unrewarded one sends "42:0".
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdDismissed", String.valueOf(hashCode) + ":" + (didRewardSuccessfully ? "1" : "0"));
	}

	@Override
	public void onDisplayedAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdDisplayed", String.valueOf(hashCode));
	}

	@Override
	public void onExpiredAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		// Expiry is forwarded with the bare hash; as in every other callback, referenceKey is
		// dropped.
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdExpired", String.valueOf(hashCode));
	}

	@Override
	public void onFailedToDisplayAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdFailedToDisplay", String.valueOf(hashCode));
	}

	@Override
	public void onFailedToLoadAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdFailedToLoad", String.valueOf(hashCode));
	}

	@Override
	public void onLoadedAd(String referenceKey)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdLoaded", String.valueOf(hashCode));
	}
	
	@Override
	public void onFailedMemoryThreshold(String action, String slotName)
	{
		if (m_rewardedAd == null || m_unityObjectName == null) {
			return;
		 }
		int hashCode = m_rewardedAd.hashCode();
		// The payload is "hashCode:action". The slotName argument is not forwarded.
		UnityPlayer.UnitySendMessage(m_unityObjectName, "OnRewardedAdFailedMemoryThreshold", String.valueOf(hashCode) + ":" + action);
	}
}
