/*
 * Connects a Unity game to the Google Play Billing client and reports every outcome to a named
 * Unity GameObject through UnityHelper messages. The constructor resolves the public key, falling
 * back to manifest meta-data. It then builds the BillingClient with a GooglePlayBillingListener
 * that receives purchase updates and consume and acknowledge results. startServiceConnection must
 * succeed before other requests run, because executeServiceRequest hands tasks to a shared
 * three-thread pool only while isReady() holds. getItemSkus fills mAvailableSkus from two parallel
 * in-app and subscription queries, and purchase looks products up in that list, so product details
 * must be fetched before buying.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayBillingBridge
{

    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String LOG_TAG = "GooglePlayBilling";
    /**
     * Size of the fixed pool shared by every request; up to three tasks run at once, so tasks such
     * as the in-app and subscription queries may finish in either order.
     */
    private static final int POOL_SIZE = 3;
    /**
     * Stays -1 until the first setup callback, then holds the response code of the most recent
     * onBillingSetupFinished.
     */
    private int mBillingClientResponseCode = -1;

    private String mGameObjectName;
    private GooglePlayBillingListener mGooglePlayBillingListener;
    private BillingClient mBillingClient;
    private String mPublicKey;
    private Executor mExecutor;
    private Context mContext;
    private BillingUtils mBillingUtils;
    /**
     * The three diagnostic flags feed getDiagnostics, and one of them picks the log code after
     * setup; none of them decides whether a request runs.
     */
    private boolean mDiagnosticIsServiceConnected = false;
    private boolean mDiagnosticServiceDisconnectedCalled = false;
    private boolean mDiagnosticServiceConnectedCalled = false;
    /**
     * Set by the constructor when the game object name is empty or no activity exists; once true,
     * isReady() returns false, so startServiceConnection exits early and every request that checks
     * readiness is refused.
     */
    private boolean mInitializationParametersInvalid = false;
    /**
     * Pairing flag for the two queries started by getItemSkus: false means no OK response has
     * arrived yet, true means one has, so the next OK response sends the combined product list and
     * leaves the flag false again.
     */
    private boolean mQuerySkusComplete = false;
    /**
     * Product details from the latest getItemSkus call, cleared when that call starts and appended
     * to by both query responses; purchase reads it from pool threads to find the SkuDetails to
     * buy.
     */
    private List<SkuDetails> mAvailableSkus = new ArrayList<>();

    /**
     * @param gameObjectName The GameobjectName to which the callback will be sent.
     * @param publicKey      The base64-encoded Google Public key.
     * @param callbacks      UnityObserver class name
     */
    public GooglePlayBillingBridge(String gameObjectName, String publicKey, String callbacks)
    {
        // Invalid input does not stop construction; it only marks the instance so
        // startServiceConnection and isReady refuse to proceed later.
        if (gameObjectName == null || gameObjectName.length() == 0)
        {
            mInitializationParametersInvalid = true;
        }

        // getContext returns the current Unity activity, so the bridge has to be created after
        // that activity exists.
        if (getContext() == null)
        {
            mInitializationParametersInvalid = true;
        }

        Log.d(LOG_TAG, "Google Public key passed to constructor = " + publicKey + ", callbacks = " + callbacks);

        mGameObjectName = gameObjectName;
        mPublicKey = publicKey;
        mContext = getContext();
        // Each instance creates its own fixed pool; requests submitted later run on these threads
        // rather than on the caller's.
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
        // BillingUtils is created from the callbacks argument and supplies the OnIAP callback
        // values passed with every UnityHelper message below.
        mBillingUtils = new BillingUtils(callbacks);

        // Check if the publicKey is empty (null or lenght = 0). If it is empty, then use the value in android manifest.
        if (isPublicKeyEmpty())
        {
            Log.w(LOG_TAG, "GooglePublicKey is undefined. Fallbacking back to " + "GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");

            String keyFromManifest = "GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY";
            // getMetadata returns null when the entry or the whole meta-data bundle is missing, so
            // mPublicKey can still be empty here, and purchase will then refuse to run.
            mPublicKey = getMetadata(keyFromManifest);
            Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
        }

        // The listener receives the resolved key rather than the constructor argument, so a key
        // taken from the manifest also reaches purchase handling.
        mGooglePlayBillingListener = new GooglePlayBillingListener(this, gameObjectName, mPublicKey, mBillingUtils);

        // The same listener object is registered here for purchase updates and is later passed to
        // consumeAsync and acknowledgePurchase, so all three kinds of result arrive in
        // GooglePlayBillingListener.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(mGooglePlayBillingListener).enablePendingPurchases().build();
    }

    /**
     * The game needs to call this method so the Google Billing Service connection can be initialized.
     * Also this is the first method that needs to be called on the instance of this class.
     */
    public void startServiceConnection()
    {
        // Call this once after construction; requests made before the connection set up here
        // succeeds fail isReady() and are either reported as errors or not run.
        if (mInitializationParametersInvalid)
        {
            Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. startServiceConnection failed.");
            return;
        }

        // A repeat call on a live connection only resends the initialization success instead of
        // opening a second connection.
        if (isReady())
        {
            Log.i(LOG_TAG, "Service is already connected. Attempting to send sendInitilizationMessage()");
            sendInitilizationMessage();
            return;
        }

        // startConnection returns at once; the listener below runs later, when setup completes or
        // when the connection drops.
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult setupFinishedBillingResult)
            {
                final int responseCode = setupFinishedBillingResult.getResponseCode();

                Log.d(LOG_TAG, "Setup finished. Response code: " + responseCode);

                // Marked before the response check, so diagnostics show that the callback arrived
                // even when setup failed.
                mDiagnosticServiceConnectedCalled = true; // Setup finished callback receieved !

                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    mDiagnosticIsServiceConnected = true;
                    Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitilizationMessage().");
                    // sendInitilizationMessage checks the client's readiness itself, so it can
                    // still send the initialization error if the client is not ready at this
                    // point.
                    sendInitilizationMessage();

                    // destroy and onBillingServiceDisconnected both set this flag, so a successful
                    // setup after either of them logs 10012 and clears the flag, while a setup
                    // with no earlier disconnect logs 10013.
                    if (mDiagnosticServiceDisconnectedCalled)
                    {
                        // Service was disconnected at some point of time and now the service is reconnected
                        UnityHelper.UnitySendLogMessage(
                                mGameObjectName,
                                mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10012, getDiagnostics());
                        mDiagnosticServiceDisconnectedCalled = false;
                    }
                    else
                    {
                        // Service connected successfully
                        UnityHelper.UnitySendLogMessage(
                                mGameObjectName,
                                mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10013, getDiagnostics());
                    }
                }
                else
                {
                    // A failed setup goes to the initialization callback with the raw billing
                    // response code; nothing here retries the connection.
                    UnityHelper.UnitySendErrorMessage(
                            mGameObjectName,
                            mBillingUtils.OnIAPInitializationCallback, responseCode);
                }

                mBillingClientResponseCode = responseCode; // Set the response code during on boot
            }

            /**
             * Android system calls this method when there is an issue with the service connection.
             */
            @Override
            public void onBillingServiceDisconnected()
            {
                // This handler does not call startConnection again; it only updates the flags and
                // sends a log message with diagnostics.
                mDiagnosticIsServiceConnected = false;
                mDiagnosticServiceDisconnectedCalled = true; // Service connection lost
                UnityHelper.UnitySendLogMessage(
                        mGameObjectName,
                        mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10011, getDiagnostics());
            }
        });
    }

    /**
     * Returns the main activity context.
     */
    public static Context getContext()
    {
        // Static so the constructor can use it before any field is set; returns null whenever
        // UnityPlayer has no current activity.
        return UnityPlayer.currentActivity;
    }

    /**
     * Ends the billing client connection if it is ready.
     */
    public void destroy()
    {
        Log.d(LOG_TAG, "Destroying the billing client.");
        // Setting this flag means that a later successful startServiceConnection takes the 10012
        // logging branch.
        mDiagnosticServiceDisconnectedCalled = true; // Service connection lost
        // endConnection is only called on a ready client; otherwise only the flag above changes.
        if (mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mDiagnosticIsServiceConnected = false;
        }
    }

    /**
     * @param payload   The JSON Array object that contains the list of SkuProductIds to query
     */
    public void getItemSkus(final String payload)
    {
        // Expects a JSON array of product ID strings such as ["coins_100","vip_month"]; the same
        // IDs are queried both as in-app products and as subscriptions, and one success callback
        // carries what both queries found.
        Log.d(LOG_TAG, "getItemSkus:: payload = " + payload);
        if (mBillingClient == null)
        {
            Log.d(LOG_TAG, "getItemSkus:: Billing client found to be null");
            UnityHelper.UnitySendErrorWithDiagnostics(
                    mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10010, getDiagnostics());
            return;
        }
        try
        {
            Log.d(LOG_TAG, "getItemSkus:: Inside try block");
            final List<String> productIdsList = new ArrayList<>();
            // A malformed payload throws here, and the catch below reports it to the products
            // callback as a native exception with diagnostics.
            JSONArray jsonArray = new JSONArray(payload);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                Log.d(LOG_TAG, "getItemSkus:: current product id: " + jsonArray.getString(i));
                productIdsList.add(jsonArray.getString(i));
            }

            // An empty array skips both queries and reports success at once with a null products
            // entry.
            if (productIdsList.size() == 0)
            {
                Log.d(LOG_TAG, "getItemSkus: nothing to query");
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("products", null);
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, parameters);
                return;
            }

            // Cleared before the queries start so that products from an earlier call are not
            // carried into this result; both responses then append to it.
            mAvailableSkus.clear();
            Runnable queryInAppRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);

                    // The pool task only submits the query; the response is handled later in the
                    // listener below.
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener()
                            {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                                {
                                    int responseCode = billingResult.getResponseCode();
                                    if (responseCode == BillingClient.BillingResponseCode.OK)
                                    {
                                        JSONArray unityReadySkuDetails = new JSONArray();
                                        Log.d(LOG_TAG, "getItemSkus:: Response OK.");
                                        // Appends rather than replaces, so whichever response
                                        // comes second also sees the products from the first one.
                                        mAvailableSkus.addAll(skuDetailsList); // Initializing the available skus
                                        // Each response serializes the whole shared list, not just
                                        // its own results; only the serialization built by the
                                        // second response is sent.
                                        for (SkuDetails currentSkuDetails : mAvailableSkus)
                                        {
                                            JSONObject readySkuDetails = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
                                            Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
                                            // Entries for which SkuDetailsToJSONObject returns
                                            // null are left out of the JSON without failing the
                                            // query.
                                            if (readySkuDetails != null)
                                            {
                                                unityReadySkuDetails.put(readySkuDetails);
                                            }
                                        }

                                        Map<String, Object> callBackObject = new HashMap<>();
                                        callBackObject.put("products", unityReadySkuDetails);

                                        Log.d(LOG_TAG, "INAPP items = " + skuDetailsList.toString());

                                        // Whichever of the two responses arrives second sends the
                                        // callback, with the products of both responses.
                                        if (mQuerySkusComplete)
                                        {
                                            // querySubRequest already finished. So send query complete to callback
                                            mQuerySkusComplete = false;
                                            Log.d(LOG_TAG, "getItemSkusquery::Inside queryInAppRequest. Request 2 out of 2. Available skus = " + mAvailableSkus.toString());
                                            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, callBackObject);
                                        }
                                        else
                                        {
                                            // First query request finished succesfully (whichever)
                                            mQuerySkusComplete = true; // currentQueryRequestfinished
                                            Log.d(LOG_TAG, "getItemSkus:: Inside queryInAppRequet. Request 1 out of 2. Items for INAPP = " + skuDetailsList.toString());
                                        }
                                    }
                                    else
                                    {
                                        Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                                        // An error is reported at once and leaves
                                        // mQuerySkusComplete unchanged.
                                        UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                    }
                                }
                            });
                }
            };

            Runnable querySubsRunnable = new Runnable()
            {
                @Override
                public void run()
                {

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                            .setSkusList(productIdsList).setType(BillingClient.SkuType.SUBS);

                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener()
                            {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                                {
                                    int responseCode = billingResult.getResponseCode();
                                    if (responseCode == BillingClient.BillingResponseCode.OK)
                                    {
                                        JSONArray unityReadySkuDetails = new JSONArray();
                                        Log.d(LOG_TAG, "getItemSkus:: Response OK.");
                                        mAvailableSkus.addAll(skuDetailsList); // Add the relevant SkuDetails to class level list.
                                        for (SkuDetails currentSkuDetails : mAvailableSkus)
                                        {
                                            JSONObject readySkuDetails = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
                                            Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
                                            if (readySkuDetails != null)
                                            {
                                                unityReadySkuDetails.put(readySkuDetails);
                                            }
                                        }

                                        Map<String, Object> callBackObject = new HashMap<>();
                                        callBackObject.put("products", unityReadySkuDetails);

                                        if (mQuerySkusComplete)
                                        {
                                            // queryInAppRequest already finished. So send query complete to callback
                                            Log.d(LOG_TAG, "getItemSkus:: Inside querySubsRequest. Request 2 out of 2 finished. Available skus = " + mAvailableSkus.toString());
                                            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, callBackObject);
                                        }
                                        else
                                        {
                                            // First query request finished succesfully (whichever)
                                            Log.d(LOG_TAG, "getStemSkus:: Inside querySubsRequest. Request 1 out of 2 finished. Items for SUBS = " + skuDetailsList.toString());
                                        }
                                        // Flipping covers both orders: if subscriptions answer
                                        // first, false becomes true and the in-app response sends
                                        // later; if the in-app query answered first, the send
                                        // above runs and true becomes false.
                                        mQuerySkusComplete = !mQuerySkusComplete; //If mQuerySkusComplete is false, then make it as true and vice-versa
                                    }
                                    else
                                    {
                                        Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                                        UnityHelper.UnitySendErrorMessage(
                                                mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                    }
                                }
                            });
                }
            };

            // Execute query both skus & subs
            executeServiceRequest(queryInAppRunnable);
            // Both queries pass through executeServiceRequest, so each runs only if isReady()
            // holds when it is submitted.
            executeServiceRequest(querySubsRunnable);

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "getItemSkus::Inside catch block. Exception code = Exception occurred during purchase", e);
            UnityHelper.UnitySendNativeException(
                    mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, e, getDiagnostics());
        }
    }


    /**
     * @param payload The JSON object that contains the product_id to purchase
     */
    public void purchase(final String payload, String extra1, String extra2)
    {
        // Only continue if public key is not empty
        if (isPublicKeyEmpty())
        {
            // The key check comes before the readiness check, so a missing key is reported with
            // code 5 and its message even while connected.
            Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");
            UnityHelper.UnitySendErrorMessage(
                    mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5, "Google Public Key is either null or empty.");
            return;
        }
        Log.d(LOG_TAG, "purchase:: Intializing purchase flow.");

        // Readiness is checked here so that a failure can be reported with 10010 and diagnostics;
        // executeServiceRequest checks it again before queueing the task.
        if (isReady())
        {
            executeServiceRequest(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The payload is an object such as {"product_id":"coins_100"}; a missing
                        // key throws, and the catch below reports it as a native exception.
                        JSONObject jsonObject = new JSONObject(payload);
                        String productId = jsonObject.getString("product_id");
                        Log.d(LOG_TAG, "purchase:: Inside try block.");
                        Activity currentActivity = UnityPlayer.currentActivity;
                        // The lookup uses the list filled by getItemSkus, so an ID missing from
                        // the latest product query ends here with code 5.
                        SkuDetails skuDetailsToPurchase = getSkuDetailsFromList(mAvailableSkus, productId);

                        if (skuDetailsToPurchase == null)
                        {
                            Log.d(LOG_TAG, "purchase:: Inside try block. Skudetails is null. Something went wrong creating instance of Skudetails");
                            UnityHelper.UnitySendErrorMessage(
                                    mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5);
                            return;
                        }

                        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsToPurchase)
                                .build();

                        // launchBillingFlow is given the current Unity activity; the purchase
                        // result arrives later through the listener set on the client, so only a
                        // failure to launch is reported from here.
                        int responseCode = mBillingClient.launchBillingFlow(currentActivity, billingParams).getResponseCode();
                        Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + responseCode);

                        // 0 is BillingResponseCode.OK, so any other code means the billing flow
                        // did not start.
                        if (responseCode != 0)
                        {
                            UnityHelper.UnitySendErrorMessage(
                                    mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, responseCode);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(LOG_TAG, "purchase:: Inside catch block");
                        Log.e(LOG_TAG, "Exception occurred during purchase", e);
                        UnityHelper.UnitySendNativeException(
                                mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, e, getDiagnostics());
                    }
                }
            });

        }
        else
        {
            Log.d(LOG_TAG, "purchase:: Aborting purchase flow. Billing Client is null.");
            UnityHelper.UnitySendErrorWithDiagnostics(
                    mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10010, getDiagnostics());
        }
    }

    /**
     * @param acknowledgePurchaseParams Parameters for user to acknowledge purchase
     */
    public void acknowledgeUserPurchase(final AcknowledgePurchaseParams acknowledgePurchaseParams)
    {
        Log.d(LOG_TAG, "acknowledgeUserPurchase:: acknowledging user purchase");
        // The task runs only if the client is ready when it is submitted; the result goes to
        // mGooglePlayBillingListener as the acknowledge response listener.
        executeServiceRequest(new Runnable()
        {
            @Override
            public void run()
            {
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mGooglePlayBillingListener);
            }
        });
    }

    /**
     * Initiates the background thread to consume a product. Ignores the consumption request if the
     * item is of SUBS type.
     *
     * @param payload The string json.
     */
    public void consumeAsync(String payload)
    {
        try
        {
            Log.d(LOG_TAG, "Consuming products with payload=" + payload);
            // The payload looks like {"token":"abc","itemType":"inapp"}; both keys are required,
            // and a missing one throws into the catch below.
            JSONObject jsonObject = new JSONObject(payload);
            final String token = jsonObject.getString("token");

            // Subscriptions cannot be consumed, so they are reported as finished with their token
            // and no billing call is made.
            if (TextUtils.equals(jsonObject.getString("itemType"), "subs"))
            {
                Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("token", token);
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, parameters);
                return;
            }

            if (isReady())
            {
                executeServiceRequest(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The consume result and its purchase token are delivered to
                        // mGooglePlayBillingListener, not back to this method.
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                        mBillingClient.consumeAsync(consumeParams, mGooglePlayBillingListener);
                    }
                });
            }
            else
            {
                UnityHelper.UnitySendErrorWithDiagnostics(
                        mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, 10010, getDiagnostics());
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception occurred during purchase", e);
            UnityHelper.UnitySendNativeException(
                    mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, e, getDiagnostics());
        }
    }

    /**
     * Execute Request to getPurchases.
     */
    public void getPurchases()
    {
        // Runs the synchronous purchase queries on a pool thread, then routes the combined result
        // through onQueryPurchasesFinished.
        executeServiceRequest(new Runnable()
        {
            @Override
            public void run()
            {
                final Purchase.PurchasesResult purchasesResult = getPurchasesResult();
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * Execute Request to restore transaction in Google Play. Retrieves purchase details from
     * Google Play and sends the receipts to the restore callback.
     */
    public void reclaim()
    {

        executeServiceRequest(new Runnable()
        {
            @Override
            public void run()
            {
                final Purchase.PurchasesResult purchasesResult = getPurchasesResult();
                Map<String, Object> reclaimInfo = new HashMap<>();

                // The response code and the receipts go into the map in both cases, so the restore
                // callback receives the same shape on success and on error.
                reclaimInfo.put("RESPONSE_CODE", purchasesResult.getResponseCode());
                Map<String, String> purchases = new HashMap<>();

                // Receipts are keyed by signature, so when two purchases share a signature only
                // the last one's JSON is kept.
                for (Purchase purchase : purchasesResult.getPurchasesList())
                {
                    purchases.put(purchase.getSignature(), purchase.getOriginalJson());
                }

                reclaimInfo.put("receipts", purchases);

                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, reclaimInfo);
                }
                else
                {
                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, purchasesResult.getResponseCode(), reclaimInfo);
                }
            }
        });
    }

    /**
     * Checks the current connection and then executes the task in the pool
     *
     * @param runnable Task that needs to be executed
     */
    protected void executeServiceRequest(Runnable runnable)
    {
        // A task submitted while the client is not ready is neither run nor queued; callers that
        // report an error in that case, such as purchase and consumeAsync, check isReady()
        // themselves first.
        if (isReady())
        {
            mExecutor.execute(runnable);
        }
    }

    /**
     * @return Returns true if public key is null or has 0 length
     */
    private boolean isPublicKeyEmpty()
    {
        return (mPublicKey == null || mPublicKey.length() == 0);
    }

    /**
     * Queries in-app purchases, and subscription purchases as well if subscriptions are supported.
     */
    private Purchase.PurchasesResult getPurchasesResult()
    {
        // Both queryPurchases calls return their results directly and are timed for the logs;
        // getPurchases and reclaim both call this method from a pool thread.
        long startTime = System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases elapsed time: "
                + (System.currentTimeMillis() - startTime) + "ms");

        // If there are subscriptions supported, we add subscription rows as well
        if (areSubscriptionsSupported())
        {
            Purchase.PurchasesResult subscriptionResult = mBillingClient
                    .queryPurchases(BillingClient.SkuType.SUBS);
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and subscriptions elapsed time: "
                    + (System.currentTimeMillis() - startTime) + "ms");
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::"
                    + "Querying subscriptions result code: "
                    + subscriptionResult.getResponseCode());

            if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // Subscription purchases are appended to the in-app result's own list, so the
                // returned object keeps the in-app response code while listing both kinds; when
                // the subscription query fails, only in-app purchases are returned.
                purchasesResult.getPurchasesList()
                        .addAll(subscriptionResult.getPurchasesList());
            }
            else
            {
                Log.e(LOG_TAG, "getPurchaseResultForPurchases::"
                        + "Got an error response trying to query subscription purchases. Response code = " + subscriptionResult.getResponseCode());
            }
        }
        else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Skipped subscription purchases query since they are not supported");
        }
        else
        {
            Log.w(LOG_TAG, "getPurchaseResultForPurchases:: Got an error response code: " + purchasesResult.getResponseCode());
        }
        return purchasesResult;
    }

    /**
     * Check if the mBillingClient is ready and initialized.
     */
    protected boolean isReady()
    {
        // Invalid constructor input overrides a ready client, so this result stays false for the
        // whole life of that instance.
        boolean billingClientIsReady = (mBillingClient != null && mBillingClient.isReady());

        // Skip other checks if there was some issue with GooglePlayBillingBridge during initialization
        if (mInitializationParametersInvalid)
        {
            billingClientIsReady = false;
        }

        if (!billingClientIsReady)
        {
            // Every failed check logs the full diagnostics string, and building that string itself
            // queries the billing client.
            Log.w(LOG_TAG, getDiagnostics());
        }
        return billingClientIsReady;
    }

    /**
     * Returns the first entry whose SKU matches id ignoring case; an empty list, no match or a
     * null id all give null.
     */
    private SkuDetails getSkuDetailsFromList(List<SkuDetails> details, String id)
    {
        if (details.isEmpty())
        {
            return null;
        }

        for (SkuDetails currentSkuDetail : details)
        {
            if (currentSkuDetail.getSku().equalsIgnoreCase(id))
            {
                return currentSkuDetail;
            }
        }
        return null;
    }

    /**
     * A non-OK result is sent to the purchase callback with its response code and no_transaction
     * set to true; an OK result passes the full purchase list to the listener's processPurchases
     * along with OK.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult purchasesResult)
    {

        // Have we been disposed of in the meantime? If so, quit.
        if (mBillingClient == null || purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.w(LOG_TAG, "Billing client was null or result code (" + purchasesResult.getResponseCode() + ") was bad - quitting");
            Map<String, Object> params = new HashMap<>();
            params.put("no_transaction", true);
            UnityHelper.UnitySendErrorMessage(
                    mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, purchasesResult.getResponseCode(), params);
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");
        mGooglePlayBillingListener.processPurchases(BillingClient.BillingResponseCode.OK, purchasesResult.getPurchasesList());
    }

    /**
     * Returns true if subscriptions are supported
     */
    public boolean areSubscriptionsSupported()
    {
        // Uses isFeatureSupported for the subscriptions feature; any response other than OK counts
        // as unsupported.
        BillingResult subscriptionResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        int responseCode = subscriptionResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return (responseCode == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Finish the initialization by sending a success or error message.
     */
    private void sendInitilizationMessage()
    {
        // Checks the client directly rather than through isReady, so
        // mInitializationParametersInvalid is not consulted and no diagnostics are logged.
        if (mBillingClient != null
                && mBillingClient.isReady())
        {
            Log.d(LOG_TAG, "'INAPP' purchase is supported = true");
            // The success message carries no parameters.
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, null);
        }
        else
        {
            UnityHelper.UnitySendErrorMessage(
                    mGameObjectName, mBillingUtils.OnIAPInitializationCallback, 10003, "Billing is not supported.");
        }
    }

    /**
     * Builds a one-line summary of the diagnostic flags and client state for logs and error
     * messages; subscriptionSupported holds either false or the BillingResult object, and its
     * string form is what appears in the output.
     */
    private String getDiagnostics()
    {
        Object subscriptionSupported = false;
        boolean billingClientIsNull = (mBillingClient == null);

        if (!billingClientIsNull)
        {
            subscriptionSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        }

        return "["
                + "onServiceConnected invoked: " + mDiagnosticServiceConnectedCalled
                + ", onServiceDisconnected invoked: " + mDiagnosticServiceDisconnectedCalled
                + ", serviceConnected: " + mDiagnosticIsServiceConnected
                + ", intializationParametersInvalid: " + mInitializationParametersInvalid
                + ", subscription supported check: " + subscriptionSupported
                + ", Billing client is null: " + billingClientIsNull
                + ", Billing client is ready: " + (!billingClientIsNull && mBillingClient.isReady())
                + "]";
    }

    private String getMetadata(String keyFromManifest)
    {
        String keyValue = null;
        try
        {
            // Reads application-level meta-data from the manifest; a missing package or a null
            // bundle is caught, and every failure returns null.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            keyValue = bundle.getString(keyFromManifest);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
        }
        catch (NullPointerException e)
        {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
        }

        return keyValue;
    }
}
