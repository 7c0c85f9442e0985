package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingError;

/**
 * How consuming one purchase ended: BillingError.OK when it was consumed.
 */
public class ConsumeResult {

    /**
     * PurchaseFlow never leaves this null: it stores OK where the store reported no failure.
     */
    private final BillingError error;

    public ConsumeResult(BillingError error) {
        this.error = error;
    }

    public BillingError getError() {
        return error;
    }
}
