package com.lanrato.riversdk.core.callback.handler;

import android.app.Activity;

import com.lanrato.riversdk.core.callback.SDKCallback;

/**
 * One link of a chain that resolves a message's result code; each link may rewrite the message
 * before handing it on.
 */
public abstract class CallbackHandler {

    protected Activity activity;

    private CallbackHandler next;

    public CallbackHandler(Activity activity, CallbackHandler next) {
        this.activity = activity;
        this.next = next;
    }

    /**
     * The next handler's resolution, or the payload's status code where the chain ends.
     */
    protected int resolveResultCode(CallbackMessage msg) {
        // Only the last link reads the payload; a link that overrides this can rewrite the message
        // before calling super.
        if (next != null) {
            return next.resolveResultCode(msg);
        }
        return msg.getPayload().getStatusCode();
    }

    /**
     * Resolves the message and hands the code and the params to the callback.
     */
    public void dispatch(CallbackMessage msg, SDKCallback callback) {
        int code = resolveResultCode(msg);
        // params are read only after the chain resolves, so a link's rewrite of them reaches the
        // callback.
        callback.onResult(code, msg.getPayload().getParams());
    }
}
