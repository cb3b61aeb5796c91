package com.xiaomi.billingclient;

import com.xiaomi.billingclient.IBillingResultCallback;

// The store's billing service, as gateway/BillingClientImpl calls it. A call reaches the service
// by its place in this list, not by its name, so keep the order.
interface IBillingManager {
    // Answers the store plugin's version.
    int getPluginVersionCode(int sdkVersionCode);

    // Sets the screen orientation of the store's screens.
    void setScreenOrientation(int orientation);

    // Answers {"skus":[...]} of the given type.
    void queryProductDetails(String skuType, in List<String> skuList, IBillingResultCallback callback);

    // Records the webhook of the purchase that follows.
    void setWebHookUrl(String webhook);

    // Answers the payInfo for the payment screen.
    void launchPurchaseFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingResultCallback callback);

    // Answers {"purchases":[...]} of the given type.
    void queryPurchases(String skuType, IBillingResultCallback callback);

    // Acknowledges the purchase with this token.
    void acknowledgePurchase(String purchaseToken, IBillingResultCallback callback);

    // Consumes the purchase with this token.
    void consumePurchase(String purchaseToken, IBillingResultCallback callback);

    // Logs the user in.
    void login(IBillingResultCallback callback);

    // Answers the login info.
    void getLoginInfo(IBillingResultCallback callback);

    // Fetches data such as the float-view config from a url or path.
    void sendNetData(String url, String path, IBillingResultCallback callback);

    // Records an event with its JSON payload.
    void sendJsonData(String eventName, String json);
}
