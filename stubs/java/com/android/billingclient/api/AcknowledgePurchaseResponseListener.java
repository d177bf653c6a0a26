// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * Hears the answer to BillingClient.acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
