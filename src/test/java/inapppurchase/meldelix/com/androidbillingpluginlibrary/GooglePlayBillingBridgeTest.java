/*
 * Drives GooglePlayBillingBridge and GooglePlayBillingListener as Unity would, and checks the JSON
 * messages sent to the "IAPManager" game object through UnityPlayer. Each test gets a fresh
 * activity, a cleared message list and a new RSA key pair, whose Base64 public key goes to the
 * bridge so signatures made with the private key verify. await runs the main looper and returns
 * the next unread message for a callback. connected opens the connection and reads its two startup
 * messages, so later waits see only the test's own messages.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The billing bridge as Unity calls it, against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest
{
    private static final String GAME_OBJECT = "IAPManager";
    /**
     * Used only for the callback names the tests wait on and for verifyPurchase.
     */
    private final BillingUtils mCallbacks = new BillingUtils("Observer");
    /**
     * Arrays compare by identity, so this set holds each returned message itself, and two messages
     * with the same text are read separately.
     */
    private final Set<String[]> mRead = new HashSet<>();
    private KeyPair mKeys;

    @Before
    public void setUp() throws Exception
    {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough for the SHA1withRSA signatures made below.
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    private String publicKey()
    {
        // NO_WRAP keeps the encoded key on one line with no line breaks.
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Runs the main looper until Unity gets the next unread message on callback. */
    private JSONObject await(String callback) throws Exception
    {
        // At most 500 rounds with a 10 ms sleep each, so roughly five seconds plus idling time
        // before failing.
        for (int i = 0; i < 500; i++)
        {
            // Runs what is queued on the main looper, so any work the bridge posted there has sent
            // its messages before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages)
            {
                for (String[] message : UnityPlayer.messages)
                {
                    // mRead.add is false for a message already returned, so repeated callbacks of
                    // the same name come back in list order.
                    if (message[0].equals(GAME_OBJECT) && message[1].equals(callback) && mRead.add(message))
                    {
                        return new JSONObject(message[2]);
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("Unity got no message on " + callback);
        return null;
    }

    private GooglePlayBillingBridge connected(String key) throws Exception
    {
        GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(GAME_OBJECT, key, "Observer");
        bridge.startServiceConnection();
        assertEquals("success", await(mCallbacks.OnIAPInitializationCallback).getString("status"));
        // A fresh connection logs code 10013; after destroy and a new connection the test expects
        // 10012 instead.
        assertEquals(10013, await(mCallbacks.OnIAPNativeLogCallback).getInt("code"));
        return bridge;
    }

    @Test
    public void connectsAndReconnectsAfterDestroy() throws Exception
    {
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.destroy();
        bridge.startServiceConnection();
        assertEquals("success", await(mCallbacks.OnIAPInitializationCallback).getString("status"));
        assertEquals(10012, await(mCallbacks.OnIAPNativeLogCallback).getInt("code"));
    }

    @Test
    public void getItemSkusGivesTheStoreDetails() throws Exception
    {
        GooglePlayBillingBridge bridge = connected(publicKey());
        // "unknown" has no store entry, so only two products come back.
        bridge.getItemSkus("[\"coins_100\",\"vip_monthly\",\"unknown\"]");
        JSONObject message = await(mCallbacks.OnIAPGetProductsCallback);
        assertEquals("success", message.getString("status"));
        // The one callback carries the products of both the INAPP and the SUBS query.
        JSONArray products = message.getJSONObject("data").getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(0);
        JSONObject vip = products.getJSONObject(1);
        // The two queries' results are merged, so the order is not fixed and the pair is swapped
        // if coins_100 comes second.
        if (!coins.getString("productId").equals("coins_100"))
        {
            coins = products.getJSONObject(1);
            vip = products.getJSONObject(0);
        }
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("inapp", coins.getString("type"));
        assertEquals("100 Coins", coins.getString("title"));
        assertEquals(990000, coins.getLong("price_amount_micros"));
        assertEquals("vip_monthly", vip.getString("productId"));
        assertEquals("subs", vip.getString("type"));
        assertEquals("$2.99", vip.getString("price"));

        // An empty id list still reports success, with products as JSON null.
        bridge.getItemSkus("[]");
        message = await(mCallbacks.OnIAPGetProductsCallback);
        assertEquals("success", message.getString("status"));
        assertTrue(message.getJSONObject("data").isNull("products"));
    }

    @Test
    public void purchaseEndsUnpaidAndUnknownProductOrEmptyKeyGivesCode5() throws Exception
    {
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.getItemSkus("[\"coins_100\",\"vip_monthly\"]");
        await(mCallbacks.OnIAPGetProductsCallback);
        bridge.purchase("{\"product_id\":\"coins_100\"}", null, null);
        JSONObject message = await(mCallbacks.OnIAPPurchaseCallback);
        assertEquals("error", message.getString("status"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, message.getInt("code"));

        // gems_50 was not among the queried products, so the purchase gives code 5.
        bridge.purchase("{\"product_id\":\"gems_50\"}", null, null);
        assertEquals(5, await(mCallbacks.OnIAPPurchaseCallback).getInt("code"));

        // This bridge never connected, yet the empty key gives code 5 and not 10010, so the key is
        // checked before the connection.
        new GooglePlayBillingBridge(GAME_OBJECT, "", "Observer").purchase("{\"product_id\":\"coins_100\"}", null, null);
        assertEquals(5, await(mCallbacks.OnIAPPurchaseCallback).getInt("code"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndABadSignatureGives10004() throws Exception
    {
        GooglePlayBillingBridge bridge = connected(publicKey());
        // The listener is built directly so the test can feed it purchase updates.
        GooglePlayBillingListener listener = new GooglePlayBillingListener(bridge, GAME_OBJECT, publicKey(), mCallbacks);
        String data = "{\"productId\":\"coins_100\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"acknowledged\":false}";
        // Signs the exact purchase JSON with the private key, so the bridge's copy of the public
        // key accepts it.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        listener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(data, signature)));
        JSONObject message = await(mCallbacks.OnIAPPurchaseCallback);
        assertEquals("success", message.getString("status"));
        // A verified purchase passes back the original purchase JSON unchanged.
        assertEquals(data, message.getJSONObject("data").getString("INAPP_PURCHASE_DATA"));

        // Changing the product but keeping the old signature makes verification fail, which is
        // reported as 10004.
        String forged = data.replace("coins_100", "gems_50");
        listener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(forged, signature)));
        message = await(mCallbacks.OnIAPPurchaseCallback);
        assertEquals(10004, message.getInt("code"));
        // With no signature, verification is false.
        assertFalse(BillingUtils.verifyPurchase(publicKey(), data, null));
    }

    @Test
    public void consumeReachesFinishPurchaseAndRestoreSendsNoReceipts() throws Exception
    {
        GooglePlayBillingBridge bridge = connected(publicKey());
        // A subs token finishes with success and echoes the token back.
        bridge.consumeAsync("{\"token\":\"sub-1\",\"itemType\":\"subs\"}");
        JSONObject message = await(mCallbacks.OnIAPFinishPurchaseCallback);
        assertEquals("success", message.getString("status"));
        assertEquals("sub-1", message.getJSONObject("data").getString("token"));

        bridge.consumeAsync("{\"token\":\"tok-9\",\"itemType\":\"inapp\"}");
        message = await(mCallbacks.OnIAPFinishPurchaseCallback);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, message.getInt("code"));
        assertEquals("tok-9", message.getJSONObject("data").getString("token"));

        // Restoring finds no purchases, so success comes with an empty receipts object.
        bridge.reclaim();
        message = await(mCallbacks.OnIAPRestorePurchaseCallback);
        assertEquals("success", message.getString("status"));
        assertEquals(0, message.getJSONObject("data").getJSONObject("receipts").length());
    }

    @Test
    public void callsBeforeTheConnectionGive10010() throws Exception
    {
        // startServiceConnection is never called, so each call reports 10010 on its own callback.
        GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(GAME_OBJECT, publicKey(), "Observer");
        bridge.consumeAsync("{\"token\":\"tok-1\",\"itemType\":\"inapp\"}");
        assertEquals(10010, await(mCallbacks.OnIAPFinishPurchaseCallback).getInt("code"));
        bridge.purchase("{\"product_id\":\"coins_100\"}", null, null);
        assertEquals(10010, await(mCallbacks.OnIAPPurchaseCallback).getInt("code"));
    }
}
