// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * Names the purchase token to consume.
 */
public final class ConsumeParams
{
    private String mPurchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public static class Builder
    {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build()
        {
            return mParams;
        }
    }
}
