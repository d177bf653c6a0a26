// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * Hears the outcome of BillingClient.startConnection.
 */
public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
