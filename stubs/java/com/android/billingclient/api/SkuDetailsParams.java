// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

import java.util.List;

/**
 * The product ids and the product type a details query asks for.
 */
public final class SkuDetailsParams
{
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkusList()
    {
        return mSkusList;
    }

    public String getSkuType()
    {
        return mSkuType;
    }

    public static class Builder
    {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList)
        {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type)
        {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return mParams;
        }
    }
}
