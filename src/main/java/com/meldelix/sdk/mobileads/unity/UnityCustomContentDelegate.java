package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

/**
 * Sends custom content events to a Unity GameObject as '|'-joined strings. The leading hash code
 * is this delegate's own, not the content's, so it is the same for every event from one instance.
 */
public class UnityCustomContentDelegate implements CustomContentDelegate
{
	private String m_unityObjectName;

	public UnityCustomContentDelegate( String unityObjectName )
	{
		m_unityObjectName = unityObjectName;
	}

	public void onLoadedCustomContent( List< CustomContent > customContent, String placement )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnCustomContentLoaded" passing a String
			// which contains the following:
			//
			//    [INT] hashCode - The unique identifier our object
			//    [STRING] placement - The placement string used when the content was loaded
			//    [STRING] customContentList - The content in delimited list
			//
			int hashCode = this.hashCode();
			// The list text comes from UnityHelper, which is reached only when an object name is
			// set. Example: hash 7 and placement "home" give "7|home|" followed by that text.
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnCustomContentLoaded",
										  String.valueOf( hashCode ) + "|" +
										  placement + "|" +
										  UnityHelper.addToCustomContentHashMapAndReturnMessage( customContent ) );
		}
	}

	public void onFailedLoadCustomContent( String placement, String failure )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnCustomContentFailedToLoad" passing a String
			// which contains the following:
			//
			//    [INT] hashCode - The unique identifier our object
			//    [STRING] placement - The placement string used when the content failed to load
			//    [STRING] failure - The failure message from the delegate
			//
			int hashCode = this.hashCode();
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnCustomContentFailedToLoad",
										  String.valueOf( hashCode ) + "|" +
										  placement + "|" +
										  failure );
		}
	}

	public void onHandledClick( String placement, long timestamp, String url )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnHandledClick" passing a String
			// which contains the following:
			//
			//    [INT] hashCode - The unique identifier our object
			//    [STRING] placement - The placement string from the delegate
			//    [LONG] timestamp - The timestamp from the delegate
			//    [STRING] url - The URL sent from the delegate
			//
			int hashCode = this.hashCode();
			// The timestamp is written as decimal digits. The fields are positional, so keep the
			// order. Null arguments appear as the text "null".
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnHandledClick",
										  String.valueOf( hashCode ) + "|" +
										  placement + "|" +
										  timestamp + "|" +
										  url );
		}
	}

	public void onFailedHandleClick( String placement, long timestamp, String url, String failure )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnFailedHandleClick" passing a String
			// which contains the following:
			//
			//    [INT] hashCode - The unique identifier our object
			//    [STRING] placement - The placement string from the delegate
			//    [LONG] timestamp - The timestamp from the delegate
			//    [STRING] url - The URL sent from the delegate
			//    [STRING] failure - The failure string from the delegate
			//
			int hashCode = this.hashCode();
			// This has the same layout as OnHandledClick, with the failure text appended as a
			// fifth field.
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnFailedHandleClick",
										  String.valueOf( hashCode ) + "|" +
										  placement + "|" +
										  timestamp + "|" +
										  url + "|" +
										  failure );
		}
	}
}
