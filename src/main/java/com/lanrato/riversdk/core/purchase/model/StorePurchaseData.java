package com.lanrato.riversdk.core.purchase.model;

import com.android.billingclient.api.Purchase;

/**
 * A purchase as the store answered it.
 */
public class StorePurchaseData {

    private final Purchase purchase;

    public StorePurchaseData(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        // Its sku and purchase token are what the server is asked to deliver.
        return purchase;
    }
}
