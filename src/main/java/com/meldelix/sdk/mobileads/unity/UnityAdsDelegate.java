package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.Hashtable;

/**
 * Forwards SDK ad callbacks to a named Unity GameObject as colon-joined strings. If the object
 * name is null, every callback does nothing.
 */
public class UnityAdsDelegate implements AdsDelegate
{
	private static String LOG_TAG = UnityAdsDelegate.class.getSimpleName();

	private String m_unityObjectName;

	public UnityAdsDelegate( String unityObjectName )
	{
		m_unityObjectName = unityObjectName;
	}

	public void processCredit( IncentivizedCredit credit )
	{
		// Without an object name, the credit is neither stored nor reported.
		if ( m_unityObjectName != null )
		{
			// credit must not be null because hashCode() is called on it. This hash code is the
			// key in UnityHelper.sCreditMap and the first field sent to Unity.
			int hashCode = credit.hashCode();
			// Add the credit to our map
			if ( UnityHelper.sCreditMap == null )
			{
				// Initialize the map
				UnityHelper.sCreditMap = new Hashtable< Integer, IncentivizedCredit >();
			}
			// Add the credit to our hashtable if it hasn't been added yet
			if ( !UnityHelper.sCreditMap.containsKey( hashCode ) )
			{
				// Only the first credit stored under a given hash code is kept. A repeat still
				// sends a message, but the stored entry stays unchanged.
				UnityHelper.sCreditMap.put( hashCode, credit );
			}

			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnCreditAvailable" passing a String
			// which contains the following:
			//
			//    [INT] hashCode - The unique identifier for the credit object
			// : [STRING] getImpressionId from the credit object
			// : [STRING] getProviderPayload from the credit object
			// : [STRING] getProviderPayloadSignature from the credit object
			// : [STRING] getRewardClaim from the credit object
			// : [STRING] getRewardClaimSignature from the credit object
			//
			String message = String.valueOf( hashCode ) + ":" +
							 credit.getImpressionId() + ":" +
							 credit.getProviderPayload() + ":" +
							 credit.getProviderPayloadSignature() + ":" +
							 credit.getRewardClaim() + ":" +
							 credit.getRewardClaimSignature();
			// The fields carry no names, so only their position identifies them; keep this order.
			// Example: hash 42 gives "42:imp:payload:sig:claim:claimSig". A null field is written
			// as the text "null".
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnCreditAvailable",
										  message );
		}
	}

	public void sessionStartSuccessful( String log, String message )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnSessionStartSuccess" passing a String
			// which contains the following:
			//
			//    [STRING] strings from the delegate response
			//
			String fullMessage = log + ":" + message;
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnSessionStartSuccess",
										  fullMessage );
		}
	}

	public void sessionStartFailure( String log, String message )
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnSessionStartFailure" passing a String
			// which contains the following:
			//
			//    [STRING] strings from the delegate response
			//
			String fullMessage = log + ":" + message;
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnSessionStartFailure",
										  fullMessage );
		}
	}

	public void mediatorSdkInitializationFinished( String networkName, String initResultString ) 
	{
		if ( m_unityObjectName != null )
		{
			// This sends a message to the GameObject with the name
			// specified by m_unityObjectName.  It will send the message
			// to the method called "OnMediatorSdkInitializationFinished" passing a String
			// which contains the following:
			//
			//    [STRING] strings from the delegate response
			//
			String fullMessage = networkName + ":" + initResultString;
			UnityPlayer.UnitySendMessage( m_unityObjectName,
										  "OnMediatorSdkInitializationFinished",
										  fullMessage );
		}
	}
}
