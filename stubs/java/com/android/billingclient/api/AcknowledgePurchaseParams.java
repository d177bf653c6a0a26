// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * Names the purchase token to acknowledge.
 */
public final class AcknowledgePurchaseParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return mParams;
        }
    }
}
