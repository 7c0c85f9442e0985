/*
 * Stand-in for Google Play's billing library (com.android.billingclient.api), written from
 * BillingManager's calls; not the library itself. See README.md.
 */
package com.android.billingclient.api;

/**
 * A product on sale.
 */
public class SkuDetails {

    private final String sku;

    private final String type;

    /**
     * This stub builds from sku and type, while the library's SkuDetails is built from the
     * product's JSON.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + "}";
    }
}
