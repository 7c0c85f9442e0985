package com.lanrato.riversdk.core.purchase.model;

/**
 * A purchase's product and the order that the server made for it.
 */
public class PurchaseRequest {

    private final PurchaseProductDetails productDetails;

    /**
     * Made by the server before the store opens, and returned to the game on success.
     */
    private final String orderId;

    public PurchaseRequest(PurchaseProductDetails productDetails, String orderId) {
        this.productDetails = productDetails;
        this.orderId = orderId;
    }

    public PurchaseProductDetails getProductDetails() {
        return productDetails;
    }

    public String getOrderId() {
        return orderId;
    }
}
