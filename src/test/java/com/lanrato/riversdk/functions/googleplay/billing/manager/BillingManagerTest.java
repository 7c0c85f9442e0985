/*
 * Robolectric tests of BillingManager, where BillingClient.payNextPurchase decides whether the
 * next purchase is paid. They cover connecting once, querying details by type, buying, ownership
 * until consumed, batch consuming, signature checks, subscription support, the hooked payload and
 * reconnecting after destroy. Calls answer through a ResultCallback on the main looper, so tests
 * idle it before reading a Result. BillingError lookup and PurchaseValidator are checked directly.
 */
package com.lanrato.riversdk.functions.googleplay.billing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private Activity activity;

    private BillingManager manager;

    /** What a call answered, once the main looper has run. */
    static class Result<T> implements ResultCallback<T> {
        T value;
        int code;
        String msg;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onFailure(int failureCode, String failureMsg) {
            code = failureCode;
            msg = failureMsg;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BillingManager();
    }

    /**
     * Runs all queued main-looper tasks, then returns the same Result so the caller can chain.
     */
    private static <T> Result<T> idle(Result<T> result) {
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Queries the product's details of the given type, then launches a purchase with order id
     * order-1. Paid decides whether the store completes or cancels it.
     */
    private Result<Purchase> buy(String sku, String type, boolean paid) {
        Result<List<SkuDetails>> details = new Result<List<SkuDetails>>();
        manager.querySkuDetailsWithRetry(activity, type, Collections.singletonList(sku), details);
        idle(details);
        if (paid) {
            BillingClient.payNextPurchase();
        }
        Result<Purchase> purchase = new Result<Purchase>();
        // details.value is null, and this line throws, if the details query failed.
        manager.launchPurchaseFlow(activity, details.value.get(0), sku, "order-1", purchase);
        return idle(purchase);
    }

    /**
     * Splitting the joined names gives a list holding only an empty string when nothing is owned,
     * so contains stays false for any real product.
     */
    private List<String> ownedInApp() {
        Result<List<Purchase>> owned = new Result<List<Purchase>>();
        manager.queryInAppPurchases(activity, owned);
        StringBuilder skus = new StringBuilder();
        for (Purchase purchase : idle(owned).value) {
            skus.append(purchase.getSku()).append(' ');
        }
        return Arrays.asList(skus.toString().split(" "));
    }

    private Result<Purchase> consume(Purchase purchase) {
        Result<Purchase> consumed = new Result<Purchase>();
        manager.consumePurchase(activity, purchase, consumed);
        return idle(consumed);
    }

    @Test
    public void initializeConnectsOnceAndFailsWithoutAContext() {
        Result<Integer> first = new Result<Integer>();
        manager.initialize(activity, "", first);
        assertEquals(Integer.valueOf(1), idle(first).value);
        Result<Integer> second = new Result<Integer>();
        manager.initialize(activity, "", second);
        // The second call answers 1 without idling because the client is already connected, while
        // the first call answers only after the looper runs.
        assertEquals(Integer.valueOf(1), second.value);

        Result<Integer> noContext = new Result<Integer>();
        new BillingManager().initialize(null, "", noContext);
        // A null context fails at once with 10003.
        assertEquals(10003, noContext.code);
    }

    @Test
    public void skuDetailsComeOfTheTypeAskedFor() {
        Result<List<SkuDetails>> inApp = new Result<List<SkuDetails>>();
        // This query is not idled on its own. Idling after the subscription query runs both.
        manager.queryInAppSkuDetails(activity, Arrays.asList("gem.1", "gem.2"), inApp);
        Result<List<SkuDetails>> subs = new Result<List<SkuDetails>>();
        manager.querySubsSkuDetails(activity, Arrays.asList("vip"), subs);
        idle(subs);
        assertEquals("gem.2", inApp.value.get(1).getSku());
        assertEquals(BillingClient.SkuType.INAPP, inApp.value.get(1).getType());
        assertEquals(BillingClient.SkuType.SUBS, subs.value.get(0).getType());
    }

    @Test
    public void anUnpaidPurchaseFailsAsCanceled() {
        // Without payNextPurchase the store cancels: 10005 with store code [1].
        Result<Purchase> purchase = buy("gem.unpaid", BillingClient.SkuType.INAPP, false);
        assertEquals(10005, purchase.code);
        assertEquals("[1]:The user canceled the purchase.", purchase.msg);
    }

    @Test
    public void aPaidPurchaseIsOwnedUntilItIsConsumed() {
        assertFalse(ownedInApp().contains("gem.paid"));
        Purchase purchase = buy("gem.paid", BillingClient.SkuType.INAPP, true).value;
        assertEquals("gem.paid", purchase.getSku());
        assertTrue(ownedInApp().contains("gem.paid"));
        // Buying a product that is owned and not yet consumed fails with store code [7].
        assertEquals("[7]:The item is already owned.", buy("gem.paid", BillingClient.SkuType.INAPP, false).msg);

        // Consuming answers with the same Purchase object. A second consume fails with
        // ITEM_NOT_OWNED because the item is no longer owned.
        assertSame(purchase, consume(purchase).value);
        assertFalse(ownedInApp().contains("gem.paid"));
        assertEquals(BillingError.ITEM_NOT_OWNED.getCode(), consume(purchase).code);
    }

    @Test
    public void aSubscriptionIsListedWithTheSubscriptions() {
        Purchase purchase = buy("vip.month", BillingClient.SkuType.SUBS, true).value;
        Result<List<Purchase>> owned = new Result<List<Purchase>>();
        manager.querySubscriptionPurchases(activity, owned);
        // The test expects the new subscription last in the subscription list and absent from the
        // in-app list.
        assertEquals(purchase.getPurchaseToken(), idle(owned).value.get(owned.value.size() - 1).getPurchaseToken());
        assertFalse(ownedInApp().contains("vip.month"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBatchConsumesTheOwnedAndFailsTheOthers() {
        Purchase owned = buy("gem.batch1", BillingClient.SkuType.INAPP, true).value;
        Purchase consumed = buy("gem.batch2", BillingClient.SkuType.INAPP, true).value;
        // gem.batch2 is consumed first, so the batch splits it from gem.batch1: the owned one goes
        // to consume_succ_list, and the consumed one goes to consume_fail_map with ITEM_NOT_OWNED.
        consume(consumed);
        Result<Map<String, Object>> batch = new Result<Map<String, Object>>();
        manager.consumePurchases(activity, Arrays.asList(owned, consumed), batch);
        idle(batch);
        assertEquals(Collections.singletonList(owned), batch.value.get("consume_succ_list"));
        assertEquals(Collections.singletonMap(consumed, BillingError.ITEM_NOT_OWNED), batch.value.get("consume_fail_map"));
    }

    @Test
    public void aPublicKeyRefusesTheUnsignedPurchase() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Result<Integer> init = new Result<Integer>();
        // A real public key is set, but the store's purchase is not signed with its private key,
        // so the manager refuses the purchase with 10005 and the bad-signature message.
        manager.initialize(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), init);
        idle(init);
        // a subscription, so that the refused purchase is no left-over of the in-app purchases
        Result<Purchase> purchase = buy("vip.signed", BillingClient.SkuType.SUBS, true);
        assertEquals(10005, purchase.code);
        assertTrue(purchase.msg, purchase.msg.endsWith("but signature is bad; please rechecked your RSA_KEY!!!"));
    }

    @Test
    public void subscriptionsAreSupported() {
        Result<Integer> supported = new Result<Integer>();
        manager.checkSubscriptionsSupported(activity, supported);
        assertEquals(Integer.valueOf(1), idle(supported).value);
    }

    @Test
    public void theHookedServiceGivesThePurchaseThePayload() {
        Result<Integer> init = new Result<Integer>();
        manager.initialize(activity, "", init);
        idle(init);
        // Needs the connection made by initialize above. The hooked order id then appears as the
        // purchase's developer payload.
        manager.hookBillingService(manager.billingClient, "order-9");
        Purchase purchase = buy("gem.hooked", BillingClient.SkuType.INAPP, true).value;
        assertEquals("order-9", purchase.getDeveloperPayload());
        consume(purchase);
    }

    @Test
    public void afterDestroyTheNextCallConnectsAgain() {
        Result<Integer> init = new Result<Integer>();
        manager.initialize(activity, "", init);
        idle(init);
        // destroy sets the client to null. The next query builds and connects a new one without
        // another initialize.
        manager.destroy();
        assertNull(manager.billingClient);
        ownedInApp();
        assertTrue(manager.billingClient.isReady());
    }

    @Test
    public void anUnknownCodeIsTheGeneralError() {
        // Known store codes map to their BillingError, and an unknown code such as 42 maps to the
        // general error object itself.
        assertEquals(BillingError.ITEM_ALREADY_OWNED, BillingError.fromCode(7));
        assertSame(ErrorConstants.BILLING_ERROR, BillingError.fromCode(42));
        assertEquals("An internal error occurred.", BillingError.getMessageByCode(-101));
    }

    @Test
    public void theValidatorChecksTheStoresSignature() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // Signs the exact JSON with the private key, using the validator's SHA1withRSA and
        // standard Base64.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"gem\"}".getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(PurchaseValidator.verifyPurchase(key, "{\"productId\":\"gem\"}", signature));
        // Changed data and an empty signature both return false. Only a key that cannot be parsed
        // throws IOException, because the key is read before the other checks.
        assertFalse(PurchaseValidator.verifyPurchase(key, "{\"productId\":\"gem2\"}", signature));
        assertFalse(PurchaseValidator.verifyPurchase(key, "{\"productId\":\"gem\"}", ""));
        try {
            PurchaseValidator.verifyPurchase("bm90IGEga2V5", "{}", signature);
            fail();
        } catch (IOException expected) {
        }
    }
}
