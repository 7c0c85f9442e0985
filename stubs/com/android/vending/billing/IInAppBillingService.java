/*
 * Stand-in for Google Play's in-app billing service interface, with only the buy-intent call that
 * the billing stand-in's client makes; not the store itself. See README.md.
 */
package com.android.vending.billing;

import android.os.Bundle;

/**
 * Unlike the AIDL interface, getBuyIntent here declares no RemoteException.
 */
public interface IInAppBillingService {

    /**
     * Asks the store for a purchase of sku; developerPayload rides on the purchase. The answer
     * holds RESPONSE_CODE and, for a purchase made, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
}
