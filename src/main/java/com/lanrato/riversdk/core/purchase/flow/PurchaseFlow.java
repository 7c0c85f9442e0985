/*
 * Runs each purchase() call as its own Purchasing object, which holds that purchase's state as the
 * steps fill it in. Each billing step calls the BillingManager shared with RiverSDKApi, or
 * SdkServer, and moves on from its success callback, so the steps run strictly in order and each
 * failure callback ends the chain at fail(). Every ending goes through finish(), which wraps the
 * status and params in a CallbackMessage and dispatches it through UnitedStatusCodeStage and
 * OptimizeMsgStage to the caller's SDKCallback.
 */
package com.lanrato.riversdk.core.purchase.flow;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.handler.CallbackMessage;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.flow.stage.OptimizeMsgStage;
import com.lanrato.riversdk.core.purchase.flow.stage.UnitedStatusCodeStage;
import com.lanrato.riversdk.core.purchase.model.ConsumeResult;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingError;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingManager;
import com.lanrato.riversdk.server.SdkServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Google Play purchase, step by step: init, queryPurchase (left-over purchases are delivered and
 * consumed first), queryProduct, getOrderId, inAppPurchase, deliver and consume. Each step's start
 * and end go to the purchase's listener; the result goes through the stages to the SDKCallback.
 */
public class PurchaseFlow {

    private static final String TAG = "PurchaseFlow";

    /**
     * Put in every final payload as its platform.
     */
    private static final String PLATFORM = "googlePlay";

    /**
     * Both the end code of each successful step and the final status of a finished purchase.
     */
    private static final int SUCCESS_CODE = 1;

    /** The server's failures, a network error to the stages. */
    private static final int SERVER_ERROR_CODE = 10001;

    /**
     * Only told to the listener when some consume failed; the flow goes on regardless.
     */
    private static final int CONSUME_ERROR_CODE = 10006;

    private final BillingManager billingManager;

    /**
     * Each Purchasing calls create() once, so every purchase has a listener of its own.
     */
    private final PurchaseListener.ListenerCreator listenerCreator;

    public PurchaseFlow(BillingManager billingManager, PurchaseListener listener) {
        this.billingManager = billingManager;
        this.listenerCreator = PurchaseListener.toCreator(listener);
    }

    /**
     * A new Purchasing per call, so two purchases keep separate state.
     */
    public void purchase(Activity activity, Bundle params, SDKCallback callback) {
        new Purchasing(activity, new PurchaseInfo(params), callback).init();
    }

    /**
     * One purchase's run; productDetails is set by queryProduct and request by getOrderId, and
     * later steps read them, so the steps must keep their order.
     */
    private class Purchasing {

        private final Activity activity;

        private final PurchaseInfo info;

        private final SDKCallback callback;

        private final PurchaseListener listener = listenerCreator.create();

        private PurchaseProductDetails productDetails;

        private PurchaseRequest request;

        Purchasing(Activity activity, PurchaseInfo info, SDKCallback callback) {
            this.activity = activity;
            this.info = info;
            this.callback = callback;
        }

        void init() {
            listener.initStart(info);
            // A failure reports its code to the listener first, then ends the purchase through
            // fail().
            billingManager.initialize(activity, "", new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    listener.initEnd(SUCCESS_CODE, info);
                    queryPurchase();
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.initEnd(code, info);
                    fail(code, msg);
                }
            });
        }

        void queryPurchase() {
            listener.queryPurchaseStart(info);
            billingManager.queryInAppPurchases(activity, new ResultCallback<List<Purchase>>() {
                @Override
                public void onSuccess(List<Purchase> result) {
                    // Each left-over purchase is wrapped once, so the listener, deliver and
                    // consume see the same objects.
                    List<StorePurchaseData> purchases = new ArrayList<StorePurchaseData>();
                    for (Purchase purchase : result) {
                        purchases.add(new StorePurchaseData(purchase));
                    }
                    listener.queryPurchaseEnd(SUCCESS_CODE, purchases);
                    if (purchases.isEmpty()) {
                        queryProduct();
                        return;
                    }
                    // The new product's query waits for the left-overs, since consume runs this
                    // Runnable last.
                    deliver(purchases, new Runnable() {
                        @Override
                        public void run() {
                            queryProduct();
                        }
                    });
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.queryPurchaseEnd(code, null);
                    fail(code, msg);
                }
            });
        }

        void queryProduct() {
            listener.queryProductStart(info);
            // Asks for one id only, so the first detail returned is this product's.
            billingManager.queryInAppSkuDetails(activity, Collections.singletonList(info.getProductId()), new ResultCallback<List<SkuDetails>>() {
                @Override
                public void onSuccess(List<SkuDetails> result) {
                    productDetails = new PurchaseProductDetails(result.get(0));
                    listener.queryProductEnd(SUCCESS_CODE, productDetails);
                    getOrderId();
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.queryProductEnd(code, null);
                    fail(code, msg);
                }
            });
        }

        void getOrderId() {
            listener.getOrderIdStart(info, productDetails);
            String orderId;
            try {
                // A synchronous server call; an IllegalStateException is its failure, and the
                // purchase stops before the store is opened.
                orderId = SdkServer.createOrder(info.getProductId());
            } catch (IllegalStateException e) {
                listener.getOrderIdEnd(SERVER_ERROR_CODE, null);
                // The message takes the "[10001]:" form that MessageParser.parseCodePair reads,
                // and fail then sends status 20001.
                fail(SERVER_ERROR_CODE, "[" + SERVER_ERROR_CODE + "]:" + e.getMessage());
                return;
            }
            request = new PurchaseRequest(productDetails, orderId);
            listener.getOrderIdEnd(SUCCESS_CODE, request);
            inAppPurchase();
        }

        void inAppPurchase() {
            listener.inAppPurchaseStart(request);
            // The store flow gets the product's SkuDetails, the product id and the server's order
            // id.
            billingManager.launchPurchaseFlow(activity, request.getProductDetails().getSkuDetails(), info.getProductId(), request.getOrderId(), new ResultCallback<Purchase>() {
                @Override
                public void onSuccess(Purchase result) {
                    StorePurchaseData purchase = new StorePurchaseData(result);
                    listener.inAppPurchaseEnd(SUCCESS_CODE, purchase);
                    // The new purchase is credited and consumed like a left-over one before the
                    // game hears of success.
                    deliver(Collections.singletonList(purchase), new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("productId", info.getProductId());
                            params.put("orderId", request.getOrderId());
                            // Success is status 1 with productId and orderId, not shifted by
                            // fail's 10000.
                            finish(SUCCESS_CODE, params);
                        }
                    });
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.inAppPurchaseEnd(code, null);
                    fail(code, msg);
                }
            });
        }

        /**
         * The server credits each purchase; the purchases are consumed once all are credited.
         */
        void deliver(List<StorePurchaseData> purchases, Runnable next) {
            listener.deliverStart(purchases);
            List<StorePurchaseData> delivered = new ArrayList<StorePurchaseData>();
            List<StorePurchaseData> failed = new ArrayList<StorePurchaseData>();
            String reason = null;
            // Each purchase is tried even after one fails; delivered and failed split the list
            // between them.
            for (StorePurchaseData data : purchases) {
                try {
                    SdkServer.deliver(data.getPurchase().getSku(), data.getPurchase().getPurchaseToken());
                    delivered.add(data);
                } catch (IllegalStateException e) {
                    failed.add(data);
                    // Only the last failure's message is kept.
                    reason = e.getMessage();
                }
            }
            // The listener gets 10001 if any purchase failed, along with both lists.
            listener.deliverEnd(failed.isEmpty() ? SUCCESS_CODE : SERVER_ERROR_CODE, delivered, failed);
            // A kept message ends the purchase before consume, so the credited purchases are then
            // left unconsumed with the store.
            if (reason != null) {
                fail(SERVER_ERROR_CODE, "[" + SERVER_ERROR_CODE + "]:" + reason);
                return;
            }
            // Only the credited purchases are consumed.
            consume(delivered, next);
        }

        void consume(final List<StorePurchaseData> purchases, final Runnable next) {
            listener.consumeStart(purchases);
            List<Purchase> storePurchases = new ArrayList<Purchase>();
            for (StorePurchaseData data : purchases) {
                storePurchases.add(data.getPurchase());
            }
            billingManager.consumePurchases(activity, storePurchases, new ResultCallback<Map<String, Object>>() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Map<String, Object> result) {
                    // The manager reports per-purchase failures under "consume_fail_map", keyed by
                    // the store's Purchase objects, so each StorePurchaseData is looked up by its
                    // own Purchase.
                    Map<Purchase, BillingError> failMap = (Map<Purchase, BillingError>) result.get("consume_fail_map");
                    Map<StorePurchaseData, ConsumeResult> consumeResults = new HashMap<StorePurchaseData, ConsumeResult>();
                    for (StorePurchaseData data : purchases) {
                        BillingError error = failMap.get(data.getPurchase());
                        // A purchase missing from the map was consumed: two purchases with only
                        // the second failing ITEM_NOT_OWNED give OK and ITEM_NOT_OWNED.
                        consumeResults.put(data, new ConsumeResult(error == null ? BillingError.OK : error));
                    }
                    // Any consume failure gives the listener 10006, yet next still runs and the
                    // purchase goes on.
                    listener.consumeEnd(failMap.isEmpty() ? SUCCESS_CODE : CONSUME_ERROR_CODE, purchases, consumeResults);
                    next.run();
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.consumeEnd(code, purchases, null);
                    fail(code, msg);
                }
            });
        }

        /**
         * A step's failure code becomes the status 10000 above it: 10005 gives 20005.
         */
        void fail(int code, String msg) {
            // Logs the raw step code, before the shift.
            LogHelper.w(TAG, "purchase failed: " + code + " " + msg);
            Map<String, String> params = new HashMap<String, String>();
            params.put("msg", msg);
            // The server's 10001 ends as status 20001 with msg "[10001]:...", and the params then
            // hold only msg.
            finish(code + 10000, params);
        }

        void finish(int statusCode, Map<String, String> params) {
            CallbackMessage message = new CallbackMessage(new CallbackMessage.Payload(PLATFORM, statusCode, params));
            // UnitedStatusCodeStage is the first handler and OptimizeMsgStage its next, told
            // whether the status is 1; dispatch resolves the code along that chain and gives the
            // caller the payload's params.
            new UnitedStatusCodeStage(activity, new OptimizeMsgStage(activity, 0, statusCode == SUCCESS_CODE, null))
                    .dispatch(message, callback);
        }
    }
}
