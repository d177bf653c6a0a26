package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Unity callback names of one bridge, and checks purchase signatures.
 */
public class BillingUtils
{
    private static final String LOG_TAG = "BillingUtils";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public final String OnIAPInitializationCallback;
    public final String OnIAPGetProductsCallback;
    public final String OnIAPPurchaseCallback;
    public final String OnIAPFinishPurchaseCallback;
    public final String OnIAPRestorePurchaseCallback;
    public final String OnIAPNativeLogCallback;

    /**
     * @param callbacks UnityObserver class name; each callback name is "callbacks.OnIAP...Callback",
     *                  or the bare method name when it is empty.
     */
    public BillingUtils(String callbacks)
    {
        String prefix = TextUtils.isEmpty(callbacks) ? "" : callbacks + ".";
        OnIAPInitializationCallback = prefix + "OnIAPInitializationCallback";
        OnIAPGetProductsCallback = prefix + "OnIAPGetProductsCallback";
        OnIAPPurchaseCallback = prefix + "OnIAPPurchaseCallback";
        OnIAPFinishPurchaseCallback = prefix + "OnIAPFinishPurchaseCallback";
        OnIAPRestorePurchaseCallback = prefix + "OnIAPRestorePurchaseCallback";
        OnIAPNativeLogCallback = prefix + "OnIAPNativeLogCallback";
    }

    /**
     * Checks that signature is the SHA1withRSA signature of signedData under the base64-encoded
     * X.509 public key. A missing key, data or signature, or one that cannot be decoded, gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            Log.w(LOG_TAG, "verifyPurchase: key, data or signature is missing.");
            return false;
        }
        try
        {
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "verifyPurchase: signature check failed.", e);
            return false;
        }
    }

    /**
     * @return The product's fields as Unity reads them, or null when they cannot be written.
     */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails)
    {
        try
        {
            JSONObject product = new JSONObject();
            product.put("productId", skuDetails.getSku());
            product.put("type", skuDetails.getType());
            product.put("price", skuDetails.getPrice());
            product.put("price_amount_micros", skuDetails.getPriceAmountMicros());
            product.put("price_currency_code", skuDetails.getPriceCurrencyCode());
            product.put("title", skuDetails.getTitle());
            product.put("description", skuDetails.getDescription());
            return product;
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "SkuDetailsToJSONObject failed for " + skuDetails.getSku(), e);
            return null;
        }
    }
}
