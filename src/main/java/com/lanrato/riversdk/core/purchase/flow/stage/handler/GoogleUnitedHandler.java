/*
 * Classifies a non-success Google Play purchase result by looking for a code pair in the message
 * text. If MessageParser finds a pair, its first element is parsed as an int and applyResult sets
 * status -1 or 0 on the payload; otherwise handle returns false so the caller applies its own
 * default.
 */
package com.lanrato.riversdk.core.purchase.flow.stage.handler;

import android.util.Pair;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.handler.CallbackMessage;
import com.lanrato.riversdk.core.util.MessageParser;

import java.util.Map;

public class GoogleUnitedHandler extends UnitedHandler {

    private static final String TAG = "GoogleUnitedHandler";

    @Override
    public boolean handle(CallbackMessage.Payload payload) {
        int originalCode = payload.getStatusCode();
        Map<String, String> params = payload.getParams();
        String originalMsg = params.get("msg");
        LogHelper.e(TAG, "onProcess the originalMsg:" + originalMsg);

        Pair<String, String> patternMatchRet = MessageParser.parseCodePair(originalMsg);
        LogHelper.e(TAG, "onProcess the pattern match result:" + StringUtils.objectToString(patternMatchRet));
        if (patternMatchRet != null) {
            // -100 remains when parsing fails; it is never 1, so such messages end with status 0.
            int codeInt = -100;
            try {
                codeInt = Integer.parseInt(patternMatchRet.first);
            } catch (Exception e) {
                e.printStackTrace();
            }
            applyResult(originalCode, codeInt, originalMsg, params, payload);
            return true;
        }
        return false;
    }

    private void applyResult(int originalCode, int codeInt, String originalMsg, Map<String, String> map, CallbackMessage.Payload payload) {
        prefixMessage(originalCode, originalMsg, map);
        // codes from 20000 up with code 1 count as user cancel
        if (originalCode >= 20000
                && codeInt == 1) {
            // Reached when, for example, the original code is 20500 and the parsed code is 1;
            // original 5 with parsed 1 takes the else branch and gets 0.
            applyStatus(-1, map, payload);
        } else {
            applyStatus(0, map, payload);
        }
    }

    private void applyStatus(int statusCode, Map<String, String> params, CallbackMessage.Payload payload) {
        payload.setStatusCode(statusCode);
        payload.setParams(params);
    }

}
