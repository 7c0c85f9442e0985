/*
 * Defines the callback surface of a purchase flow as empty hooks, so subclasses override only the
 * steps they care about. Steps come in Start/End pairs for init, product query, purchase query,
 * order id, in-app purchase, delivery and consumption, and each End hook gets an int result code
 * with that step's outputs. EMPTY_LISTENER ignores every event, and toCreator adapts an existing
 * listener to the ListenerCreator factory interface.
 */
package com.lanrato.riversdk.core.purchase.flow;

import com.lanrato.riversdk.core.purchase.model.ConsumeResult;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

public abstract class PurchaseListener {

    /**
     * Anonymous subclass with no overrides, for places that need a non-null listener but no
     * reaction.
     */
    public static final PurchaseListener EMPTY_LISTENER = new PurchaseListener() {
    };

    /**
     * The returned creator hands back the same captured instance on every create() call instead of
     * building a new listener.
     */
    static ListenerCreator toCreator(final PurchaseListener listener) {
        return new ListenerCreator() {
            @Override
            public PurchaseListener create() {
                return listener;
            }
        };
    }

    public interface ListenerCreator {
        PurchaseListener create();
    }

    public void initStart(PurchaseInfo info) {
    }

    public void initEnd(int resultCode, PurchaseInfo info) {
    }

    public void queryProductStart(PurchaseInfo info) {
    }

    public void queryProductEnd(int resultCode, PurchaseProductDetails productDetails) {
    }

    public void queryPurchaseStart(PurchaseInfo info) {
    }

    public void queryPurchaseEnd(int resultCode, List<StorePurchaseData> purchases) {
    }

    public void getOrderIdStart(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails) {
    }

    public void getOrderIdEnd(int resultCode, PurchaseRequest request) {
    }

    public void inAppPurchaseStart(PurchaseRequest request) {
    }

    public void inAppPurchaseEnd(int resultCode, StorePurchaseData purchaseData) {
    }

    public void deliverStart(List<StorePurchaseData> purchases) {
    }

    public void deliverEnd(int resultCode, List<StorePurchaseData> successPurchases, List<StorePurchaseData> failedPurchases) {
    }

    public void consumeStart(List<StorePurchaseData> purchases) {
    }

    public void consumeEnd(int resultCode, List<StorePurchaseData> purchases, Map<StorePurchaseData, ConsumeResult> result) {
    }

}
