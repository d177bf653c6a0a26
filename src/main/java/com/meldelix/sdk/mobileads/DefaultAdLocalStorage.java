package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The defaultAdLocalStorage implementation for storing ad events.
 *
 */
class DefaultAdLocalStorage implements AdLocalStorage
{
	/** The ad_impression_details key. */
	private static final String IMPRESSION_DETAILS_KEY = "impressionDetails";
	
	/** SharedPreferences ad_impression_details name. */
	private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
	
	/** The last full screen ad impression details (cache). */
	private static AdImpressionDetails sLastFullscreenImpressionDetails;
	
	/** SharedPreferences of the ad_impression_details. */
	private static SharedPreferences sSharedPreferences;

	/** A global lock for all requests of the AdImpressionDetails. */
	private static Object sImpressionDetailsLock = new Object();

	/** The sync lock. */
	private final Object mSynchLock = new Object();
	
	/** The event count. */
	private long mEventCount = 0;
	
	/** The ad configuration. */
	private AdConfiguration mConfig;
	
	/** The database that stores the persistent events. */
	private ZMobileAdsDatabase mDb;

	/**
	 * Constructor that sets the configuration.
	 *
	 * @param config The ad configuration.
	 */
	DefaultAdLocalStorage(AdConfiguration config)
	{
		// Only the configuration is set here, and the database is created in start(). Event
		// methods must not run before start() or after destroy() nulls mDb.
		mConfig = config;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#start(android.content.Context, com.meldelix.sdk.mobileads.AdsDelegate, com.meldelix.sdk.mobileads.config.ClientConfigOptions)
	 */
	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
		if(mDb == null)
			mDb = new ZMobileAdsDatabase(applicationContext);
		// On start every stored event is reset to non-pending. The in-memory counter is then
		// reloaded from the database, so it matches what is stored across restarts.
		resetAllEvents();
		syncEventCount();
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#destroy()
	 */
	@Override
	public void destroy()
	{
		mDb = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#addEvent(com.meldelix.sdk.mobileads.model.AdEvent)
	 */
	@Override
	public void addEvent(AdEvent event)
	{
		if(event == null)
			return;
		// An event with an id has already been inserted, so it is skipped rather than stored
		// twice.
		if(event.getId() != null)
			return;
		/* insert in database */
		synchronized (mSynchLock) {
		      // The cap is checked against the in-memory counter, under the lock that changes it.
		      // Once getEventRecordMax() is reached, new events are dropped with no signal.
		      if(mEventCount >= mConfig.getEventRecordMax())
		          return;
		      try {
		          mDb.open();
		          long id = mDb.insertEvent(event);
		          // An id of -1 means the insert failed. The event then keeps a null id and the
		          // counter is unchanged.
		          if(id != -1) {
		        	  event.setId(id);
		        	  // event added, sync the counter and mark
		        	  // the transaction successful
		        	  mEventCount++;
		        	  mDb.setTransactionSuccessful();
		          }
		        } finally {
		          mDb.close();
		        }
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#deleteEvents(java.util.List)
	 */
	@Override
	public void deleteEvents(List<AdEvent> events)
	{
		synchronized(mSynchLock)
		{
			// The counter is lowered and the transaction marked successful only when every listed
			// event was deleted. A partial delete leaves both alone.
			try {
				// open database connection
				mDb.open();
				// check how many events were deleted
				int deletedEvents = mDb.deletePendingEvents(events);
				// check if we deleted the events
				if(deletedEvents == events.size())
				{
					// number of removed events from local storage
					mEventCount -= deletedEvents;
					// the transaction was successful
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#getNonPendingEvents()
	 */
	@Override
	public List<AdEvent> getNonPendingEvents()
	{
		// variable to hold the events
		List<AdEvent> nonPendingEvents = null;
		
		synchronized (mSynchLock) {
		      try {
		          mDb.open();
		          nonPendingEvents = mDb.getAllNonPendingEvents();
		          mDb.setTransactionSuccessful();
		        } finally {
		          mDb.close();
		        }
		}
		return nonPendingEvents;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#setEventsPending(java.util.List)
	 */
	@Override
	public void setEventsPending(List<AdEvent> list)
	{
		// bail if we have no list to update
		if(list == null)
			return;
		
		// update all of the values without any questions asked
		synchronized(mSynchLock)
		{
			try {
				mDb.open();
				mDb.updatePendingOnEvents(list, true);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#resetEvents(java.util.List)
	 */
	@Override
	public void resetEvents(List<AdEvent> list)
	{
		// bail if we have no list to reset
		if(list == null)
			return;
		
		// update all of the values without any questions asked
		synchronized(mSynchLock)
		{
			try {
				mDb.open();
				mDb.updatePendingOnEvents(list, false);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#resetAllEvents()
	 */
	@Override
	public void resetAllEvents()
	{
		synchronized(mSynchLock)
		{
			try {
				mDb.open();
				// Unlike resetEvents, which returns on a null list, this passes null straight to
				// the database call.
				mDb.updatePendingOnEvents(null, false);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdLocalStorage#updateEventAttemptCount(java.util.List)
	 */
	@Override
	public void updateEventAttemptCount(List<AdEvent> list)
	{
		
		// Save events to be updated.
		List<AdEvent> listToSave = new ArrayList<AdEvent>(list.size());
		Iterator<AdEvent> i = list.iterator();
		// Java monitors are reentrant, so addEvent can take mSynchLock again from inside this
		// block.
		synchronized(mSynchLock)
		{
			// Iterate the events.
			while(i.hasNext())
			{
				AdEvent event = i.next();
				if(event.getId() == null)
				{	// this is a new event, lets add it
					// New events go through addEvent and so obey its record cap. They are not part
					// of the attempt-count update below.
					addEvent(event);
				}
				else
				{	// this is a existing event we can update it
					listToSave.add(event);
				}
			}
			
			// Check if list contains anything to save.
			if(listToSave.isEmpty())
				return;
			
			int numUpdated = 0;
			try {
				// open a connection to the database
				mDb.open();
				numUpdated = mDb.updateEventAttemptCount(listToSave);
				// The transaction is marked successful only if at least one row was updated.
				if(numUpdated != 0)
				{
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
		
		return;
	}
	
	// Private

	/**
	 * Sync event count.
	 */
	private void syncEventCount()
	{
		synchronized (mSynchLock)
		{
			try
			{
				mDb.open();
				// This only reads the count, so no transaction is marked successful.
				mEventCount = mDb.getEventCount();
			}
			finally
			{
				mDb.close();
			}
		}
	}
	
	/**
	 * Retrieve the last cached full-screen ad impression details.
	 * 
	 * @param context The context.
	 * @return The full-screen ad impression details.
	 */
	public static AdImpressionDetails getLastFullscreenAdImpressionDetails(Context context)
	{
		// A missing value is not cached, so each call re-reads shared preferences until details
		// are set.
		synchronized(sImpressionDetailsLock)
		{
			// If our last impression details has yet to be cached.
			if(sLastFullscreenImpressionDetails == null)
			{
				// Get it from shared preferences.
				String impressionDetails = getSharedPreferences(context).getString(IMPRESSION_DETAILS_KEY, null);
				if(impressionDetails == null)
					return null;
				else
					sLastFullscreenImpressionDetails = new AdImpressionDetails(impressionDetails);
			}
			
			return sLastFullscreenImpressionDetails;
		}
	}
	
	/**
	 * Set the last full screen ad impression details.
	 * 
	 * @param context The context.
	 * @param impressionDetails The impression details to save.
	 */
	public static void setLastFullscreenAdImpressionDetails(Context context, AdImpressionDetails impressionDetails)
	{
		// The cache and the stored copy change together under one lock. The toString() form is
		// what the String constructor in the getter parses back, and commit() writes synchronously
		// while the lock is held.
		synchronized(sImpressionDetailsLock)
		{
			// Set our cached last fullscreen impression details.
			sLastFullscreenImpressionDetails = impressionDetails;
			
			// Get our sharedPreferences.
			SharedPreferences.Editor editor = getSharedPreferences(context).edit();
			
			// Save our impression details to sharedPreferences.
			editor.putString(IMPRESSION_DETAILS_KEY, impressionDetails.toString());
			
			// Commit our change.
			editor.commit();
		}
	}
	
	/**
	 * Get sharedPreferences instance.
	 * 
	 * @param context The context.
	 * @return The sharedPreferences instance.
	 */
	private static SharedPreferences getSharedPreferences(Context context)
	{
		// If our member variable is null, set it.
		if(sSharedPreferences == null)
			sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		// The first context given fixes this instance for the life of the process. The lazy set is
		// guarded only because both callers hold sImpressionDetailsLock.
		return sSharedPreferences;
	}

	/**
	 * There is nothing to pause, resume or rebind here. These methods exist so the factory can
	 * drive every service the same way.
	 */
	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{
	}
}
