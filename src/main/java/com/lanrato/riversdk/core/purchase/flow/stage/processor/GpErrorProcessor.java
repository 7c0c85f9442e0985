/*
 * Turns billing response codes embedded in a purchase message into localized text for the error
 * dialog. process splits the message into platform code, vendor code and trailing detail, then
 * either switches the dialog to the missing-permission variant for code 6 with a "data is null"
 * detail, or looks up a resource name in STRING_RES_BY_CODE and rewrites params "msg" as
 * "[platform][vendor]" plus that string.
 */
package com.lanrato.riversdk.core.purchase.flow.stage.processor;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;
import com.lanrato.riversdk.core.util.MessageParser;

import java.util.List;
import java.util.Map;

public class GpErrorProcessor implements ErrorProcessor {

    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * Codes not listed make get return null, which leaves the message unchanged.
     */
    public static SparseArray<String> STRING_RES_BY_CODE;

    static {
        STRING_RES_BY_CODE = new SparseArray<String>(1 << 4);
        STRING_RES_BY_CODE.put(-3, "r1_gp_service_disconnect");
        STRING_RES_BY_CODE.put(-2, "r1_gp_purchase_error");
        STRING_RES_BY_CODE.put(-1, "r1_gp_service_disconnect");
        // 在底层BillingResponseCode.USER_CANCELED
        STRING_RES_BY_CODE.put(1, "r1_gp_user_canceled");
        STRING_RES_BY_CODE.put(2, "r1_gp_service_disconnect");
        STRING_RES_BY_CODE.put(3, "r1_gp_service_unavailable");
        STRING_RES_BY_CODE.put(4, "r1_gp_item_unavailable");
        STRING_RES_BY_CODE.put(5, "r1_gp_purchase_error");
        STRING_RES_BY_CODE.put(6, "r1_gp_purchase_error");
        STRING_RES_BY_CODE.put(7, "r1_gp_item_already_owned");
        STRING_RES_BY_CODE.put(8, "r1_gp_item_not_owned");
    }

    private Context context;

    public GpErrorProcessor(Context context) {
        // Holds the application context so the processor does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void process(PurchaseErrorTipDialog.Builder dialogBuilder, int originalCode, Map<String, String> params) {
        String originalMsg = params.get("msg");
        List<String> patternMatchRet = MessageParser.parseCodeList(originalMsg);
        if (patternMatchRet == null) {
            // Without a code list the raw text becomes the dialog body as is.
            dialogBuilder.message = originalMsg;
            return;
        }
        String platformCode = patternMatchRet.get(0);
        String vendorCode = patternMatchRet.get(1);
        String appendMsg = patternMatchRet.get(2);
        // -127 is the sentinel checked below; a non-numeric vendor code leaves it in place and
        // ends processing.
        int logicalCode = -127;
        try {
            logicalCode = Integer.parseInt(vendorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Illegal status code
        if (logicalCode == -127) return;

        // Checked before the table lookup so this case gets the permission dialog with an activate
        // action instead of the generic purchase-error text.
        if (logicalCode == 6
                && appendMsg != null && appendMsg.contains("data is null")) {
            params.put("msg", "[" + platformCode + "][" + logicalCode + "]"
                    + ResourceUtils.getString(context, "r1_gp_store_lack_of_perm"));
            dialogBuilder.type = PurchaseErrorTipDialog.Type.GOOGLE_LACK_PERM;
            dialogBuilder.actionText = ResourceUtils.getString(context, "r1_goto_activate");
            return;
        }

        String resName = STRING_RES_BY_CODE.get(logicalCode);
        if (StringUtils.isEmpty(resName)) return;

        // Example: "[3][7]" followed by the already-owned string; if that string resolves empty,
        // the trailing detail from the original message is used instead.
        String replaceMsg = ResourceUtils.getString(context, resName);
        params.put("msg", "[" + platformCode + "][" + logicalCode + "]"
                + (TextUtils.isEmpty(replaceMsg) ? appendMsg : replaceMsg));
    }

}
