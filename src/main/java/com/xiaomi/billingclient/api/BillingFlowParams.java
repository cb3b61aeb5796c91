/*
 * Carries the arguments of one launchBillingFlow call and is filled only through its Builder. The
 * Builder writes into a single instance made with it, and build returns that instance, so a setter
 * called after build changes params already handed out, and repeated builds return the same
 * object. Nothing is validated: fields not set stay null, false or 0. SubscriptionUpdateParams
 * nests the same pattern for a subscription change.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * What launchBillingFlow buys: the SKU, the buyer's obfuscated ids, a webhook, the offer and, for
 * a subscription change, the purchase it replaces.
 */
public class BillingFlowParams {

    /**
     * Null until setSkuDetails runs; build does not require it.
     */
    private SkuDetails skuDetails;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    private String webHookUrl;
    /**
     * False unless setIsOfferPersonalized(true) is called.
     */
    private boolean offerPersonalized;
    private String offerToken;
    private SubscriptionUpdateParams subscriptionUpdateParams;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public String getWebHookUrl() {
        return webHookUrl;
    }

    public boolean isOfferPersonalized() {
        return offerPersonalized;
    }

    public String getOfferToken() {
        return offerToken;
    }

    /**
     * Null unless a subscription change was set.
     */
    public SubscriptionUpdateParams getSubscriptionUpdateParams() {
        return subscriptionUpdateParams;
    }

    public static class Builder {

        /**
         * The one object every build of this Builder returns; it is not copied.
         */
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            params.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setWebHookUrl(String webHookUrl) {
            params.webHookUrl = webHookUrl;
            return this;
        }

        public Builder setIsOfferPersonalized(boolean offerPersonalized) {
            params.offerPersonalized = offerPersonalized;
            return this;
        }

        public Builder setOfferToken(String offerToken) {
            params.offerToken = offerToken;
            return this;
        }

        /**
         * Passing null clears a change set earlier, so getSubscriptionUpdateParams returns null
         * again.
         */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            params.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    /**
     * The subscription purchase being replaced and how it is replaced.
     */
    public static class SubscriptionUpdateParams {

        private String oldPurchaseToken;
        /**
         * 0 unless set; stored as given, with no range check.
         */
        private int subscriptionReplacementMode;

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getOldPurchaseToken() {
            return oldPurchaseToken;
        }

        public int getSubscriptionReplacementMode() {
            return subscriptionReplacementMode;
        }

        public static class Builder {

            /**
             * Shared with every build, as in the outer Builder.
             */
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            private Builder() {
            }

            /**
             * As with setSkuDetails, the annotation does not stop a null from being stored.
             */
            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                params.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                params.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return params;
            }
        }
    }
}
