// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * Names the product a purchase flow sells.
 */
public final class BillingFlowParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return mParams;
        }
    }
}
