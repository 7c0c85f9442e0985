/*
 * Names the general BillingError; tests expect unknown codes to map to it.
 */
package com.lanrato.riversdk.functions.googleplay.billing.manager;

public class ErrorConstants {

    /**
     * The general billing error.
     */
    public static final BillingError BILLING_ERROR = BillingError.ERROR;
}
