package com.lanrato.riversdk.core.purchase.flow.stage.processor;

import android.content.Context;

import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;

import java.util.Map;

/**
 * ONE store has no text table of its own, so its message goes to the dialog unchanged.
 */
public class OneStoreErrorProcessor implements ErrorProcessor {

    public OneStoreErrorProcessor(Context context) {
    }

    @Override
    public void process(PurchaseErrorTipDialog.Builder dialogBuilder, int originalCode, Map<String, String> params) {
        // Title, type and action text stay as they were; a missing "msg" gives a null message.
        dialogBuilder.message = params.get("msg");
    }
}
