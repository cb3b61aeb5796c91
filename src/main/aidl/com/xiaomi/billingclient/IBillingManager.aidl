package com.xiaomi.billingclient;

import com.xiaomi.billingclient.IBillingResultCallback;

// The store's billing service. The names are those the client calls; what each does is what its
// call site in gateway/BillingClientImpl expects.
interface IBillingManager {
    // Answers the store plugin's version.
    int getFeatureSupport(int sdkVersionCode);

    // Sets the screen orientation of the store's screens.
    void initialize(int orientation);

    // Answers {"skus":[...]} of the given type.
    void queryProductDetails(String skuType, in List<String> skuList, IBillingResultCallback callback);

    // Records the webhook of the purchase that follows.
    void reportEvent(String webhook);

    // Answers the payInfo for the payment screen.
    void launchPurchaseFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingResultCallback callback);

    // Answers {"purchases":[...]} of the given type.
    void consumePurchase(String skuType, IBillingResultCallback callback);

    // Acknowledges the purchase with this token.
    void queryPurchases(String purchaseToken, IBillingResultCallback callback);

    // Consumes the purchase with this token.
    void acknowledgePurchase(String purchaseToken, IBillingResultCallback callback);

    // Logs the user in.
    void removeCallback(IBillingResultCallback callback);

    // Answers the login info.
    void addCallback(IBillingResultCallback callback);

    // Fetches data such as the float-view config from a url or path.
    void queryPurchaseHistory(String url, String path, IBillingResultCallback callback);

    // Records an event with its JSON payload.
    void setAccountInfo(String eventName, String json);
}
