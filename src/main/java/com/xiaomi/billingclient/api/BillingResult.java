package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * A response code from BillingClient.BillingResponseCode with a message for the developer.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return debugMessage == null ? "" : debugMessage;
    }

    /**
     * build may be called again after more setters; each call gives a new result.
     */
    public static class Builder {

        private int responseCode;
        private String debugMessage;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode, debugMessage);
        }
    }
}
