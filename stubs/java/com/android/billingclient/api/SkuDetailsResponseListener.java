// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the answer to BillingClient.querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
