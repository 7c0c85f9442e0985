/*
 * Wraps the Play Billing client so that every operation is packaged as a BillingTask and handed to
 * executeServiceRequest. That method runs the task at once when the client is connected and ready,
 * or else starts a connection and runs it from the setup callback. Results reach callers through
 * ResultCallback objects. A purchase started by launchPurchaseFlowWithAccount comes back through
 * onPurchasesUpdated, which checks it against the stored skuDetails and the publicKey signature
 * before reporting. A failed result with code -1 or INTERNAL_ERROR_CODE re-runs its task once per
 * tag and code, counted in retryCounts. The client, the connection flag, the current purchase
 * listener and the SKU are shared mutable state: each launch overwrites them and destroy resets
 * them.
 */
package com.lanrato.riversdk.functions.googleplay.billing.manager;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ExceptionUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    
    /**
     * Tag shared by every log call in the class. The task tag constants below it are also the keys
     * in retryCounts, so two operations with the same tag share their retry counts, as single and
     * batch consumption do.
     */
    private static final String LOG_TAG = "BillingManager";

    // 初始化任务
    private static final String INIT_TASK_TAG = "INIT_TASK";
    // 判断订阅是否支持功能任务
    private static final String SUBS_SUPPORT_TASK_TAG = "SUBS_SUPPORT_TAG";
    // 查询已拥有商品任务
    private static final String QUERY_PURCHASE_TASK_TAG = "QUERY_PURCHASE_TASK";
    // 查询商品信息任务
    private static final String QUERY_PRODUCT_TASK_TAG = "QUERY_PRODUCT_TASK";
    // 查询多个商品信息任务
    private static final String QUERY_PRODUCTLIST_TASK_TAG = "QUERY_PRODUCTLIST_TAG";
    // 拉起支付流程页面任务
    private static final String LAUNCH_FLOW_TASK_TAG = "LAUNCH_FLOW_TASK";
    // 消耗型商品消耗任务
    private static final String CONSUME_TASK_TAG = "CONSUME_TASK";

    /**
     * 内部异常错误code
     */
    private static final int INTERNAL_ERROR_CODE = -101;
    /**
     * 成功错误code
     */
    private static final int SUCCESS_CODE = 1;
    /**
     * 内部异常结果
     */
    private static final BillingResult INTERNAL_ERROR_RESULT = BillingResult.newBuilder().setResponseCode(INTERNAL_ERROR_CODE)
            .setDebugMessage("An internal error occurred.").build();

    /**
     * application context
     */
    Context appContext;

    /**
     * Billing client
     */
    BillingClient billingClient;

    /**
     * 当前购买的商品信息
     */
    private SkuDetails skuDetails;
    /**
     * 内购中支付结果的 callback
     */
    ResultCallback<Purchase> purchaseListener;
    /** Base64-encoded RSA public key, 用于验签支付结果 */
    private String publicKey = "";
    
    /**
     * 是否连接到Play Store
     */
    private boolean serviceConnected;

    /**
     * 记录Task执行失败时重试的次数
     */
    private final Map<Pair<String, Integer>, Integer> retryCounts = new HashMap<>();

    /**
     * 抽象基类,重写run方法来执行BillingClient功能接口的调用
     */
    abstract class BillingTask {

        /**
         * 任务的tag
         */
        private String tag;
        /**
         * 任务执行时需要参数
         */
        public Object params;

        /**
         * 构造函数
         *
         * @param tag
         */
        public BillingTask(String tag) {
            // The tag is fixed here and later read by retryIfNeeded to key retry counts, so a task
            // re-run after a retry keeps the same key.
            this.tag = tag;
        }

        /**
         * 获取任务tag
         *
         * @return
         */
        public String getTag() {
            return this.tag;
        }

        /**
         * 设置任务参数，用于callback传递数据到下一个任务
         *
         * @param params
         */
        public void setParams(Object params) {
            // startConnection stores the setup BillingResult here just before calling run(). A
            // task run directly by executeServiceRequest keeps whatever was set before, or null if
            // nothing was.
            this.params = params;
        }

        /**
         * 任务执行接口
         */
        public abstract void run();
    }

    /**
     * BillingManager初始化,会默认启动连接设备上安装的Play Store
     *
     * @param context  context
     * @param publicKey base64格式编码的RSA公钥，用于内购验签
     */
    public void initialize(final Context context, final String publicKey, final ResultCallback<Integer> callback) {
        // The existing client is reused only when it exists, the setup callback reported success
        // and the client says it is ready; the callback then gets SUCCESS_CODE without
        // reconnecting.
        if(billingClient != null && serviceConnected && billingClient.isReady()){
            LogHelper.d(LOG_TAG, "Already setup.");
            callback.onSuccess(SUCCESS_CODE);
            return;
        }
        LogHelper.d(LOG_TAG, "Creating Billing client.");
        // A null context fails before any state changes; getErrorMessage(null) yields the fixed
        // default text because the key is empty.
        if (null == context) {
            LogHelper.e(LOG_TAG, "init failed!!! context is null");
            callback.onFailure(10003, getErrorMessage(null));
            return;
        }
        // Only the application context is stored, so no Activity reference is kept;
        // getErrorMessage and later retries read this field.
        appContext = context.getApplicationContext();
        this.publicKey = publicKey;
        // A fresh client replaces any earlier one. It has pending purchases enabled and this
        // object as its purchases listener, which routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(this).build();
        LogHelper.d(LOG_TAG, "Starting setup.");
        // The init task runs from onBillingSetupFinished with the setup result in params. It turns
        // a null result, an OK result or an error code into the matching callback.
        startConnection(new BillingTask(INIT_TASK_TAG) {
            @Override
            public void run() {
                if (null == params) {
                    LogHelper.e(LOG_TAG, "startServiceConnection billingResult is null!!!");
                    callback.onFailure(10003, getErrorMessage("r1_gp_init_exception"));
                } else {
                    BillingResult billingResult = (BillingResult) params;
                    if (isResultOk(billingResult)) {
                        LogHelper.e(LOG_TAG, "startServiceConnection success!!!");
                        callback.onSuccess(SUCCESS_CODE);
                    } else {
                        // Example: a setup code of 3 produces "[3]:" followed by BillingError's
                        // text for 3, reported with 10003.
                        String errorMsg = BillingError.getMessageByCode(billingResult.getResponseCode());
                        errorMsg = "[" + billingResult.getResponseCode() + "]:" + errorMsg;
                        LogHelper.e(LOG_TAG, "startServiceConnection failed!!! msg=" + errorMsg);
                        callback.onFailure(10003, errorMsg);
                    }
                }
            }
        });
    }

    private void startConnection(final BillingTask task) {
        // The listener stays registered after this call returns; onBillingServiceDisconnected
        // later clears serviceConnected, which makes the next executeServiceRequest reconnect
        // before running its task.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogHelper.d(LOG_TAG, "Setup finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                LogHelper.d(LOG_TAG, "Setup finished. Response debugMsg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));

                // Only an OK setup marks the service connected. The task below still runs on a
                // failed setup with the failed result in params: the init task reports it, and the
                // other tasks go on to call the client.
                if (isResultOk(billingResult)) {
                    LogHelper.d(LOG_TAG, "Setup successful. Continue the next step.");
                    // 用于service连接状态的判断
                    serviceConnected = true;
                }

                // 连接完成后执行下一个任务
                if (null != task) {
                    LogHelper.d(LOG_TAG, "Setup finished. the next task is " + task.getTag());
                    // Setting params before run() is what lets the init task read the setup
                    // result.
                    task.setParams(billingResult);
                    task.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared here; no reconnection starts until the next request
                // goes through executeServiceRequest.
                serviceConnected = false;
            }
        });
    }

    /** 内购中支付流程的响应，该接口只在billingClient.launchBillingFlow 调用后才会被call 到
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Results of launchBillingFlow arrive here through the client's listener; the SKU and
        // signature of each purchase are then checked in handlePurchase.
        LogHelper.d(LOG_TAG, "Purchase Updated. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(LOG_TAG, "Purchase Updated. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(LOG_TAG, "Purchase Updated. purchases list: " + StringUtils.valueOf(purchases));
        // With no purchaseListener set, for example after destroy, the update is only logged.
        if (purchaseListener != null) {
            if (null == billingResult) {
                LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is null!!!");
                purchaseListener.onFailure(10005, getErrorMessage("r1_gp_billing_exception"));
                return;
            }

            if (!isResultOk(billingResult)) {
                // The library's debug message is preferred, with BillingError's text for the code
                // as the fallback, so a failed result with empty debug text still gets a message.
                String errMsg = StringUtils.isNotEmpty(billingResult.getDebugMessage()) ? billingResult.getDebugMessage() : BillingError.getMessageByCode(billingResult.getResponseCode());
                errMsg = "[" + billingResult.getResponseCode() + "]:" + errMsg;
                LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is failed!!! msg=" + errMsg);
                purchaseListener.onFailure(10005, errMsg);
                return;
            }

            // An OK result with no purchases is still reported as a failure, since there is
            // nothing to pass to the listener.
            if (null == purchases || purchases.size() == 0) {
                LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is failed!!! purchases list is empty!!!");
                purchaseListener.onFailure(10005, getErrorMessage("r1_gp_billing_exception"));
                return;
            }
            // 商品校验，返回商品购买结果
            for (Purchase purchase : purchases) {
                // Each purchase is checked and reported on its own, so a list of two purchases
                // makes two listener calls, each a success or a failure.
                handlePurchase(purchase);
            }
        }
    }

    /**
     * 商品校验，返回商品购买结果
     * @param purchase
     */
    private void handlePurchase(Purchase purchase) {

        //验证purchase 和请求的productid是否一致避免将用户所有商品均返回（双重保障）
        String purcaseSku = purchase.getSku();
        // The purchase is compared with the skuDetails saved by the last
        // launchPurchaseFlowWithAccount, and a purchase for any other SKU is reported as a
        // failure. skuDetails is non-null here when a flow was launched and destroy has not run
        // since.
        if(!purcaseSku.equals(skuDetails.getSku())){
            LogHelper.w(LOG_TAG, "handlePurchase purchase reult purcaseSku not equals query sku!!!");
            purchaseListener.onFailure(10005, ErrorConstants.BILLING_ERROR.getMessage());
            return;
        }

        // The signature is checked over the raw JSON as the store returned it; with no public key
        // configured, verifyPurchaseSignature returns true and this check passes.
        if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            String errorMsg = "Got a purchase: " + purchase.toString() + "; but signature is bad; please rechecked your RSA_KEY!!!";
            LogHelper.w(LOG_TAG, errorMsg);
            purchaseListener.onFailure(10005, errorMsg);
            return;
        }
        LogHelper.i(LOG_TAG, "Purchase Updated. onSuccess!!!");
        // Success is reported only after both the SKU match and the signature check pass.
        purchaseListener.onSuccess(purchase);
    }

    /**
     * 查询内购商品列表
     *
     * @param context  context
     * @param callback 返回已拥有的内购商品列表
     */
    public void queryInAppPurchases(Context context, final ResultCallback<List<Purchase>> callback) {
        // Fixes the SKU type to in-app items; querySubscriptionPurchases does the same for
        // subscriptions.
        queryPurchases(context, BillingClient.SkuType.INAPP, callback);
    }

    /**
     * 查询订阅商品列表
     *
     * @param context  context
     * @param callback 返回已拥有的订阅商品列表
     */
    public void querySubscriptionPurchases(Context context, final ResultCallback<List<Purchase>> callback) {
        queryPurchases(context, BillingClient.SkuType.SUBS, callback);
    }

    /**
     * 查询已拥有的商品
     *
     * @param context  context
     * @param type     商品类型，内购、订阅
     * @param callback 返回已拥有的商品列表
     */
    private void queryPurchases(Context context, final String type, final ResultCallback<List<Purchase>> callback) {
        LogHelper.i(LOG_TAG, context, type, callback);
        if (null != context) {
            // Refreshing appContext lets a later retry or getErrorMessage use this caller's
            // application context.
            this.appContext = context.getApplicationContext();
        }
        // The query runs inside a task so that it waits for a connection when the client is not
        // ready. The task itself is passed on so that a retry can run it again.
        executeServiceRequest(context, new BillingTask(QUERY_PURCHASE_TASK_TAG) {
            @Override
            public void run() {
                if(null == billingClient){
                    LogHelper.e(LOG_TAG, "queryPurchases billingClient is null!");
                    callback.onFailure(10004, getErrorMessage("r1_gp_query_exception"));
                    return;
                }
                long time = System.currentTimeMillis();
                // This call returns its result directly, so its duration is measured around it and
                // the result goes straight to onQueryPurchasesFinished.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
                LogHelper.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                onQueryPurchasesFinished(appContext, this, purchasesResult, callback);
            }
        });
    }

    private void onQueryPurchasesFinished(Context context, BillingTask task, Purchase.PurchasesResult queryResult, ResultCallback<List<Purchase>> callback) {
        LogHelper.i(LOG_TAG, "onQueryPurchasesFinished result=" + StringUtils.valueOf(queryResult));

        // A missing result, or a result with no BillingResult, fails at once and is not retried,
        // because retryIfNeeded needs a response code.
        if (null == queryResult || null == queryResult.getBillingResult()) {
            LogHelper.e(LOG_TAG, "onQueryPurchasesFinished result is null!");
            callback.onFailure(10004, getErrorMessage("r1_gp_query_exception"));
            return;
        }

        LogHelper.d(LOG_TAG, "Query Purchases Finished Response code:" + queryResult.getBillingResult().getResponseCode());
        LogHelper.d(LOG_TAG, "Query Purchases Finished Response msg:" + queryResult.getBillingResult().getDebugMessage());
        LogHelper.d(LOG_TAG, "Query Purchases Finished purchases:" + StringUtils.valueOf(queryResult.getPurchasesList()));
        //客户端在请求失败的情况下进行重试

        if(retryIfNeeded(task, queryResult.getBillingResult())){
            // retryIfNeeded has already queued the task again, so this result is dropped and the
            // callback is answered by the re-run.
            return;
        }

        // Example: a first result with code -1 is retried. If the re-run also returns -1, its
        // count is now 1, so retryIfNeeded declines and this branch reports "[-1]:" plus the
        // message with 10004.
        if (!isResultOk(queryResult.getBillingResult())) {// 判断是否成功
            String errMsg = StringUtils.isNotEmpty(queryResult.getBillingResult().getDebugMessage()) ? queryResult.getBillingResult().getDebugMessage() : BillingError.getMessageByCode(queryResult.getBillingResult().getResponseCode());
            errMsg = "[" + queryResult.getBillingResult().getResponseCode() + "]:" + errMsg;
            LogHelper.w(LOG_TAG, "onQueryPurchasesFinished failed!!!msg=" + errMsg);
            callback.onFailure(10004, errMsg);
        } else {
            LogHelper.d(LOG_TAG, "Query purchases was successful.");

            List<Purchase> purchaseDataList = queryResult.getPurchasesList();
            LogHelper.d(LOG_TAG, "query purchases finished unConsume purchaseDataList:" + StringUtils.valueOf(purchaseDataList));

            // A null or empty list from a successful query becomes a new empty ArrayList, so a
            // successful callback never receives null.
            if (null == purchaseDataList || purchaseDataList.size() <= 0) {
                callback.onSuccess(new ArrayList<Purchase>());
            } else {
                callback.onSuccess(purchaseDataList);
            }
        }
    }

    /**
     * 查询内购商品信息
     *
     * @param skuList  skuList
     * @param callback callback
     */
    public void queryInAppSkuDetails(Context context, final List<String> skuList, final ResultCallback<List<SkuDetails>> callback) {
        // Fixes the type to in-app items. Unlike querySkuDetailsWithRetry, this path fails at once
        // when no client exists.
        querySkuDetails(context, skuList, BillingClient.SkuType.INAPP, callback);
    }

    /**
     * 查询订阅商品信息
     *
     * @param skuList  skuList
     * @param callback callback
     */
    public void querySubsSkuDetails(Context context, final List<String> skuList, final ResultCallback<List<SkuDetails>> callback) {
        querySkuDetails(context, skuList, BillingClient.SkuType.SUBS, callback);
    }

    /**
     * 查询商品信息
     *
     * @param skuList  sku list
     * @param itemType 商品类型
     * @param callback callback
     */
    private void querySkuDetails(Context context, final List<String> skuList, final String itemType, final ResultCallback<List<SkuDetails>> callback) {
        LogHelper.i(LOG_TAG, context, skuList, itemType, callback);
        if (null != context) {
            this.appContext = context.getApplicationContext();
        }
        // Passes retry=false, so a missing client fails immediately instead of going through the
        // retry logic.
        executeServiceRequest(context, new BillingTask(QUERY_PRODUCT_TASK_TAG) {
            @Override
            public void run() {
                executeSkuDetailsQuery(this, false, skuList, itemType, callback);
            }
        });
    }

    private void executeSkuDetailsQuery(final BillingTask task, final boolean retry, final List<String> skuList, final String itemType, final ResultCallback<List<SkuDetails>> callback) {
        // With retry set, a missing client is turned into INTERNAL_ERROR_RESULT and fed through
        // onSkuDetailsFinished. That code counts as retryable, so the task runs once more via
        // executeServiceRequest, which can build a client from appContext.
        if(null == billingClient){
            LogHelper.e(LOG_TAG, "queryInventory billingClient is null!");
            if(retry){
                onSkuDetailsFinished(appContext, task, skuList, itemType, INTERNAL_ERROR_RESULT, null, callback);
            }else{
                callback.onFailure(10004, getErrorMessage("r1_gp_query_exception"));
            }
            return;
        }
        // The query is asynchronous; its listener forwards the answer, along with the original
        // task, SKU list and type, to onSkuDetailsFinished.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(itemType);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                onSkuDetailsFinished(appContext, task, skuList, itemType, billingResult, skuDetailsList, callback);
            }
        });
    }

    private void onSkuDetailsFinished(Context context, BillingTask task, final List<String> skuList, final String itemType, BillingResult billingResult, List<SkuDetails> skuDetailsList, final ResultCallback<List<SkuDetails>> listener) {

        LogHelper.d(LOG_TAG, "Query SkuDetails finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(LOG_TAG, "Query SkuDetails finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(LOG_TAG, "Query SkuDetails finished. skuDetailsList: " + (skuDetailsList == null ? "null" : skuDetailsList.toString()));
        // Without a listener the result is only logged and nothing is retried.
        if (null == listener) {
            return;
        }
        if (null == billingResult) {
            LogHelper.e(LOG_TAG, "onSkuDetailsResponse result is null!");
            listener.onFailure(10004, getErrorMessage("r1_gp_query_exception"));
        } else {
            //客户端在请求失败的情况下进行重试
            if(retryIfNeeded(task, billingResult)){
                // A re-run is already queued, so this attempt's result is not reported.
                return;
            }
            if (!isResultOk(billingResult)) {
                String errMsg = StringUtils.isNotEmpty(billingResult.getDebugMessage()) ? billingResult.getDebugMessage() : BillingError.getMessageByCode(billingResult.getResponseCode());
                errMsg = "[" + billingResult.getResponseCode() + "]:" + errMsg;
                LogHelper.e(LOG_TAG, "querySkuDetails failed!!!msg=" + errMsg);
                listener.onFailure(10004, errMsg);
            } else {
                // An OK answer with no details is treated as none of the requested IDs being found
                // for this type. It is reported with the product-not-found message, and the type
                // and IDs are logged for comparison.
                if (null == skuDetailsList || skuDetailsList.size() == 0) {
                    String errMsg = getErrorMessage("r1_gp_product_id_not_exists");
                    LogHelper.e(LOG_TAG, "querySkuDetails success!! but not found the productIds！！！");
                    LogHelper.e(LOG_TAG, "querySkuDetails itemType=" + itemType);
                    LogHelper.e(LOG_TAG, "querySkuDetails skuList=" + StringUtils.valueOf(skuList));
                    listener.onFailure(10004, errMsg);
                } else {
                    listener.onSuccess(skuDetailsList);
                }
            }
        }
    }

    /**
     * 拉起内购支付flow, 会覆盖之前的skuDetails和purchaseListener
     *
     * @param activity         activity
     * @param skuDetails       skuDetails
     * @param productId        productId
     * @param serverGenerateId serverGenerateId
     * @param listener         listener
     */
    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails, final String productId, final String serverGenerateId,
                                   final ResultCallback<Purchase> listener) {
        // In-app path: the same as launchPurchaseFlowWithAccount with oldSku null, so no earlier
        // SKU is replaced.
        launchPurchaseFlowWithAccount(activity, skuDetails, null, productId, serverGenerateId, listener);
    }

    /**
     * 订阅类型的商品购买
     * @param activity
     * @param skuDetails
     * @param oldSku
     * @param productId
     * @param serverGenerateId
     * @param listener
     */
    public void launchPurchaseFlowWithAccount(final Activity activity, final SkuDetails skuDetails, final String oldSku, final String productId,
                                              final String serverGenerateId, final ResultCallback<Purchase> listener) {
        LogHelper.d(LOG_TAG, "Start launching in-app purchase flow.............");
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. activity:" + activity);
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. SkuDetails:" + StringUtils.valueOf(skuDetails));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. oldSku:" + StringUtils.valueOf(oldSku));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. orderId:" + StringUtils.valueOf(productId));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. accountId:" + StringUtils.valueOf(serverGenerateId));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. listener:" + listener);
        // The activity is dereferenced here, so it must be non-null; its application context is
        // stored for later tasks and messages.
        this.appContext = activity.getApplicationContext();
        // Both fields are overwritten on each launch, so results go to the listener of the most
        // recent launch, and handlePurchase compares against that launch's SKU.
        this.purchaseListener = listener;// 保存回调接口
        this.skuDetails = skuDetails;
        executeServiceRequest(appContext, new BillingTask(LAUNCH_FLOW_TASK_TAG) {
            @Override
            public void run() {
                if(null == billingClient){
                    LogHelper.e(LOG_TAG, "launchPurchaseFlow billingClient is null!");
                    purchaseListener.onFailure(10005, getErrorMessage("r1_gp_billing_exception"));
                    return;
                }
                LogHelper.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
                // productId becomes the developer ID and serverGenerateId the account ID of the
                // flow parameters; oldSku stays null for plain in-app purchases.
                BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setDeveloperId(productId).setAccountId(serverGenerateId).setOldSku(oldSku);
                BillingFlowParams billingFlowParams = params.build();
                // The outcome of the flow reaches purchaseListener later through
                // onPurchasesUpdated, not through this call.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * 消耗已拥有的商品
     *
     * @param context  context
     * @param allPurchases 消耗的商品信息
     * @param callback  消耗的结果，支持部分消耗失败的处理
     */
    public void consumePurchases(Context context, List<Purchase> allPurchases, ResultCallback<Map<String, Object>> callback) {
        LogHelper.i(LOG_TAG, context, allPurchases, callback);
        if (null != context) {
            this.appContext = context.getApplicationContext();
        }
        // 分别记录消耗成功和失败的商品
        HashMap<Purchase, BillingError> consumeFailMap = new HashMap<>();
        // These three collections are shared by every per-purchase consumption and fill as
        // responses arrive: onConsumeBatchFinished adds each purchase to the success list or the
        // failure map.
        ArrayList<Purchase> consumeSuccList = new ArrayList<>();
        HashMap<String, Object> consumeResultMap = new HashMap<>();

        // Only the purchase at the last index carries isLast, so the combined map is sent once,
        // when that purchase's response is processed. For three purchases, positions 0 and 1 pass
        // false and position 2 passes true. An empty list starts nothing, and the callback is
        // never called.
        for (int position = 0; position < allPurchases.size(); position++) {
            consumePurchaseBatch(context, allPurchases.get(position), consumeFailMap, consumeSuccList, consumeResultMap, position == allPurchases.size() - 1, callback);
        }
    }

    private void consumePurchaseBatch(Context context, final Purchase purchase, final HashMap<Purchase, BillingError> consumeFailMap, final ArrayList<Purchase> consumeSuccList, final HashMap<String, Object> consumeResultMap, final boolean isLast, final ResultCallback<Map<String, Object>> callback) {
        LogHelper.d(LOG_TAG, "Start consume purchase flow.............");
        LogHelper.d(LOG_TAG, "Consume purchase flow. purchase:" + StringUtils.valueOf(purchase));
        // A null entry goes straight to onConsumeBatchFinished with null values, which reports
        // through purchaseListener and records nothing for it.
        if(null == purchase){
            LogHelper.d(LOG_TAG, "Consume purchase flow. purchase is null!!!!");
            onConsumeBatchFinished(null, null,null, consumeFailMap, consumeSuccList, consumeResultMap, isLast, callback);
            return;
        }
        executeServiceRequest(context, new BillingTask(CONSUME_TASK_TAG) {
            @Override
            public void run() {
                if (null == billingClient) {
                    LogHelper.e(LOG_TAG, "consumeAsync billingClient is null!");
                    // A missing client is reported on purchaseListener rather than on the batch
                    // callback.
                    purchaseListener.onFailure(10006, getErrorMessage("r1_gp_consume_exception"));
                    return;
                }
                final BillingTask task = this;
                // Consumption is keyed by the purchase token; the developer payload is added only
                // when the purchase has a non-empty one.
                final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                // 有developerPayload时一并传入
                if (StringUtils.isNotEmpty(purchase.getDeveloperPayload())) {
                    consumeParams.setDeveloperPayload(purchase.getDeveloperPayload());
                }

                //callback for the consumeAsync method
                final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        LogHelper.d(LOG_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                        LogHelper.d(LOG_TAG, "Consume Purchase finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                        LogHelper.d(LOG_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                        // The enclosing task is passed on so that a retryable failure can run this
                        // purchase's consumption again, with the same shared collections and
                        // isLast flag.
                        onConsumeBatchFinished(billingResult, task, purchase, consumeFailMap, consumeSuccList, consumeResultMap, isLast, callback);
                    }
                };
                billingClient.consumeAsync(consumeParams.build(), consumeListener);
            }
        });
    }

    /**
     * 支持批量消耗
     * @param billingResult
     * @param task
     * @param purchase
     * @param consumeFailMap
     * @param consumeSuccList
     * @param consumeResultMap
     * @param isLast
     * @param callback
     */
    final void onConsumeBatchFinished(BillingResult billingResult, BillingTask task, Purchase purchase, HashMap<Purchase, BillingError> consumeFailMap, ArrayList<Purchase> consumeSuccList, HashMap<String, Object> consumeResultMap, boolean isLast,
                                      ResultCallback<Map<String, Object>> callback) {
        LogHelper.i(LOG_TAG, billingResult, purchase, consumeFailMap, consumeSuccList, consumeResultMap, isLast, callback);

        // A null purchase or result is reported on purchaseListener and not recorded; if isLast is
        // set, the batch callback is therefore not called.
        if(null == purchase || null == billingResult){
            LogHelper.e(LOG_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            purchaseListener.onFailure(10006, getErrorMessage("r1_gp_consume_exception"));
            return;
        }
        //客户端在请求失败的情况下进行重试
        if(retryIfNeeded(task, billingResult)){
            // The retry runs the same task again, and its listener returns here later with the
            // same collections, so this attempt adds nothing.
            return;
        }

        // Success adds the purchase to the list; failure maps it to the BillingError for its
        // response code.
        if (isResultOk(billingResult)) {
            consumeSuccList.add(purchase);
        } else {
            consumeFailMap.put(purchase, BillingError.fromCode(billingResult.getResponseCode()));
        }
        // 最后一个商品消耗完成后返回结果
        if (isLast) {
            // The result map holds the failure map under "consume_fail_map" and the success list
            // under "consume_succ_list". It is delivered through onSuccess even when some or all
            // purchases failed.
            consumeResultMap.put("consume_fail_map", consumeFailMap);
            consumeResultMap.put("consume_succ_list", consumeSuccList);
            callback.onSuccess(consumeResultMap);
        }
    }

    /**
     * 单个消耗已拥有商品
     *
     * @param context
     * @param purchase
     * @param callback
     */
    public void consumePurchase(Context context, final Purchase purchase, final ResultCallback<Purchase> callback) {
        LogHelper.d(LOG_TAG, "Start consume purchase flow.............");
        LogHelper.d(LOG_TAG, "Consume purchase flow. purchase:" + StringUtils.valueOf(purchase));
        if(null == purchase){
            LogHelper.d(LOG_TAG, "Consume purchase flow. purchase is null!!!!");
            // A null purchase is answered through onConsumeFinished, which reports
            // ErrorConstants.BILLING_ERROR to this callback.
            onConsumeFinished(null, null, null, callback);
            return;
        }
        if (null != context) {
            this.appContext = context.getApplicationContext();
        }

        // Same steps as the batch version, but the result goes to this method's callback along
        // with the consumed purchase.
        executeServiceRequest(context, new BillingTask(CONSUME_TASK_TAG) {
            @Override
            public void run() {
                if (null == billingClient) {
                    LogHelper.e(LOG_TAG, "consumeAsync billingClient is null!");
                    purchaseListener.onFailure(10006, getErrorMessage("r1_gp_consume_exception"));
                    return;
                }
                final BillingTask task = this;
                final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                // 有developerPayload时一并传入
                if (StringUtils.isNotEmpty(purchase.getDeveloperPayload())) {
                    consumeParams.setDeveloperPayload(purchase.getDeveloperPayload());
                }

                /**
                 * callback for the consumeAsync method
                 */
                final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        LogHelper.d(LOG_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                        LogHelper.d(LOG_TAG, "Consume Purchase finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                        LogHelper.d(LOG_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                        onConsumeFinished(billingResult, task, purchase, callback);
                    }
                };
                billingClient.consumeAsync(consumeParams.build(), consumeListener);
            }
        });
    }


    private void onConsumeFinished(BillingResult billingResult, BillingTask task, Purchase purchase, ResultCallback<Purchase> callback) {
        LogHelper.i(LOG_TAG, billingResult, purchase, callback);
        // Null input maps to ErrorConstants.BILLING_ERROR's code and message, and a non-OK result
        // maps through BillingError.fromCode, so this callback gets those codes rather than 10006.
        if(null == purchase || null == billingResult){
            LogHelper.e(LOG_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            BillingError error = ErrorConstants.BILLING_ERROR;
            callback.onFailure(error.getCode(), error.getMessage());
            return;
        }
        //客户端在请求失败的情况下进行重试
        if(retryIfNeeded(task,billingResult)){
            // A re-run is already queued, so the callback is answered from that attempt instead of
            // this one.
            return;
        }

        if (isResultOk(billingResult)) {
            callback.onSuccess(purchase);
        } else {
            BillingError error = BillingError.fromCode(billingResult.getResponseCode());
            callback.onFailure(error.getCode(), error.getMessage());
        }
    }


    /**
     * 同步判断是否支持订阅
     * @return
     */
    @Deprecated
    private boolean areSubscriptionsSupported() {
        // Builds a client from appContext when none exists, without connecting it, and asks
        // synchronously about subscription support; only response code 0 counts as supported.
        if (null == billingClient) {
            if(appContext == null){
                return false;
            }
            billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(this).build();
        }
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != 0) {
            LogHelper.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == 0;
    }

    /**
     * 判断是否支持订阅
     *
     * @param context  context
     * @param callback 回调接口，判断接口是否支持
     */
    public void checkSubscriptionsSupported(Context context, final ResultCallback<Integer> callback) {
        if (null != context) {
            this.appContext = context.getApplicationContext();
        }
        // The feature check runs inside a task so that it follows a connection. Code 0 gives
        // SUCCESS_CODE, and any other code gives a 10003 failure labelled with that code.
        executeServiceRequest(context, new BillingTask(SUBS_SUPPORT_TASK_TAG) {
            @Override
            public void run() {
                if (null == billingClient) {
                    LogHelper.e(LOG_TAG, "isSubscriptionsSupported billingClient is null!");
                    callback.onFailure(10003, getErrorMessage("r1_gp_init_exception"));
                    return;
                }
                BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if (null == billingResult) {
                    LogHelper.e(LOG_TAG, "isSubscriptionsSupported return billingResult is null!!!");
                    callback.onFailure(10003, getErrorMessage("r1_gp_init_exception"));
                    return;
                }
                LogHelper.w(LOG_TAG, "isSubscriptionsSupported response: " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() != 0) {
                    String errMsg = BillingError.getMessageByCode(billingResult.getResponseCode());
                    errMsg = "[" + billingResult.getResponseCode() + "]:" + errMsg;
                    LogHelper.e(LOG_TAG, "isSubscriptionsSupported failed!!! msg=" + errMsg);
                    callback.onFailure(10003, errMsg);
                } else {
                    callback.onSuccess(SUCCESS_CODE);
                }
            }
        });
    }

    /**
     * 查询多个遗漏列表商品详情
     *
     * @param context  context
     * @param itemType 商品类型
     * @param skuList  商品列表
     * @param callback callback
     */
    public void querySkuDetailsWithRetry(Context context, final String itemType, final List<String> skuList, final ResultCallback<List<SkuDetails>> callback) {
        if (null != context) {
            this.appContext = context.getApplicationContext();
        }
        executeServiceRequest(context, new BillingTask(QUERY_PRODUCTLIST_TASK_TAG) {
            @Override
            public void run() {
                // retry=true sends a missing client through the retry path, and the tag
                // QUERY_PRODUCTLIST_TAG keeps its count separate from querySkuDetails.
                executeSkuDetailsQuery(this, true, skuList, itemType, callback);
            }
        });
    }

    /**
     * 已连接时直接执行任务，否则先建立连接，连接完成后再执行任务
     *
     * @param runnable 待执行任务
     */
    private void executeServiceRequest(Context context, final BillingTask runnable) {
        LogHelper.i(LOG_TAG, "executeServiceRequest context = " + context + " isServiceConnected = " + serviceConnected + " billingClient.isReady = " + (null == billingClient ? "false" : String.valueOf(billingClient.isReady())));
        LogHelper.i(LOG_TAG, "executeServiceRequest runnable = " + ((runnable == null) ? "NULL" : runnable.getTag()));
        // All three conditions must hold for the task to run at once. Otherwise it waits for a new
        // connection and runs from onBillingSetupFinished, even if that setup fails.
        if (null != billingClient && serviceConnected && billingClient.isReady()) {
            // When connected, the task runs synchronously on the caller's thread.
            runnable.run();
        } else {
            if(null==billingClient && context!=null){
                // A client is built from the given context only when none exists; an existing but
                // disconnected client is reconnected as it is.
                billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            }
            startConnection(runnable);
        }
    }

    /**
     * 验证收据签名，防止信息被篡改
     * @param originalJson
     * @param signature
     * @return
     */
    private boolean verifyPurchaseSignature(String originalJson, String signature) {
        // 未配置公钥时跳过校验
        if (StringUtils.isEmpty(publicKey)) {
            // With no key, as before initialize or after destroy, every purchase passes this
            // check.
            return true;
        }
        try {
            // PurchaseValidator decides validity. An IOException counts as a failed check, so the
            // purchase is reported as a failure.
            return PurchaseValidator.verifyPurchase(publicKey, originalJson, signature);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e(LOG_TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * 释放BillingManager持有的资源
     * 主要用来重置标志位,终止BC所有的service连接
     */
    public void destroy() {
        LogHelper.d(LOG_TAG, "Destroying the manager.");
        // Clearing the counts gives each task tag and code a fresh single retry once the manager
        // is set up again.
        retryCounts.clear();
        serviceConnected = false;
        publicKey = "";
        skuDetails = null;
        purchaseListener = null;
        // endConnection is called only on a ready client, but the reference is dropped either way,
        // so the next request must build a new client from a context.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
        appContext = null;
    }

    /**
     * 根据资源key获取错误信息，失败时返回默认信息
     */
    private String getErrorMessage(String key) {
        // An empty key or a missing context returns the same fixed text that the exception path
        // below uses.
        if(TextUtils.isEmpty(key) || null == appContext){
            return "Error during purchase";
        }
        String errMsg;
        try {
            // ResourceUtils looks the key up against appContext; if it throws, the fixed default
            // text is returned instead.
            errMsg = ResourceUtils.getString(appContext, key);
        } catch (Exception e) {
            errMsg = "Error during purchase";
            LogHelper.e(LOG_TAG, ExceptionUtils.getStackTraceString(e));
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * 判断系统返回码  billingResult && responseCode 
     * @param result BillingResult
     */
    public boolean isResultOk(BillingResult result){
        // Response code 0 is the library's OK code, and a null result counts as not OK.
        return (null != result && result.getResponseCode() == 0);
    }

    private boolean isRetryableError(BillingResult billingResult) {
        if (null != billingResult){
            int code = billingResult.getResponseCode();
            // Only -1 and the internal -101 are retryable; every other code goes straight to the
            // failure path.
            if(code == INTERNAL_ERROR_CODE || code == -1){
                return true;
            }
        }
        return false;
    }

    private void recordRetry(String tag, int error) {
        // android.util.Pair compares by its elements, so a new Pair with the same tag and code
        // finds the existing count. The first failure stores 1, and each later one adds 1.
        Pair<String, Integer> key = new Pair<>(tag, error);
        if (!retryCounts.containsKey(key)) {
            retryCounts.put(key, 1);
            return;
        }
        int current = retryCounts.get(key);
        retryCounts.put(key, current + 1);
    }

    private boolean shouldRetry(BillingResult billingResult, String tag) {
        if(billingResult == null){
            return false;
        }
        Pair<String, Integer> key = new Pair<>(tag, billingResult.getResponseCode());
        // A retry is allowed only while the count for this tag and code is absent or below 1,
        // which limits each pair to one retry until destroy clears the map. Example: the first -1
        // on CONSUME_TASK has no entry, so this returns true; once recordRetry has stored 1, a
        // second -1 returns false.
        return isRetryableError(billingResult) && (!retryCounts.containsKey(key) || retryCounts.get(key) < 1);
    }

    /**
     * 判断是否需要重试
     * @param task
     * @param billingResult
     * @return
     */
    private boolean retryIfNeeded(final BillingTask task, BillingResult billingResult){
        // A null task, a null or non-retryable result, or a used-up retry returns false, and the
        // caller then reports the result itself.
        if(null == task || !shouldRetry(billingResult, task.getTag())){
            return false;
        }
        // The count is recorded before the re-run so that the re-run's result sees the retry as
        // used; the task is then queued again through executeServiceRequest, which reconnects
        // first if needed.
        recordRetry(task.getTag(), billingResult.getResponseCode());
        LogHelper.w(LOG_TAG, "[" + task.getTag() +"] meet " + billingResult.getDebugMessage() +" error! , retry 1 time.");
        executeServiceRequest(appContext, task);
        return true;
    }

    /**
     * 代理IInAppBillingService 接口，为getBuyIntent等接口注入developerPayload
     */
    @Deprecated
    public void hookBillingService(Object stub, final String developerPayload) {
        // Reads the private field named mService from the given stub by reflection and swaps in a
        // dynamic proxy for IInAppBillingService that forwards to the original object.
        Class<?> stubClass = stub.getClass();
        try {
            Field mService = stubClass.getDeclaredField("mService");
            mService.setAccessible(true);
            final Object target = mService.get(stub);
            // The proxy uses IInAppBillingService's own class loader and implements only that
            // interface; every call ends up on the target saved above.
            Object proxy = Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(), new Class[]{IInAppBillingService.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String methodName = method.getName();
                    // For the three buy-intent methods the payload replaces one argument: index 4
                    // for getBuyIntent and getBuyIntentExtraParams, index 5 for
                    // getBuyIntentToReplaceSkus.
                    if ("getBuyIntent".equals(methodName)) {
                        Object[] newArgs = copyArgs(args);
                        newArgs[4] = developerPayload;
                        return invokeWithFallback(proxy, method, args, newArgs);
                    } else if ("getBuyIntentExtraParams".equals(methodName)) {
                        Object[] newArgs = copyArgs(args);
                        newArgs[4] = developerPayload;
                        return invokeWithFallback(proxy, method, args, newArgs);
                    } else if ("getBuyIntentToReplaceSkus".equals(methodName)) {
                        Object[] newArgs = copyArgs(args);
                        newArgs[5] = developerPayload;
                        return invokeWithFallback(proxy, method, args, newArgs);
                    } else {
                        // Every other method passes through unchanged.
                        return method.invoke(target, args);
                    }
                }
                private Object invokeWithFallback(Object proxy, Method method, Object[] args, Object[] newArgs) throws Throwable {
                    // The altered arguments are tried first; if that call throws, it is made again
                    // with the original arguments, which copyArgs left untouched.
                    try {
                        return method.invoke(target, newArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return method.invoke(target, args);
                    }
                }
                /**
                 * 浅拷贝参数数组
                 * @param args
                 * @return
                 */
                private Object[] copyArgs(Object[] args) {
                    if (args == null || args.length == 0) {
                        return args;
                    }
                    // A shallow copy is enough because only one slot is replaced; the elements
                    // themselves are shared with the original array.
                    return Arrays.copyOf(args, args.length);
                }
            });
            // The field is replaced only after the proxy is built, so a reflection failure above
            // leaves the stub as it was; each exception is only printed.
            mService.set(stub, proxy);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
