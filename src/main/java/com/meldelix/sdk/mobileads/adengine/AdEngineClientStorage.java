/*
 * Keeps a keyed map of expiring values received in update JSON, mirrors it into SharedPreferences,
 * and passes the ad consent entry on to PrivacyConsent. The map is loaded once from preferences in
 * the constructor. Expired entries are purged before each read or update, "set" and "incrBy"
 * commands change it, and the result is then serialized and written on the shared thread pool.
 * Writes carry an increasing version, so a write that runs late cannot replace a newer one.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEngineClientStorage {
    private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();

    /**
     * Passed into each set and incrBy call; stays at 600 seconds unless
     * setDefaultExpirationInSeconds changes it.
     */
    private static final int DEFAULT_EXPIRATION_IN_SECONDS = 600;
    private static final String SHARED_PREFS = "adengine_clientstorage";
    private static final String SHARED_PREFS_KEY = "clientstorage_json";
    private static final String ADCONSENT_KEY = "ad_consent";

    /**
     * Created lazily under the class lock in getSharedStorage; later calls get this same instance
     * whatever context they pass.
     */
    private static AdEngineClientStorage sStorage;

    private Map<String,ClientStorageValue> mValues;
    private SharedPreferences mPrefs;
    /**
     * Guards only mVersion and the preference write. It is separate from the instance monitor that
     * guards mValues, so a disk write on the pool does not block reads or updates.
     */
    private Object mWriteLock = new Object();
    /**
     * mNextVersion is bumped under the instance lock once per update; mVersion is the last version
     * actually written, changed only under mWriteLock.
     */
    private int mNextVersion = 0;
    private int mVersion = 0;
    private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;

    /* package */ AdEngineClientStorage(Context context) {
        // The map is read synchronously here, so the first getSharedStorage call may wait on the
        // caller's thread for the preference file to load.
        mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        mValues = readStorageValues();
    }

    public static synchronized AdEngineClientStorage getSharedStorage(Context context) {
        if (sStorage == null) {
            sStorage = new AdEngineClientStorage(context);
        }

        return sStorage;
    }

    public int getDefaultExpirationInSeconds() {
        return mDefaultExpirationInSeconds;
    }

    public void setDefaultExpirationInSeconds(int defaultExpirationInSeconds) {
        mDefaultExpirationInSeconds = defaultExpirationInSeconds;
    }

    /**
     * Public reads give each value as a JSON string rather than a nested object. The result is
     * null when nothing is left after purging, or when serialization fails.
     */
    public String getValuesAsJSONString() {
        return getValuesAsJSONString(false);
    }

    public synchronized JSONObject getValuesAsJSON() throws JSONException {
        return getValuesAsJSON(false);
    }

    private String getValuesAsJSONString(boolean persisting) {
        try {
            JSONObject values = getValuesAsJSON(persisting);
            if (values == null) {
                return null;
            }
            return values.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", e);
            return null;
        }
    }

    /**
     * With persisting true each value's JSON object is nested as is; with false it is stored as
     * its string text. Returns null rather than an empty object when nothing is left, for example
     * when every entry has expired.
     */
    private synchronized JSONObject getValuesAsJSON(boolean persisting) throws JSONException {
        // Purging first keeps expired entries out of the output even if no update has run since
        // they expired.
        purgeValuesIfNecessary();

        JSONObject valuesJSON = new JSONObject();
        Iterator<String> keys = mValues.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = mValues.get(key).getJSON(persisting);
            if (persisting) {
                valuesJSON.put(key, value);
            } else {
                valuesJSON.put(key, value.toString());
            }
        }

        if (valuesJSON.length() == 0) {
            return null;
        }

        return valuesJSON;
    }

    /**
     * Null or empty input counts as success and changes nothing; only unparseable JSON returns
     * false. Errors on individual keys are logged inside update, and the call still returns true.
     */
    public boolean updateWithJsonString(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return true;
        }
        try {
            JSONObject values = new JSONObject(jsonString);
            update(values);
            return true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse update string " + jsonString,e);
            return false;
        }
    }

    /**
     * All set keys are applied before any incrBy keys, so a key named in both gets its set value
     * and then the increment. A bad entry for one key is logged and skipped without stopping the
     * others. Every non-null call, even one with neither command, schedules a write.
     */
    public synchronized void update(JSONObject update) {
        if (update == null) {
            return;
        }

        purgeValuesIfNecessary();

        JSONObject setRequests = update.optJSONObject(ClientStorageCommand.Set);
        JSONObject incrByRequests = update.optJSONObject(ClientStorageCommand.IncrBy);

        if (setRequests != null) {
            Iterator<String> keys = setRequests.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    ClientStorageValue value;
                    if (mValues.containsKey(key)) {
                        value = mValues.get(key);
                        value.set(setRequests.getJSONObject(key), mDefaultExpirationInSeconds);
                    } else {
                        // The new value is put in the map only after set returns, so a set that
                        // throws leaves no entry for that key.
                        value = new ClientStorageValue();
                        value.set(setRequests.getJSONObject(key),mDefaultExpirationInSeconds);
                        mValues.put(key,value);
                    }

                    // The consent entry is read back through getJSON(false) after it is stored. A
                    // missing or non-object "value" throws and is logged, but the stored entry
                    // stays in the map.
                    if (key.equals(ADCONSENT_KEY)) {
                        JSONObject consentJson = value.getJSON(false).getJSONObject("value");

                        PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
                        privacyConsent.updateWithJson(consentJson);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception handling storage Set for key " + key, e);
                }
            }
        }

        if (incrByRequests != null) {
            Iterator<String> keys = incrByRequests.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (mValues.containsKey(key)) {
                        ClientStorageValue value = mValues.get(key);
                        value.incrBy(incrByRequests.getJSONObject(key),mDefaultExpirationInSeconds);
                    } else {
                        ClientStorageValue value = new ClientStorageValue();
                        value.incrBy(incrByRequests.getJSONObject(key),mDefaultExpirationInSeconds);
                        mValues.put(key,value);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, e);
                }
            }
        }

        // The version and snapshot are taken inside this synchronized method, so versions follow
        // the order in which the map changed. The pool may run the writes in any order. For
        // example, if updates 3 and 4 are queued and 4 is written first, mVersion becomes 4 and
        // write 3 then returns without writing.
        final int version = ++mNextVersion;
        // When every entry is gone the snapshot is null, and putString with null removes the
        // stored key, so the next load starts empty.
        final String stringValue = getValuesAsJSONString(true);
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                writeStorageValues(version, stringValue);
            }
        });
    }

    /**
     * Collects the keys first and removes them after the scan, because removing from mValues while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private synchronized void purgeValuesIfNecessary() {
        boolean removed = false;
        Date now = new Date();
        List<String> keysToRemove = new ArrayList<>();

        Iterator<String> keys = mValues.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            ClientStorageValue value = mValues.get(key);
            if (value.shouldBePurged(now)) {
                removed = true;
                keysToRemove.add(key);
            }
        }

        if (removed) {
            Iterator<String> it = keysToRemove.iterator();
            while (it.hasNext()) {
                mValues.remove(it.next());
            }
        }
    }

    /**
     * Missing, wrongly typed or unparseable stored data yields an empty or partial map rather than
     * an exception. Each key needs "value" and "expiration" fields, with expiration readable as a
     * long, or that key is skipped.
     */
    private Map<String,ClientStorageValue> readStorageValues() {
        Map<String,ClientStorageValue> clientStorage = new HashMap<String,ClientStorageValue>();

        // read in values
        String jsonString = null;
        try {
            if (mPrefs.contains(SHARED_PREFS_KEY)) {
                // getString throws ClassCastException if the key holds a non-string preference,
                // and that case is treated like no data.
                jsonString = mPrefs.getString(SHARED_PREFS_KEY,null);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Exception reading json", e);
        }

        if (jsonString == null) {
            return clientStorage;
        }

        JSONObject values = null;
        try {
            values = new JSONObject(jsonString);
        } catch (JSONException e1) {
            Log.e(LOG_TAG, "Exception parsing JSON " + jsonString, e1);
        }

        if (values == null) {
            return clientStorage;
        }

        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject val = values.getJSONObject(key);
                String value = val.getString("value");
                long expiration = val.getLong("expiration");
                clientStorage.put(key,new ClientStorageValue(value,expiration));

            } catch (JSONException e2) {
                Log.e(LOG_TAG, "Exception reading json for stored key " + key, e2);
            }
        }

        return clientStorage;
    }

    /**
     * Runs on a pool thread. mVersion advances only after commit has written the snapshot
     * synchronously, so a newer write already on disk blocks any older one still queued.
     */
    private void writeStorageValues(int version, String values) {
        synchronized(mWriteLock) {
            // check version to ensure no older writes overwrite a more recent one
            if (version <= mVersion) {
                return;
            }

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(SHARED_PREFS_KEY,values);
            editor.commit();
            mVersion = version;
        }
    }

    /**
     * Top-level keys of an update object, each mapping key names to a JSON object per key, for
     * example {"set": {"k": {...}}}.
     */
    interface ClientStorageCommand {
        String Set   = "set";
        String IncrBy = "incrBy";
    }
}
