/*
 * Receives Google Play Billing callbacks and turns them into messages sent to a Unity game object
 * through UnityHelper. On a successful purchase update it first asks the bridge to acknowledge
 * every purchased, unacknowledged purchase, then verifies each purchase's signature and reports
 * success or error per purchase on the purchase callback. A failed update or failed consume is
 * logged through handleErrorResponse and reported as an error carrying the billing response code.
 * Acknowledge results are only logged. All state is set once in the constructor and only read
 * afterwards.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    private GooglePlayBillingBridge mBillingBridge;
    private static final String LOG_TAG = "GooglePlayBillingListen";
    /**
     * Name of the Unity game object that receives every success and error message sent from this
     * class.
     */
    private String mGameObjectName;
    /**
     * Public key handed to BillingUtils.verifyPurchase for each purchase's signature check.
     */
    private String mPublicKey;
    /**
     * Supplies the Unity callback method names: OnIAPPurchaseCallback for purchase results and
     * OnIAPFinishPurchaseCallback for consume results.
     */
    private BillingUtils mBillingUtils;

    public GooglePlayBillingListener(GooglePlayBillingBridge billingBridge, String gameObjectName, String publicKey, BillingUtils billingUtils) {
        mGameObjectName = gameObjectName;
        mPublicKey = publicKey;
        mBillingUtils = billingUtils;
        mBillingBridge = billingBridge;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(LOG_TAG, "inside onPurchasesUpdated()");
        int billingResponseCode = billingResult.getResponseCode();
        // Acknowledgement is requested before verification, so a purchase is acknowledged even if
        // its signature check later fails.
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            acknowledgeUserPurchases(purchases);
            processPurchases(billingResponseCode, purchases);
        } else {
            Log.d(LOG_TAG, "inside onPurchasesUpdated(). Billing Response is not ok. Response code = " + billingResponseCode);
            handleErrorResponse(billingResponseCode);
            // The error payload holds only the response code, for example USER_CANCELED when the
            // user backs out of the purchase flow.
            HashMap<String, Object> hashMap = new HashMap<String,Object>();
            hashMap.put("RESPONSE_CODE",billingResponseCode);
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, billingResponseCode, hashMap);
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onConsumeResponse: responseCode = " + responseCode + ", purchaseToken = " + purchaseToken);
        // The token is sent in both the success and the error message so the Unity side can tell
        // which consume request the result belongs to.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("token", purchaseToken);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, dataMap);
        } else {
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, responseCode, dataMap);
            handleErrorResponse(responseCode);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        Log.d(LOG_TAG, "inside onAcknowledgePurchaseResponse(), response code = " + billingResult.getResponseCode());
    }

    /**
     * Purchases that are not in the PURCHASED state, such as pending ones, and purchases already
     * acknowledged are skipped, so repeated updates for the same purchase do not request
     * acknowledgement again.
     */
    private void acknowledgeUserPurchases(List<Purchase> purchaseList) {
        for (Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingBridge.acknowledgeUserPurchase(acknowledgePurchaseParams);
                }
            }
        }
    }
    
    /**
     * Sends one Unity message per purchase, so a list of three purchases yields three callbacks on
     * OnIAPPurchaseCallback. The loop does not check purchase state, so a purchase in any state is
     * verified and reported.
     */
    public void processPurchases(int billingResponseCode, List<Purchase> purchasesList) {
        Log.d(LOG_TAG, "Inside process purchase. Purchases List size: " + purchasesList.size());
        for(Purchase currentItem: purchasesList) {
            /*
            Prepare data required for verification here
             */
            String publicKey = mPublicKey;
            String purchaseData = currentItem.getOriginalJson();
            String signature = currentItem.getSignature();
            Log.d(LOG_TAG, "processPurchases: currentItem: sku = " + currentItem.getSku() + ", purchase Token = " + currentItem.getPurchaseToken());
            // Verification is done on the original JSON and signature exactly as the billing
            // library returned them, and the same strings are forwarded to Unity.
            boolean isPurchaseVerified = BillingUtils.verifyPurchase(publicKey, purchaseData, signature);
            /*
            Handle the verification ($isPurchaseVerified is true/false) accordingly.
             */
            if(isPurchaseVerified) {
                Log.d(LOG_TAG,"processPurchases: Purchase verified for item = " +currentItem.getSku());
                Map<String, Object> hashMap = new HashMap<>();
                // RESULT_OK is Activity's standard success result code. It is sent together with
                // the billing response code, the raw purchase JSON and the signature under fixed
                // keys that the Unity side reads.
                hashMap.put("RESULT_CODE",Activity.RESULT_OK);
                hashMap.put("RESPONSE_CODE",billingResponseCode);
                hashMap.put("INAPP_PURCHASE_DATA",purchaseData);
                hashMap.put("INAPP_DATA_SIGNATURE",signature);
                UnityHelper.UnitySendSuccessMessage(mGameObjectName,mBillingUtils.OnIAPPurchaseCallback, hashMap);
            } else {
                Log.d(LOG_TAG, "processPurchases: Something went wrong with the verification of purchase with sku = " + currentItem.getSku());
                // Unlike the success path, the error payload is a formatted string holding the
                // key, purchase data and signature, not a map.
                String message = String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", publicKey, purchaseData, signature);
                // 10004: verification failed
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10004, message);
            }
        }
    }

    /**
     * Only writes a warning log for the code and neither retries nor notifies Unity. Callers send
     * their own Unity error messages. Any code not listed, including an unexpected one, falls to
     * the default branch.
     */
    private void handleErrorResponse(int errorResponseCode) {
        switch (errorResponseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Billing Unavailable. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.w(LOG_TAG, "handleErorResponse: Developer error. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.w(LOG_TAG, "handleErorResponse: Generic error. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.w(LOG_TAG, "handleErorResponse: Feature Not supported. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.w(LOG_TAG, "handleErorResponse: Item Already owned. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Log.w(LOG_TAG, "handleErorResponse: Item not owned. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Item Unavailable. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.w(LOG_TAG, "handleErorResponse: Billing client disconnected. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Service unavailable. Response code = " + errorResponseCode);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.w(LOG_TAG, "handleErorResponse: User cancelled. Response code = " + errorResponseCode);
                break;
            default:
                Log.w(LOG_TAG, "handleErorResponse: Something went very wrong. Response code = " + errorResponseCode);
        }
    }
}
