/*
 * Stand-in for Google Play's billing library (com.android.billingclient.api), written from
 * BillingManager's calls; not the library itself. See README.md.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * The payload is dropped here, while the library's builder keeps it.
         */
        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
