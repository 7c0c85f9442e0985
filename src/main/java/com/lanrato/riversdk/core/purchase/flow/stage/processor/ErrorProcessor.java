package com.lanrato.riversdk.core.purchase.flow.stage.processor;

import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;

import java.util.Map;

/**
 * Turns a store's error message into the text that the player reads.
 */
public interface ErrorProcessor {

    /**
     * Fills the dialog builder in place; params carries the message under "msg".
     */
    void process(PurchaseErrorTipDialog.Builder dialogBuilder, int originalCode, Map<String, String> params);
}
