/*
 * Maps a purchase callback's raw status code to a normalized status before passing the message on.
 * Code 1 stays success, -1 and 20070 become -1, and any other code is classified by a platform
 * UnitedHandler or falls back to 0. Along the way it fills in a default message and records the
 * raw code and text as errorCode and errorMsg. The handler is cached after first use.
 */
package com.lanrato.riversdk.core.purchase.flow.stage;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.handler.CallbackHandler;
import com.lanrato.riversdk.core.callback.handler.CallbackMessage;
import com.lanrato.riversdk.core.purchase.flow.stage.handler.GoogleUnitedHandler;
import com.lanrato.riversdk.core.purchase.flow.stage.handler.OneStoreUnitedHandler;
import com.lanrato.riversdk.core.purchase.flow.stage.handler.UnitedHandler;

import java.util.HashMap;
import java.util.Map;

public class UnitedStatusCodeStage extends CallbackHandler {

    private static final String TAG = "UnitedStatusCodeStage";

    private UnitedHandler handler;

    public UnitedStatusCodeStage(Activity ctx, CallbackHandler next) {
        super(ctx, next);
    }

    @Override
    protected int resolveResultCode(CallbackMessage msg) {
        CallbackMessage.Payload payload = msg.getPayload();
        int originalCode = payload.getStatusCode();
        Map<String, String> params = payload.getParams();
        // Missing params are replaced with a fresh map, which applyStatus later attaches to the
        // payload so later stages find it.
        if (params == null) {
            params = new HashMap<String, String>(1 << 3);
        }
        String message = getMessage(originalCode, params);
        LogHelper.w(TAG, "onProcess originalCode:" + originalCode + " originalMsg:" + message);

        // Success also sets msg.code to 10000 and skips recording errorCode and errorMsg.
        if (originalCode == 1) {
            msg.code = 10000;
            applyStatus(1, params, payload);
            return super.resolveResultCode(msg);
        }

        // Recorded before any prefixing, so errorMsg keeps the unprefixed text.
        params.put("errorCode", String.valueOf(originalCode));
        params.put("errorMsg", message);

        // -1 and 20070 are both reported as -1
        if (originalCode == -1 ||
                originalCode == 20070) {
            // Example: code 20070 with text "X" ends with msg "[20070][10000]X" and status -1.
            prefixMessage(originalCode, "[10000]" + message, params);
            applyStatus(-1, params, payload);
            return super.resolveResultCode(msg);
        }

        // A handler returning true has already rewritten the payload itself; false falls back to
        // the generic prefix and status 0.
        if (!getUnitedHandler(payload.getPlatform()).handle(payload)) {
            prefixMessage(originalCode, "[10000]" + message, params);
            applyStatus(0, params, payload);
        }

        return super.resolveResultCode(msg);
    }

    private String getMessage(int originalCode, Map<String, String> params) {
        String originalMsg = params.get("msg");
        // Only an empty or absent message is replaced, and the replacement is stored back into
        // params so later readers see it.
        if (StringUtils.isEmpty(originalMsg)) {
            if (originalCode == -1) {
                originalMsg = ResourceUtils.getString(activity, "r1_gp_user_canceled");
            } else if (originalCode == 1) {
                originalMsg = "SUCCESS";
            } else {
                originalMsg = ResourceUtils.getString(activity, "r1_gp_purchase_error");
            }
            params.put("msg", originalMsg);
        }
        return originalMsg;
    }

    public UnitedHandler getUnitedHandler(String platform) {
        if (handler == null) {
            handler = new HandlerFactory().getHandler(platform);
        }
        return handler;
    }

    private void prefixMessage(int originalCode, String prefix, Map<String, String> params) {
        params.put("msg", "[" + originalCode + "]" + prefix);
    }

    private void applyStatus(int statusCode, Map<String, String> params, CallbackMessage.Payload payload) {
        payload.setStatusCode(statusCode);
        payload.setParams(params);
    }

    private static class HandlerFactory {
        public UnitedHandler getHandler(String platform) {
            if ("oneStore".equals(platform)) {
                return new OneStoreUnitedHandler();
            } else { // default google play
                return new GoogleUnitedHandler();
            }
        }
    }

}
