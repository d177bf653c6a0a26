package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite database of the events waiting to be reported. Each use runs between open() and
 * close(), which wrap one transaction; it commits only if setTransactionSuccessful() was called.
 */
class ZMobileAdsDatabase
{
	/** The database file name. */
	private static final String DATABASE_NAME = "zmobileads.db";

	/** The database version. */
	private static final int DATABASE_VERSION = 1;

	/** The events table and its columns. */
	private static final String TABLE_EVENTS = "events";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_JSON = "json";
	private static final String COLUMN_PENDING = "pending";
	private static final String COLUMN_ATTEMPT_COUNT = "attempt_count";

	/** The open helper. */
	private final SQLiteOpenHelper mHelper;

	/** The database while open, else null. */
	private SQLiteDatabase mDatabase;

	/**
	 * Constructor.
	 *
	 * @param context The context.
	 */
	ZMobileAdsDatabase(Context context)
	{
		mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ COLUMN_JSON + " TEXT NOT NULL, " + COLUMN_PENDING + " INTEGER NOT NULL DEFAULT 0, "
						+ COLUMN_ATTEMPT_COUNT + " INTEGER NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
				onCreate(db);
			}
		};
	}

	/**
	 * Open the database and begin a transaction.
	 */
	void open()
	{
		mDatabase = mHelper.getWritableDatabase();
		mDatabase.beginTransaction();
	}

	/**
	 * End the transaction begun by open() and close the database.
	 */
	void close()
	{
		if(mDatabase != null)
		{
			mDatabase.endTransaction();
			mDatabase = null;
		}
		mHelper.close();
	}

	/**
	 * Mark the current transaction successful, so close() commits it.
	 */
	void setTransactionSuccessful()
	{
		mDatabase.setTransactionSuccessful();
	}

	/**
	 * Insert a new, non-pending event.
	 *
	 * @param event The event.
	 * @return The row id, or -1 on failure.
	 */
	long insertEvent(AdEvent event)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, event.toJSON().toString());
		values.put(COLUMN_PENDING, 0);
		values.put(COLUMN_ATTEMPT_COUNT, event.getAttemptCount());
		return mDatabase.insert(TABLE_EVENTS, null, values);
	}

	/**
	 * Delete the given events that are pending.
	 *
	 * @param events The events.
	 * @return The number of rows deleted.
	 */
	int deletePendingEvents(List<AdEvent> events)
	{
		int deleted = 0;
		for(AdEvent event : events)
		{
			if(event.getId() == null)
				continue;
			deleted += mDatabase.delete(TABLE_EVENTS, COLUMN_ID + " = ? AND " + COLUMN_PENDING + " = 1",
					new String[] { String.valueOf(event.getId()) });
		}
		return deleted;
	}

	/**
	 * @return Every non-pending event, oldest first, with its id and attempt count.
	 */
	List<AdEvent> getAllNonPendingEvents()
	{
		List<AdEvent> events = new ArrayList<AdEvent>();
		Cursor cursor = mDatabase.query(TABLE_EVENTS, new String[] { COLUMN_ID, COLUMN_JSON, COLUMN_ATTEMPT_COUNT },
				COLUMN_PENDING + " = ?", new String[] { "0" }, null, null, COLUMN_ID + " ASC");
		try {
			while(cursor.moveToNext())
			{
				AdEvent event = AdEvent.fromJSON(cursor.getString(1));
				if(event == null)
					continue;
				event.setId(cursor.getLong(0));
				event.setAttemptCount(cursor.getInt(2));
				events.add(event);
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/**
	 * Set the pending flag on the events.
	 *
	 * @param events The events, or null for every event.
	 * @param pending The pending flag.
	 */
	void updatePendingOnEvents(List<AdEvent> events, boolean pending)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_PENDING, pending ? 1 : 0);
		if(events == null)
		{
			mDatabase.update(TABLE_EVENTS, values, null, null);
			return;
		}
		for(AdEvent event : events)
		{
			if(event.getId() != null)
				mDatabase.update(TABLE_EVENTS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(event.getId()) });
		}
	}

	/**
	 * Store the attempt counts of the events.
	 *
	 * @param events The stored events.
	 * @return The number of rows updated.
	 */
	int updateEventAttemptCount(List<AdEvent> events)
	{
		int updated = 0;
		for(AdEvent event : events)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_ATTEMPT_COUNT, event.getAttemptCount());
			updated += mDatabase.update(TABLE_EVENTS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(event.getId()) });
		}
		return updated;
	}

	/**
	 * @return The number of stored events.
	 */
	long getEventCount()
	{
		return DatabaseUtils.queryNumEntries(mDatabase, TABLE_EVENTS);
	}
}
