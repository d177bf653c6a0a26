// Stand-in for Google Play Billing (com.android.billingclient.api), for building and testing here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain store: its products are the "products" of the file named by the system property
 * billing.products (default stubs/billing-products.json), no purchase flow is ever paid, and it owns no purchases.
 * Answers reach the listeners on the main looper.
 */
public class BillingClient
{
    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        mListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    /**
     * Connects, then tells the listener OK on the main looper.
     */
    public void startConnection(final BillingClientStateListener listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady()
    {
        return mReady;
    }

    public void endConnection()
    {
        mReady = false;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /**
     * Answers the products of the file whose id and type match the query, or ERROR when the file
     * cannot be read.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final List<SkuDetails> details = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try
        {
            String path = System.getProperty("billing.products", "stubs/billing-products.json");
            JSONArray products = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray("products");
            for (int i = 0; i < products.length(); i++)
            {
                JSONObject product = products.getJSONObject(i);
                if (params.getSkusList().contains(product.optString("productId"))
                        && product.optString("type").equals(params.getSkuType()))
                {
                    details.add(new SkuDetails(product.toString()));
                }
            }
        }
        catch (Exception e)
        {
            details.clear();
            code = BillingResponseCode.ERROR;
        }
        final BillingResult answer = result(code, "");
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSkuDetailsResponse(answer, details);
            }
        });
    }

    /**
     * Launches the flow (OK); the flow then ends unpaid: the listener hears USER_CANCELED and no
     * purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Stand-in store: nothing is paid."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    /**
     * The store owns nothing, so every token answers ITEM_NOT_OWNED.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken());
            }
        });
    }

    /**
     * The store owns nothing, so every token answers ITEM_NOT_OWNED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, ""));
            }
        });
    }

    private static BillingResult result(int code, String debugMessage)
    {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debugMessage).build();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    public @interface BillingResponseCode
    {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType
    {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
