/*
 * Rewrites the error text of a purchase callback into a user-facing message and, unless silent,
 * shows it in an error tip dialog. resolveResultCode runs optimizeMessage before the base
 * resolution: parseMessage may swap in a localized prefix from the two codes found in params
 * "msg", a platform ErrorProcessor then refines the dialog builder and text, the final "msg"
 * becomes the dialog body, and the original status code is written back. The processor is created
 * lazily and cached in a field.
 */
package com.lanrato.riversdk.core.purchase.flow.stage;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.handler.CallbackHandler;
import com.lanrato.riversdk.core.callback.handler.CallbackMessage;
import com.lanrato.riversdk.core.purchase.flow.stage.processor.ErrorProcessor;
import com.lanrato.riversdk.core.purchase.flow.stage.processor.GpErrorProcessor;
import com.lanrato.riversdk.core.purchase.flow.stage.processor.OneStoreErrorProcessor;
import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;
import com.lanrato.riversdk.core.util.MessageParser;

import java.util.List;
import java.util.Map;

/**
 * 优化回调中的错误信息 <br/>
 */
public class OptimizeMsgStage extends CallbackHandler {

    private static final String TAG = "OptimizeMsgStage";

    /**
     * When true, showDialog returns early, so the text is still rewritten but no dialog appears.
     */
    private boolean silent;

    /**
     * Copied into every dialog builder; how it is used is up to PurchaseErrorTipDialog.
     */
    private int mode;

    private ErrorProcessor processor;

    public OptimizeMsgStage(Activity activity, int mode, boolean silent, CallbackHandler next) {
        super(activity, next);
        this.mode = mode;
        this.silent = silent;
    }

    @Override
    protected int resolveResultCode(CallbackMessage msg) {
        // Rewriting comes first so the base resolution sees the updated params.
        optimizeMessage(msg);
        return super.resolveResultCode(msg);
    }

    private void optimizeMessage(CallbackMessage msg) {
        PurchaseErrorTipDialog.Builder dialogBuilder = new PurchaseErrorTipDialog.Builder();
        dialogBuilder.mode = mode;
        dialogBuilder.type = PurchaseErrorTipDialog.Type.GENGERAL;
        CallbackMessage.Payload payload = msg.getPayload();
        int originalCode = payload.getStatusCode();
        Map<String, String> params = payload.getParams();
        String originalMsg = params.get("msg");
        LogHelper.w(TAG, "onProcess originalCode:" + originalCode + " originalMsg:" + originalMsg);

        // Order matters: parseMessage runs before the processor so the processor sees any
        // rewritten text, and the dialog message is read afterwards so it reflects both rewrites.
        parseMessage(dialogBuilder, params);
        ErrorProcessor processer = getErrorProcessor(activity.getApplicationContext(), payload.getPlatform());
        processer.process(dialogBuilder, originalCode, params);
        dialogBuilder.message = params.get("msg");
        showDialog(dialogBuilder);
        // Status code is written back unchanged; only the params map, modified in place, carries
        // the changes.
        applyStatus(originalCode, params, payload);
    }

    private void parseMessage(PurchaseErrorTipDialog.Builder dialogBuilder, Map<String, String> params) {
        List<String> patternMatchRet = MessageParser.parseCodeList(params.get("msg"));
        // No recognizable code list leaves both the text and the title untouched.
        if (patternMatchRet == null) {
            return;
        }
        String platformCode = patternMatchRet.get(0);
        String vendorCode = patternMatchRet.get(1);
        int logicalCode;
        try {
            logicalCode = Integer.parseInt(vendorCode);
            int patformCodeInt = Integer.parseInt(platformCode);
            String msgPrefix = null;

            // 10001: network error, 10000: purchase error
            if (logicalCode == 10001) {
                msgPrefix = ResourceUtils.getString(activity, "r1_network_error");
            } else if (logicalCode == 10000) {
                if (isDisplayableCode(patformCodeInt)) {
                    msgPrefix = ResourceUtils.getString(activity, "r1_gp_purchase_error");
                }
            }
            // Example: platform 20070 with vendor 10000 gets no prefix because isDisplayableCode
            // rejects it, so the text stays but the title becomes the purchase-tips string;
            // platform 3 with vendor 10000 becomes "[3][10000]" plus the purchase-error string.
            if (StringUtils.isNotEmpty(msgPrefix)) {
                params.put("msg", "[" + patformCodeInt + "][" + logicalCode + "]" + msgPrefix);
            }
            if (patformCodeInt == 20070) {
                dialogBuilder.title = ResourceUtils.getString(activity, "r1_purchase_tips");
            }
        } catch (Exception e) {
            // Parse failures, including a list shorter than two entries, land here and leave the
            // message as it was.
            e.printStackTrace();
        }
    }

    private boolean isDisplayableCode(int platformCode) {
        // 20070 和取消(-1) 不显示
        return platformCode != 20070
                && platformCode != -1;
    }

    private void showDialog(PurchaseErrorTipDialog.Builder dialogBuilder) {
        if (silent) {
            return;
        }
        // A gone activity is replaced by the current one, and the replacement stays in the field
        // for later calls.
        if (!ActivityUtils.isAvailable(activity)) {
            activity = RiverSDKApplicationProxy.getCurrentActivity();
        }
        PurchaseErrorTipDialog.showDialog(activity, dialogBuilder);
    }

    private void applyStatus(int statusCode, Map<String, String> params, CallbackMessage.Payload payload) {
        payload.setStatusCode(statusCode);
        payload.setParams(params);
    }

    /**
     * Built from the platform of the first message and reused for all later ones.
     */
    public ErrorProcessor getErrorProcessor(Context context, String platform) {
        if (processor == null) {
            processor = new ProcesserFactory().getProcesser(context, platform);
        }
        return processor;
    }

    private static class ProcesserFactory {
        public ErrorProcessor getProcesser(Context context, String platform) {
            // Only the exact string "oneStore" selects the OneStore processor; null or any other
            // value gets the Google Play one.
            if ("oneStore".equals(platform)) {
                return new OneStoreErrorProcessor(context);
            } else { // default google play
                return new GpErrorProcessor(context);
            }
        }
    }

}
