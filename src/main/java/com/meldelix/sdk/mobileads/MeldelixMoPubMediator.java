/*
 * Starts the MoPub SDK by reflection when it is on the classpath and keeps its consent in step
 * with PrivacyConsent. initialize first builds the GoogleAdMob mediation settings objects, then
 * builds an SdkConfiguration, creates a dynamic proxy as the SdkInitializationListener and calls
 * MoPub.initializeSdk. When the SDK reports it has finished, the proxy pushes consent and notifies
 * the AdsDelegate, and a local ACTION_CONSENT_CHANGED receiver pushes consent again on each later
 * change. The settings array built in initialize is the state that
 * MeldelixMediationSettingsManager reads through getMediationSettings.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.resource.ZAPConstants;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

class MeldelixMoPubMediator {

    private static final String LOG_TAG = MeldelixMoPubMediator.class.getSimpleName();

    private static final MeldelixMoPubMediator INSTANCE = new MeldelixMoPubMediator();

    /**
     * Null until initialize runs with the MoPub class present; after that it holds zero, one or
     * two objects, one for each GoogleAdMob settings class that could be created.
     */
    private Object[] mGlobalMediationSettings;

    /**
     * Passed to SdkConfiguration.Builder when initialize receives a null ad unit id.
     */
    private static final String DEFAULT_INIT_AD_UNIT_ID = "MOPUB_AD_UNIT_ID_PLACEHOLDER";
    private AdsDelegate mDelegate;
    /**
     * Holds the listener proxy handed to initializeSdk; each initialize call replaces it.
     */
    private Object mSdkInitializationListenerProxy;

    static MeldelixMoPubMediator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns without registering the consent receiver when the MoPub class,
     * SdkConfiguration$Builder or SdkInitializationListener is missing. Any other reflective
     * failure while building or calling only logs, and the receiver is still registered.
     */
    void initialize(final Context context, String adUnitId, final AdsDelegate delegate) {
        final Class<?> moPub = getMoPubClass();
        if (moPub == null) {
            return;
        }

        // Built before the SDK starts, so getMediationSettings can hand these same instances to
        // MeldelixMediationSettingsManager.
        mGlobalMediationSettings = getGlobalMediationSettings();

        if (adUnitId == null) {
            adUnitId = DEFAULT_INIT_AD_UNIT_ID;
        }

        Object sdkConfiguration = null;

        try {
            Class<?> sdkConfigurationBuilderClass = Class.forName("com.mopub.common.SdkConfiguration$Builder");
            // The Builder(String) constructor takes the ad unit id; for example,
            // initialize(context, null, delegate) builds with DEFAULT_INIT_AD_UNIT_ID.
            Object sdkConfigurationBuilder = sdkConfigurationBuilderClass.getConstructor(String.class).newInstance(adUnitId);
            Method sdkConfigurationBuilderBuildMethod = sdkConfigurationBuilderClass.getMethod("build");
            sdkConfiguration = sdkConfigurationBuilderBuildMethod.invoke(sdkConfigurationBuilder);

            // Set before the proxy exists, and the handler reads the field only when called, so a
            // later initialize with another delegate changes who receives the finished callback.
            mDelegate = delegate;
            Class<?> sdkInitializationListenerClass = Class.forName("com.mopub.common.SdkInitializationListener");
            mSdkInitializationListenerProxy = Proxy.newProxyInstance(sdkInitializationListenerClass.getClassLoader(),
                                                                     new Class[] { sdkInitializationListenerClass },
                                                                     new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only onInitializationFinished is acted on; any other method called on the
                    // proxy does nothing and returns null.
                    if (method.getName().equals("onInitializationFinished")) {
                        // Consent is pushed here, once the SDK reports it is done, and again on
                        // each later consent broadcast.
                        updateConsent();
                        if (mDelegate != null) {
                            mDelegate.mediatorSdkInitializationFinished(ZAPConstants.MOPUB_SDK, "Initialization has been finished!");
                        }

                        AdLog.i(LOG_TAG, "MoPub SDK initialized.");
                    }
                    return null;
                }
            });

            // The parameter type is taken from the built configuration's runtime class, so the
            // lookup finds initializeSdk only if build returns an instance of exactly the declared
            // parameter class.
            Method initializeSdkMethod = moPub.getMethod("initializeSdk", Context.class, sdkConfiguration.getClass(), sdkInitializationListenerClass);
            initializeSdkMethod.invoke(moPub, context, sdkConfiguration, mSdkInitializationListenerProxy);
        } catch (ClassNotFoundException e) {
            // MoPub SDK is not integrated.
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
            }
        }

        BroadcastReceiver receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConsent();
            }
        };

        IntentFilter filter = new IntentFilter(PrivacyConsent.ACTION_CONSENT_CHANGED);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    /**
     * Matches by exact runtime class, not by assignability, so passing a superclass or interface
     * finds nothing. Returns null before initialize, or when no instance of c was created.
     */
    Object getMediationSettings(Class<?> c) {
        if (mGlobalMediationSettings == null) {
            return null;
        }

        for (Object settings : mGlobalMediationSettings) {
            if (settings.getClass() == c) {
                return settings;
            }
        }

        return null;
    }

    /**
     * Looked up again on every call rather than cached; a missing class yields null, and callers
     * treat that as the SDK being absent.
     */
    static Class<?> getMoPubClass() {
        try {
            return Class.forName("com.mopub.common.MoPub");
        } catch (ClassNotFoundException e) {
            // MoPub SDK is not integrated.
        }

        return null;
    }

    /**
     * Creates each settings class through its no-argument constructor in its own try, so one
     * missing or failing class still lets the other be added. With neither available the result is
     * an empty array, not null.
     */
    private Object[] getGlobalMediationSettings() {
        ArrayList<Object> mediationSettingsList = new ArrayList<>();
        try {
            Object googleAdMobMediationSettings = Class.forName("com.mopub.mobileads.GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings").newInstance();
            mediationSettingsList.add(googleAdMobMediationSettings);
        } catch (ClassNotFoundException e) {
            // MoPub GoogleAdMob interstitial mediator is not integrated.
        } catch (IllegalAccessException | InstantiationException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings: " + e.getMessage());
            }
        }
        try {
            Object googleAdMobMediationSettings = Class.forName("com.mopub.mobileads.GooglePlayServicesBanner$GooglePlayServicesMediationSettings").newInstance();
            mediationSettingsList.add(googleAdMobMediationSettings);
        } catch (ClassNotFoundException e) {
            // MoPub GoogleAdMob banner mediator is not integrated.
        } catch (IllegalAccessException | InstantiationException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create GooglePlayServicesBanner$GooglePlayServicesMediationSettings: " + e.getMessage());
            }
        }
        return mediationSettingsList.toArray();
    }

    /**
     * Called from the listener proxy and from the consent receiver. Failures to find or invoke the
     * consent methods are logged and otherwise ignored, so the SDK keeps whatever consent it last
     * had.
     */
    private void updateConsent() {
        Class<?> moPubClass = getMoPubClass();
        if (moPubClass == null) {
            return;
        }

        try {
            Method getPersonalInformationManagerMethod = moPubClass.getMethod("getPersonalInformationManager");

            Class<?> personalInfoManagerClass = Class.forName("com.mopub.common.privacy.PersonalInfoManager");
            Object personalInfoManager = getPersonalInformationManagerMethod.invoke(moPubClass);

            PrivacyConsent privacyConsent = PrivacyConsent.getInstance();

            // Only Yes grants; any other status revokes. This differs from the npa flag in
            // MeldelixMediationSettingsManager, which is set only for No.
            String methodName = privacyConsent.getStatus() == PrivacyConsent.Status.Yes ? "grantConsent" : "revokeConsent";
            Method updateConsentMethod = personalInfoManagerClass.getMethod(methodName);
            updateConsentMethod.invoke(personalInfoManager);
        } catch (NoSuchMethodException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get method: " + e.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get class: " + e.getMessage());
            }
        }
    }
}
