package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;

/**
 * Reports banner events to a Unity GameObject and tags each with the banner view's hash code, so
 * several banners can be told apart. The incoming message text is never forwarded.
 */
public class UnityBannerAdDelegate implements BannerAdDelegate
{
	private BannerView m_bannerView;
	private String m_unityObjectName;

	public UnityBannerAdDelegate( BannerView bannerView, String unityObjectName )
	{
		m_bannerView = bannerView;
		m_unityObjectName = unityObjectName;
	}

	public void onDisplayedAd( String message )
	{
		// Both fields must be set, since hashCode() is called on the banner view.
		if ( m_bannerView != null && m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnBannerAdDisplayed" passing a String
			// which contains the following:
			//
			//    [STRING] hashcode from the banner view so it can be unique
			//
			int hashCode = m_bannerView.hashCode();
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnBannerAdDisplayed",
										  String.valueOf( hashCode ) );
		}
	}

	public void onClickedAd( String message )
	{
		if ( m_bannerView != null && m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnBannerAdClicked" passing a String
			// which contains the following:
			//
			//    [STRING] hashcode from the banner view so it can be unique
			//
			int hashCode = m_bannerView.hashCode();
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnBannerAdClicked",
										  String.valueOf( hashCode ) );
		}
	}

	public void onFailedAd( String message )
	{
		if ( m_bannerView != null && m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnBannerAdFailedToDisplay" passing a String
			// which contains the following:
			//
			//    [STRING] hashcode from the banner view so it can be unique
			//
			int hashCode = m_bannerView.hashCode();
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnBannerAdFailedToDisplay",
										  String.valueOf( hashCode ) );
		}
	}

	public void onFailedMemoryThreshold( String action, String slotName )
	{
		if ( m_bannerView != null && m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnBannerAdFailedToDisplay" passing a String
			// which contains the following:
			//
			//    [STRING] hashcode from the banner view, twice, separated by ':'
			//
			int hashCode = m_bannerView.hashCode();
			// This uses the same Unity method as onFailedAd, so the doubled payload is the only
			// difference Unity receives. Example: hash 42 sends "42:42" instead of "42".
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnBannerAdFailedToDisplay",
										  String.valueOf( hashCode ) + ":" +
										  String.valueOf( hashCode ) );
		}
	}

	/**
	 * Expanded banners always get volume 0.
	 */
	public float getVolumeForExpandedBannerAd( String message )
	{
		return 0.0f;
	}

	/**
	 * Loads are not reported to Unity.
	 */
	public void onLoadedAd( String message )
	{
		// Do nothing
	}
}
