package com.lanrato.riversdk.core.purchase.model;

import android.os.Bundle;

/**
 * What the game asks to buy: the purchase's Bundle (productId, cpOrderId, role and server).
 */
public class PurchaseInfo {

    private final Bundle params;

    public PurchaseInfo(Bundle params) {
        this.params = params;
    }

    public String getProductId() {
        // Null when the Bundle has no productId or holds it as another type.
        return params.getString("productId");
    }
}
