/*
 * Holds the SKU ids and type for querySkuDetailsAsync, built through its Builder. setSkuList
 * copies the caller's list, so later changes to it do not reach the params, and build puts an
 * empty list in when none was set; a missing type stays null.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKU ids and the type that querySkuDetailsAsync asks for.
 */
public class SkuDetailsParams {

    private String skuType;
    private List<String> skuList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkuList() {
        return skuList;
    }

    public static class Builder {

        private String skuType;
        private List<String> skuList;

        private Builder() {
        }

        public Builder setSkuList(@NonNull List<String> skuList) {
            this.skuList = new ArrayList<>(skuList);
            return this;
        }

        public Builder setType(@NonNull @BillingClient.SkuType String skuType) {
            this.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skuType = skuType;
            // Each build shares the builder's copy, so two params built from one builder hold the
            // same list.
            params.skuList = skuList == null ? new ArrayList<>() : skuList;
            return params;
        }
    }
}
