/*
 * Stand-in for Google Play's billing library (com.android.billingclient.api), written from
 * BillingManager's calls; not the library itself. See README.md.
 */
package com.android.billingclient.api;

/**
 * Unlike Play's builder, this drops the account, developer and old SKU values, keeping only
 * SkuDetails.
 */
public class BillingFlowParams {

    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setDeveloperId(String developerId) {
            return this;
        }

        public Builder setAccountId(String accountId) {
            return this;
        }

        public Builder setOldSku(String oldSku) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
