/*
 * Stand-in for Google Play's billing library (com.android.billingclient.api), written from
 * BillingManager's calls; not the library itself. See README.md.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The client and the store behind it. Every product asked for is on sale; a purchase is unpaid
 * (the player cancels) unless a test has called payNextPurchase. A paid purchase is owned until it
 * is consumed. Answers are posted to the main looper.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store's owned purchases by type, for the whole process. */
    private static final Map<String, List<Purchase>> OWNED = new HashMap<String, List<Purchase>>();

    private static int paidPurchases;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;

    private IInAppBillingService mService;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * A test's call: the store's next purchase is paid.
     */
    public static synchronized void payNextPurchase() {
        paidPurchases++;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the library's builder keeps it to bind to the Play
        // Store.
        return new Builder();
    }

    public boolean isReady() {
        return mService != null;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mService = new Store();
        post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK here without connecting to anything, unlike the library,
                // which binds to the Play Store service and can fail.
                stateListener.onBillingSetupFinished(result(OK));
            }
        });
    }

    public void endConnection() {
        mService = null;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported here, unlike the library, which asks the Play
        // Store on the device.
        return result(OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(OK), new ArrayList<Purchase>(owned(skuType)));
        }
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skusList) {
            // Every product asked for gets details here, while the library returns details only
            // for products configured for the app.
            details.add(new SkuDetails(sku, params.type));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.skuDetails;
        // No purchase screen is shown here: the store below settles the outcome at once and the
        // listener receives it later, while the library opens Google Play's purchase flow.
        Bundle answer = mService.getBuyIntent(3, activity.getPackageName(), sku.getSku(), sku.getType(), null);
        final BillingResult result = result(answer.getInt(RESPONSE_CODE));
        List<Purchase> purchases = null;
        if (result.getResponseCode() == OK) {
            try {
                purchases = Collections.singletonList(new Purchase(answer.getString(PURCHASE_DATA), answer.getString(SIGNATURE)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final List<Purchase> updated = purchases;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, updated);
            }
        });
        return result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> purchases : OWNED.values()) {
                for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                        it.remove();
                        code = OK;
                    }
                }
            }
        }
        final BillingResult result = result(code);
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = OWNED.get(skuType);
        if (purchases == null) {
            purchases = new ArrayList<Purchase>();
            OWNED.put(skuType, purchases);
        }
        return purchases;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The store: it sells any product that isn't owned yet, and only a paid purchase goes through.
     */
    private static class Store implements IInAppBillingService {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (BillingClient.class) {
                for (Purchase owned : owned(type)) {
                    if (owned.getSku().equals(sku)) {
                        answer.putInt(RESPONSE_CODE, ITEM_ALREADY_OWNED);
                        return answer;
                    }
                }
                if (paidPurchases == 0) {
                    answer.putInt(RESPONSE_CODE, USER_CANCELED);
                    return answer;
                }
                paidPurchases--;
                try {
                    JSONObject json = new JSONObject().put("productId", sku)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("developerPayload", developerPayload);
                    owned(type).add(new Purchase(json.toString(), ""));
                    answer.putString(PURCHASE_DATA, json.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                answer.putString(SIGNATURE, "");
                answer.putInt(RESPONSE_CODE, OK);
            }
            return answer;
        }
    }
}
