/*
 * Stand-in for Google Play's billing library (com.android.billingclient.api), written from
 * BillingManager's calls; not the library itself. See README.md.
 */
package com.android.billingclient.api;

/**
 * Unlike Play's builder, build returns one shared object, so later setters change results already
 * built.
 */
public class BillingResult {

    private int responseCode;

    private String debugMessage = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static class Builder {

        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            result.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
