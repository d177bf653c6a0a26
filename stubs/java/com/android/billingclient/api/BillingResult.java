// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

/**
 * The response code and debug message of one billing call.
 */
public final class BillingResult
{
    private int mResponseCode;
    private String mDebugMessage = "";

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    @Override
    public String toString()
    {
        return "Response Code: " + mResponseCode + ", Debug Message: " + mDebugMessage;
    }

    public static class Builder
    {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode)
        {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage)
        {
            mResult.mDebugMessage = debugMessage;
            return this;
        }

        public BillingResult build()
        {
            return mResult;
        }
    }
}
