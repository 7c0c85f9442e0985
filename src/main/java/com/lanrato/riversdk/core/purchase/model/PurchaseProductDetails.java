package com.lanrato.riversdk.core.purchase.model;

import com.android.billingclient.api.SkuDetails;

/**
 * The store's details of the product being bought.
 */
public class PurchaseProductDetails {

    private final SkuDetails skuDetails;

    public PurchaseProductDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        // launchPurchaseFlow needs these details to open the store's purchase screen.
        return skuDetails;
    }
}
