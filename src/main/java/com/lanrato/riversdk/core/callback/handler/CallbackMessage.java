/*
 * Carries one result through the callback handler chain. Payload holds the platform, status code
 * and params, and its setters let a handler rewrite the code or params in place; CallbackHandler
 * reads the status at the chain's end and only then passes the params to the SDKCallback, so every
 * rewrite made while resolving is seen.
 */
package com.lanrato.riversdk.core.callback.handler;

import java.util.Map;

/**
 * A result on its way through the callback handlers.
 */
public class CallbackMessage {

    public int code;

    private Payload payload;

    public CallbackMessage(Payload payload) {
        this.payload = payload;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {

        private String platform;

        private int statusCode;

        private Map<String, String> params;

        public Payload(String platform, int statusCode, Map<String, String> params) {
            this.platform = platform;
            this.statusCode = statusCode;
            this.params = params;
        }

        public String getPlatform() {
            return platform;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }
    }
}
