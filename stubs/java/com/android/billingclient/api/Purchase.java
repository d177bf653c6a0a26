// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One purchase: its JSON form as the store signed it, and that signature.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getSku()
    {
        return mParsedJson.optString("productId");
    }

    public String getPurchaseToken()
    {
        // This reads only "purchaseToken", unlike Play Billing's Purchase, which looks for a
        // "token" key first and uses "purchaseToken" only when that key is absent.
        return mParsedJson.optString("purchaseToken");
    }

    /**
     * PENDING when the JSON's purchaseState is 4, PURCHASED otherwise.
     */
    public int getPurchaseState()
    {
        return mParsedJson.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return mParsedJson.optBoolean("acknowledged", true);
    }

    /**
     * This lacks UNSPECIFIED_STATE (0), which Play Billing's PurchaseState also defines.
     */
    public @interface PurchaseState
    {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * The answer to BillingClient.queryPurchases.
     */
    public static class PurchasesResult
    {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList)
        {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode()
        {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList()
        {
            return mPurchaseList;
        }
    }
}
