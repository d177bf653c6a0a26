// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the store, read from its JSON form.
 */
public class SkuDetails
{
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        mOriginalJson = jsonSkuDetails;
        // This stub accepts any JSON object, unlike Play Billing's SkuDetails, which rejects JSON
        // whose productId is empty.
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku()
    {
        return mParsedJson.optString("productId");
    }

    public String getType()
    {
        return mParsedJson.optString("type");
    }

    public String getPrice()
    {
        return mParsedJson.optString("price");
    }

    public long getPriceAmountMicros()
    {
        return mParsedJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode()
    {
        return mParsedJson.optString("price_currency_code");
    }

    public String getTitle()
    {
        return mParsedJson.optString("title");
    }

    public String getDescription()
    {
        return mParsedJson.optString("description");
    }

    @Override
    public String toString()
    {
        return "SkuDetails: " + mOriginalJson;
    }
}
