/*
 * Robolectric tests of PurchaseFlow driven by a real BillingManager, where
 * BillingClient.payNextPurchase decides whether the next store purchase is paid. Every listener
 * callback is recorded in steps, so each test asserts the exact order of stages: init, query owned
 * purchases, query product, get order id, store purchase, deliver and consume. Owned purchases
 * left over are delivered and consumed before the new product is queried. Each test reads the code
 * and map that the SDKCallback received after the main looper was idled.
 */
package com.lanrato.riversdk.core.purchase.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.model.ConsumeResult;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingManager;
import com.lanrato.riversdk.server.SdkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * Shared log of listener events in call order. Each stage adds a Start entry and an End entry
     * that carries the result code.
     */
    private final List<String> steps = new ArrayList<String>();

    private Activity activity;

    private BillingManager manager;

    /**
     * Code and map from the SDKCallback. They stay 0 and null if the callback never ran.
     */
    private int code;

    private Map<String, String> params;

    /** Writes down each step's start and end, with the end's code and the purchases' products. */
    private final PurchaseListener listener = new PurchaseListener() {
        public void initStart(PurchaseInfo info) {
            steps.add("initStart");
        }

        public void initEnd(int resultCode, PurchaseInfo info) {
            steps.add("initEnd " + resultCode);
        }

        public void queryPurchaseStart(PurchaseInfo info) {
            steps.add("queryPurchaseStart");
        }

        public void queryPurchaseEnd(int resultCode, List<StorePurchaseData> purchases) {
            steps.add("queryPurchaseEnd " + resultCode);
        }

        public void queryProductStart(PurchaseInfo info) {
            steps.add("queryProductStart");
        }

        public void queryProductEnd(int resultCode, PurchaseProductDetails productDetails) {
            steps.add("queryProductEnd " + resultCode);
        }

        public void getOrderIdStart(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails) {
            steps.add("getOrderIdStart");
        }

        public void getOrderIdEnd(int resultCode, PurchaseRequest request) {
            steps.add("getOrderIdEnd " + resultCode);
        }

        public void inAppPurchaseStart(PurchaseRequest request) {
            steps.add("inAppPurchaseStart");
        }

        public void inAppPurchaseEnd(int resultCode, StorePurchaseData purchaseData) {
            steps.add("inAppPurchaseEnd " + resultCode);
        }

        public void deliverStart(List<StorePurchaseData> purchases) {
            steps.add("deliverStart" + skus(purchases));
        }

        public void deliverEnd(int resultCode, List<StorePurchaseData> successPurchases, List<StorePurchaseData> failedPurchases) {
            steps.add("deliverEnd " + resultCode);
        }

        public void consumeStart(List<StorePurchaseData> purchases) {
            steps.add("consumeStart" + skus(purchases));
        }

        public void consumeEnd(int resultCode, List<StorePurchaseData> purchases, Map<StorePurchaseData, ConsumeResult> result) {
            // Reads the entry for the first purchase, so the list must be non-empty and have a
            // result. The error is appended, giving, for example, consumeEnd 1 OK.
            steps.add("consumeEnd " + resultCode + " " + result.get(purchases.get(0)).getError());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BillingManager();
        // Every test starts logged in, because the order id is built from the user id. The offline
        // test logs out so that the server step fails.
        SdkServer.login("flow-device");
    }

    /**
     * Puts a space before each product, so one purchase of gem.flow gives deliverStart gem.flow.
     */
    private static String skus(List<StorePurchaseData> purchases) {
        String skus = "";
        for (StorePurchaseData data : purchases) {
            skus += " " + data.getPurchase().getSku();
        }
        return skus;
    }

    private void purchase(String productId) {
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        new PurchaseFlow(manager, listener).purchase(activity, bundle, new SDKCallback() {
            @Override
            public void onResult(int resultCode, Map<String, String> map) {
                code = resultCode;
                params = map;
            }
        });
        // Billing answers come through the main looper, so idling it runs the flow to its final
        // callback before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaidPurchaseGoesThroughEveryStepInOrder() {
        // Without this call the store step ends as canceled with 10005.
        BillingClient.payNextPurchase();
        purchase("gem.flow");
        assertEquals(1, code);
        assertEquals("gem.flow", params.get("productId"));
        // The order id comes from the server step for the logged-in user, so it starts with GPA.
        // followed by the SdkServer user id.
        assertTrue(params.get("orderId").startsWith("GPA." + SdkServer.getUserId()));
        assertEquals(Arrays.asList("initStart", "initEnd 1", "queryPurchaseStart", "queryPurchaseEnd 1",
                "queryProductStart", "queryProductEnd 1", "getOrderIdStart", "getOrderIdEnd 1",
                "inAppPurchaseStart", "inAppPurchaseEnd 1", "deliverStart gem.flow", "deliverEnd 1",
                "consumeStart gem.flow", "consumeEnd 1 OK"), steps);
    }

    @Test
    public void leftOverPurchasesAreDeliveredAndConsumedFirst() {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        // Buys gem.left directly through the manager and never consumes it, so it is still owned
        // when the flow queries purchases.
        manager.queryInAppSkuDetails(activity, Collections.singletonList("gem.left"), new ResultCallback<List<SkuDetails>>() {
            public void onSuccess(List<SkuDetails> result) {
                details.addAll(result);
            }

            public void onFailure(int failureCode, String msg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.payNextPurchase();
        manager.launchPurchaseFlow(activity, details.get(0), "gem.left", "order-0", new ResultCallback<Purchase>() {
            public void onSuccess(Purchase result) {
            }

            public void onFailure(int failureCode, String msg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The earlier payNextPurchase was used up by gem.left. After gem.left is delivered and
        // consumed, buying gem.next is therefore canceled: inAppPurchaseEnd is 10005, and the
        // result is -1 with the canceled text.
        purchase("gem.next");
        assertEquals(Arrays.asList("initStart", "initEnd 1", "queryPurchaseStart", "queryPurchaseEnd 1",
                "deliverStart gem.left", "deliverEnd 1", "consumeStart gem.left", "consumeEnd 1 OK",
                "queryProductStart", "queryProductEnd 1", "getOrderIdStart", "getOrderIdEnd 1",
                "inAppPurchaseStart", "inAppPurchaseEnd 10005"), steps);
        assertEquals(-1, code);
        assertEquals("[20005][1]The purchase was canceled.", params.get("msg"));
    }

    @Test
    public void aServerFailureEndsThePurchaseAsANetworkError() {
        // Logged out, the order id step fails with 10001. The flow stops there and reports 0 with
        // errorCode 20001 and the network text, so getOrderIdEnd is the last step.
        SdkServer.logout();
        purchase("gem.offline");
        assertEquals(0, code);
        assertEquals("20001", params.get("errorCode"));
        assertEquals("[20001][10001]Network error, please check your connection and try again.", params.get("msg"));
        assertEquals("getOrderIdEnd 10001", steps.get(steps.size() - 1));
    }
}
