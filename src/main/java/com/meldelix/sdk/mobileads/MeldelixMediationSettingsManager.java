/*
 * Pushes the current privacy consent into the GoogleAdMob mediation settings objects that
 * MeldelixMoPubMediator holds, using reflection so the app still runs when those MoPub classes are
 * absent. initialize applies the settings once, then again on each ACTION_CONSENT_CHANGED local
 * broadcast. The settings objects come from MeldelixMoPubMediator.getMediationSettings, so they
 * exist only after that mediator's initialize has built them; this class keeps no state of its
 * own.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/* package */ class MeldelixMediationSettingsManager {

    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();

    /**
     * Built eagerly with the implicit constructor; callers reach it only through getInstance.
     */
    private static final MeldelixMediationSettingsManager INSTANCE = new MeldelixMediationSettingsManager();

    static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each call registers one more receiver and none is ever unregistered, so the settings are
     * rewritten once per registered receiver on every consent broadcast.
     */
    void initialize(Context context) {
        // Applied at once so the settings match the consent status at start, not only after the
        // next change.
        commitGlobalMediationSettings();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commitGlobalMediationSettings();
            }
        };

        // Only local broadcasts sent through LocalBroadcastManager in this process reach the
        // receiver, not system broadcasts.
        IntentFilter filter = new IntentFilter(PrivacyConsent.ACTION_CONSENT_CHANGED);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    private void commitGlobalMediationSettings() {
        commitMoPubGoogleAdMobMediationSettings();
    }

    /**
     * Settings objects come from MeldelixMoPubMediator, which holds none until its own initialize has
     * run. Before that, both lookups return null, and nothing is set until a later broadcast.
     */
    private void commitMoPubGoogleAdMobMediationSettings() {
        // Without the MoPub class the mediator has built no settings objects, so both lookups are
        // skipped.
        if (MeldelixMoPubMediator.getMoPubClass() == null) {
            return;
        }

        try {
            Class<?> mediationSettingsClass = Class.forName("com.mopub.mobileads.GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings");
            // Finds the instance whose exact runtime class is mediationSettingsClass, or null if
            // the mediator has not created one.
            Object googleAdMobMediationSettings = MeldelixMoPubMediator.getInstance().getMediationSettings(mediationSettingsClass);
            if (googleAdMobMediationSettings != null) {
                PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
                Bundle npaBundle = new Bundle();
                // Only Status.No gives "1"; every other status gives "0".
                npaBundle.putString("npa", privacyConsent.getStatus() == PrivacyConsent.Status.No ? "1" : "0");

                // Looked up by name because the settings class is reachable only through
                // reflection; a missing method lands in the logging catch below.
                Method method = mediationSettingsClass.getMethod("setNpaBundle", Bundle.class);
                method.invoke(googleAdMobMediationSettings, npaBundle);
            }
        } catch (ClassNotFoundException e) {
            // MoPub GoogleAdMob interstitial mediator is not integrated.
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to initialize GoogleAdMob interstitial mediation settings: " + e.getMessage());
            }
        }

        try {
            // The banner settings class gets the same steps in its own try, so a missing
            // interstitial class does not stop this one.
            Class<?> mediationSettingsClass = Class.forName("com.mopub.mobileads.GooglePlayServicesBanner$GooglePlayServicesMediationSettings");
            Object googleAdMobMediationSettings = MeldelixMoPubMediator.getInstance().getMediationSettings(mediationSettingsClass);
            if (googleAdMobMediationSettings != null) {
                PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
                Bundle npaBundle = new Bundle();
                npaBundle.putString("npa", privacyConsent.getStatus() == PrivacyConsent.Status.No ? "1" : "0");

                Method method = mediationSettingsClass.getMethod("setNpaBundle", Bundle.class);
                method.invoke(googleAdMobMediationSettings, npaBundle);
            }
        } catch (ClassNotFoundException e) {
            // MoPub GoogleAdMob banner mediator is not integrated.
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to initialize GoogleAdMob interstitial mediation settings: " + e.getMessage());
            }
        }
    }
}
