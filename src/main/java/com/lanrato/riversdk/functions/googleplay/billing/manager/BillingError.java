/*
 * Maps the billing library's integer response codes to constants with an English text each;
 * ConsumeResult uses OK for a consumed purchase.
 */
package com.lanrato.riversdk.functions.googleplay.billing.manager;

/**
 * A response code of the billing library, with its text.
 */
public enum BillingError {

    /**
     * Codes run from -3 to 8, plus -101; each code belongs to one constant, so fromCode's first
     * match is the only one.
     */
    SERVICE_TIMEOUT(-3, "The request timed out before Google Play answered."),
    FEATURE_NOT_SUPPORTED(-2, "The feature is not supported by the Play Store on this device."),
    SERVICE_DISCONNECTED(-1, "The Play Store service is not connected."),
    OK(0, "Success."),
    USER_CANCELED(1, "The user canceled the purchase."),
    SERVICE_UNAVAILABLE(2, "The network connection is down."),
    BILLING_UNAVAILABLE(3, "Billing is not available for the type requested."),
    ITEM_UNAVAILABLE(4, "The product is not available for purchase."),
    DEVELOPER_ERROR(5, "The call's arguments are not valid."),
    ERROR(6, "A fatal error occurred during the call."),
    ITEM_ALREADY_OWNED(7, "The item is already owned."),
    ITEM_NOT_OWNED(8, "The item is not owned."),
    INTERNAL_ERROR(-101, "An internal error occurred.");

    private final int code;

    private final String message;

    BillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The error of that code, the general error for a code the library doesn't have.
     */
    public static BillingError fromCode(int code) {
        // A linear search over all constants: fromCode(7) gives ITEM_ALREADY_OWNED, and
        // fromCode(9), which no constant has, gives ErrorConstants.BILLING_ERROR.
        for (BillingError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return ErrorConstants.BILLING_ERROR;
    }

    public static String getMessageByCode(int code) {
        // getMessageByCode(1) gives "The user canceled the purchase."
        return fromCode(code).getMessage();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
