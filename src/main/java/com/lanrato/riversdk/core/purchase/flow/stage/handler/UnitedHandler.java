package com.lanrato.riversdk.core.purchase.flow.stage.handler;

import com.lanrato.riversdk.core.callback.handler.CallbackMessage;

import java.util.Map;

/**
 * A store's rule for turning its own result into 1, -1 or 0.
 */
public abstract class UnitedHandler {

    /**
     * Whether the payload's message was in the store's format and has been handled.
     */
    public abstract boolean handle(CallbackMessage.Payload payload);

    protected void prefixMessage(int code, String msg, Map<String, String> params) {
        // Replaces "msg": code 3 and "x" give "[3]x", which parseCodePair reads as ("3", "x").
        params.put("msg", "[" + code + "]" + msg);
    }
}
