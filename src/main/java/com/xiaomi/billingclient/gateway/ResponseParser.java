/*
 * Turns JSON text from the H5 page or server into callback calls and model objects: SkuDetails
 * with one-time and subscription offers, Purchase lists, and a PopupConfig. Each entry point first
 * rejects text that is empty or not wrapped in braces. Fields are then read with opt* calls, so
 * missing keys become "", 0, false or NaN. Parse failures in the model parsers are logged and the
 * partly built result is returned; only dispatchResponse lets JSONException reach its caller.
 * parseFloatViewConfig also writes testId and testGroups into AppConfig.
 */
package com.xiaomi.billingclient.gateway;

import android.text.TextUtils;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.popup.PopupConfig;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析接口响应
 */
public class ResponseParser {

    private static final String TAG = "ResponseParser";

    /**
     * The check is textual only: "{bad}" passes and fails later when parsed, while " {}" with a
     * leading space or a JSON array is rejected; null counts as empty and is rejected.
     */
    public static boolean isIllegalJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr) || !jsonStr.startsWith("{") || !jsonStr.endsWith("}")) {
            BillingUtils.log(TAG, "jsonObject format illegal");
            return true;
        }
        return false;
    }

    /**
     * 根据response结果回调数据
     * {"code":0, "data":{}, "desc":""}
     */
    public static void dispatchResponse(String response, ErrorCallback callback) throws JSONException {
        if (isIllegalJson(response)) {
            callback.onErrorCode(BillingResponseCode.ERROR, "response data format illegal");
            return;
        }
        // Text that passes the brace check but is malformed throws JSONException from here to the
        // caller, which is unlike the parsers below that catch it.
        JSONObject jsonObject = new JSONObject(response);
        // A missing "code" defaults to ERROR, the code used for format errors, so such a response
        // is handled as a failure.
        int resultCode = jsonObject.optInt("code", BillingResponseCode.ERROR);
        // 请求成功解析data，失败提供desc作为错误信息进行解析
        if (resultCode == BillingResponseCode.OK) {
            // With code 0 the data object's text goes to onSuccess. It is "{}" when "data" is absent
            // or not an object. Other codes go to onErrorCode with desc, which is "" when absent.
            JSONObject dataJson = jsonObject.optJSONObject("data");
            if (dataJson == null) {
                dataJson = new JSONObject();
                callback.onSuccess(dataJson.toString());
                return;
            }
            callback.onSuccess(dataJson.toString());
        } else {
            // A non-zero code is passed through unchanged, e.g. {"code":5,"desc":"x"} gives
            // onErrorCode(5, "x").
            callback.onErrorCode(resultCode, jsonObject.optString("desc"));
        }
    }

    /**
     * 解析skuDetails
     */
    public static List<SkuDetails> parseSkuDetails(String response) {
        if (isIllegalJson(response)) {
            // Illegal input yields the immutable shared empty list, while valid input yields a new
            // ArrayList, so callers must not add to the result without checking.
            return Collections.emptyList();
        }
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-array "skus" throws and is caught below, giving an empty list. If
            // one sku fails mid-loop, earlier skus are kept and that sku and later ones are
            // dropped, because add comes after both offer parsers.
            JSONArray skuArray = jsonObject.getJSONArray("skus");
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject skuJson = skuArray.getJSONObject(i);
                SkuDetails skuDetails = new SkuDetails();
                skuDetails.setTitle(skuJson.optString("title"));
                skuDetails.setSku(skuJson.optString("sku"));
                skuDetails.setPrice(skuJson.optString("price"));
                skuDetails.setType(skuJson.optString("type"));
                skuDetails.setIconUrl(skuJson.optString("iconUrl"));
                skuDetails.setDescription(skuJson.optString("description"));
                skuDetails.setPriceRegion(skuJson.optString("priceRegion"));
                skuDetails.setOriginalPrice(skuJson.optString("originalPrice"));
                // These two micros values are stored as strings, whereas the offer and phase
                // parsers read their micros with optLong.
                skuDetails.setOriginalPriceAmountMicros(skuJson.optString("originalPriceAmountMicros"));
                skuDetails.setPriceAmountMicros(skuJson.optString("priceAmountMicros"));
                skuDetails.setPriceCurrencyCode(skuJson.optString("priceCurrencyCode"));
                // 设置一次性购买数据
                parseOneTimeOffer(skuDetails, skuJson);
                // 设置订阅信息
                parseSubscriptionOffers(skuDetails, skuJson);
                skuDetailsList.add(skuDetails);
            }
        } catch (JSONException e) {
            BillingUtils.log(TAG, "parseSkuDetails fail \uff1a " + e.getMessage());
        }
        return skuDetailsList;
    }

    /**
     * 解析只需要购买一次的价格细节
     */
    private static void parseOneTimeOffer(SkuDetails skuDetails, JSONObject skuJson) throws JSONException {
        JSONObject oneTimeJsonObject = skuJson.optJSONObject("oneTimePurchaseOfferDetails");
        // A missing or non-object value leaves the one-time offer unset on the SkuDetails.
        if (oneTimeJsonObject == null) {
            return;
        }
        SkuDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = new SkuDetails.OneTimePurchaseOfferDetails();
        purchaseOfferDetails.setOfferIdToken(oneTimeJsonObject.optString("offerIdToken"));
        purchaseOfferDetails.setFormattedPrice(oneTimeJsonObject.optString("formattedPrice"));
        purchaseOfferDetails.setPriceAmountMicros(oneTimeJsonObject.optLong("priceAmountMicros"));
        purchaseOfferDetails.setPriceCurrencyCode(oneTimeJsonObject.optString("priceCurrencyCode"));
        skuDetails.setOneTimePurchaseOfferDetails(purchaseOfferDetails);
    }

    /**
     * 解析订阅价格
     */
    private static void parseSubscriptionOffers(SkuDetails skuDetails, JSONObject skuJson) throws JSONException {
        List<SkuDetails.SubscriptionOfferDetails> offerDetailsList = new ArrayList<>();
        JSONArray planJsonArray = skuJson.optJSONArray("planDetails");
        // Without "planDetails" the setter is never called, so subscription offers keep the
        // SkuDetails default; an empty array sets an empty list.
        if (planJsonArray == null) {
            return;
        }
        for (int i = 0; i < planJsonArray.length(); i++) {
            JSONObject planJson = planJsonArray.getJSONObject(i);
            SkuDetails.SubscriptionOfferDetails offerDetails = new SkuDetails.SubscriptionOfferDetails();
            offerDetails.setOfferId(planJson.optString("offerId"));
            offerDetails.setOfferToken(planJson.optString("offerToken"));
            // The JSON key "planId" feeds basePlanId.
            offerDetails.setBasePlanId(planJson.optString("planId"));
            // 解析订阅阶段
            List<SkuDetails.PricingPhase> pricingPhaseList = new ArrayList<>();
            JSONArray phaseJsonArray = JsonUtils.getJsonArray(planJson, "pricingPhases");
            for (int j = 0; j < phaseJsonArray.length(); j++) {
                // A non-object phase throws, which abandons this sku in parseSkuDetails; the list
                // is set on skuDetails only after every plan parses.
                JSONObject phaseJson = phaseJsonArray.getJSONObject(j);
                SkuDetails.PricingPhase pricingPhase = new SkuDetails.PricingPhase();
                pricingPhase.setBillingPeriod(phaseJson.optString("billingPeriod"));
                pricingPhase.setBillingCycleCount(phaseJson.optInt("billingCycleCount"));
                // The phase's "price" key is stored as its formatted price.
                pricingPhase.setFormattedPrice(phaseJson.optString("price"));
                pricingPhase.setRecurrenceMode(phaseJson.optInt("recurrenceMode"));
                pricingPhase.setPriceAmountMicros(phaseJson.optLong("priceAmountMicros"));
                pricingPhase.setPriceCurrencyCode(phaseJson.optString("priceCurrencyCode"));
                pricingPhaseList.add(pricingPhase);
            }
            SkuDetails.PricingPhases pricingPhases = new SkuDetails.PricingPhases();
            pricingPhases.setPricingPhaseList(pricingPhaseList);
            offerDetails.setPricingPhases(pricingPhases);
            // 解析offer tag
            List<String> offerTagList = new ArrayList<>();
            JSONArray offerTagJsonArray = JsonUtils.getJsonArray(planJson, "offerTags");
            for (int j = 0; j < offerTagJsonArray.length(); j++) {
                // getString throws if an element is missing, and only a non-null value is
                // converted to text.
                offerTagList.add(offerTagJsonArray.getString(j));
            }
            offerDetails.setOfferTags(offerTagList);
            offerDetailsList.add(offerDetails);
        }
        skuDetails.setSubscriptionOfferDetails(offerDetailsList);
    }

    /**
     * 解析已购买的商品并加入列表
     */
    public static void addPurchase(List<Purchase> purchaseList, String purchaseInfo) {
        // Illegal text adds nothing. Valid text always adds one Purchase, possibly partly filled,
        // because parsePurchase never throws.
        if (isIllegalJson(purchaseInfo)) {
            return;
        }
        purchaseList.add(parsePurchase(purchaseInfo));
    }

    /**
     * 解析查询已购买商品
     */
    public static List<Purchase> parseQueryPurchases(String response) {
        List<Purchase> purchaseList = new ArrayList<>();
        if (isIllegalJson(response)) {
            return purchaseList;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing "purchases" array is logged and gives an empty list. Otherwise each
            // element is turned back into text and parsed again by parsePurchase.
            JSONArray purchaseJsonArray = jsonObject.getJSONArray("purchases");
            for (int i = 0; i < purchaseJsonArray.length(); i++) {
                JSONObject purchaseJson = purchaseJsonArray.optJSONObject(i);
                purchaseList.add(parsePurchase(purchaseJson.toString()));
            }
        } catch (JSONException e) {
            BillingUtils.log(TAG, "parseQueryPurchases fail \uff1a " + e.getMessage());
        }
        return purchaseList;
    }

    /**
     * Always returns a Purchase: a blank one for illegal text. If "skus" is missing, the fields
     * set before it are kept and skus is left unset. Each sku entry is an object whose "id"
     * becomes the sku string, e.g. [{"id":"gold"}] gives ["gold"].
     */
    private static Purchase parsePurchase(String purchaseInfo) {
        Purchase purchase = new Purchase();
        if (isIllegalJson(purchaseInfo)) {
            return purchase;
        }
        try {
            JSONObject purchaseJson = new JSONObject(purchaseInfo);
            purchase.setPackageName(purchaseJson.optString("packageName"));
            purchase.setOrderId(purchaseJson.optString("orderId"));
            purchase.setPurchaseToken(purchaseJson.optString("purchaseToken"));
            purchase.setPurchaseState(purchaseJson.optInt("purchaseState"));
            purchase.setAcknowledged(purchaseJson.optBoolean("acknowledged"));
            purchase.setPurchaseTime(purchaseJson.optString("purchaseTime"));
            purchase.setQuantity(purchaseJson.optInt("quantity"));
            purchase.setSignature(purchaseJson.optString("signature"));
            purchase.setObfuscatedAccountId(purchaseJson.optString("obfuscatedAccountId"));
            purchase.setObfuscatedProfileId(purchaseJson.optString("obfuscatedProfileId"));
            purchase.setDeveloperPayload(purchaseJson.optString("developerPayload"));
            purchase.setAutoRenewing(purchaseJson.optBoolean("autoRenewing"));
            List<String> skuList = new ArrayList<>();
            JSONArray skus = purchaseJson.getJSONArray("skus");
            for (int i = 0; i < skus.length(); i++) {
                skuList.add(skus.getJSONObject(i).optString("id"));
            }
            purchase.setSkus(skuList);
        } catch (JSONException e) {
            BillingUtils.log(TAG, "parsePurchase fail \uff1a " + e.getMessage());
        }
        return purchase;
    }

    /**
     * 解析弹窗配置
     */
    public static PopupConfig parseFloatViewConfig(String floatViewStr) {
        if (isIllegalJson(floatViewStr)) {
            // Illegal text gives null here, while the other parsers return an empty result; valid
            // text gives a PopupConfig that may be partly filled.
            return null;
        }
        PopupConfig popupConfig = new PopupConfig();
        try {
            JSONObject configJson = new JSONObject(floatViewStr);
            // Written to the shared AppConfig before anything else is parsed, so these values
            // change even if later parsing fails; missing keys overwrite them with "".
            AppConfig.getInstance().setTestId(configJson.optString("testId"));
            AppConfig.getInstance().setTestGroups(configJson.optString("testGroups"));
            JSONObject floatBallJson = configJson.optJSONObject("floatingBall");
            if (floatBallJson != null) {
                PopupConfig.FloatPosition floatPosition = new PopupConfig.FloatPosition();
                floatPosition.setPanelUrl(floatBallJson.optString("panelUrl"));
                // A missing "x" or "y" makes optDouble return NaN, and it stays NaN after the
                // float cast.
                floatPosition.setOffsetX((float) floatBallJson.optDouble("x"));
                floatPosition.setOffsetY((float) floatBallJson.optDouble("y"));
                popupConfig.setPosition(floatPosition);
            }
            // The three JSON arrays feed three popup lists: startGamePopup becomes the fullscreen
            // list, pullSkuPopup the float list and connectDelayPopup the banner list.
            ArrayList<PopupConfig.PopupItem> fullScreenPopupList = parsePopups(configJson.optJSONArray("startGamePopup"));
            popupConfig.setFullscreenPopups(fullScreenPopupList);
            ArrayList<PopupConfig.PopupItem> floatPopupList = parsePopups(configJson.optJSONArray("pullSkuPopup"));
            popupConfig.setFloatPopups(floatPopupList);
            ArrayList<PopupConfig.PopupItem> bannerPopupList = parsePopups(configJson.optJSONArray("connectDelayPopup"));
            popupConfig.setBannerPopups(bannerPopupList);
        } catch (JSONException e) {
            BillingUtils.log(TAG, "parseFloatViewConfig fail \uff1a " + e.getMessage());
        }
        return popupConfig;
    }

    /**
     * Returns null, not an empty list, when the array is missing or empty. Non-object elements are
     * skipped, so the result can be an empty list. Keys are renamed as they are copied: popupType
     * to type, delayTime to delayMillis, dismissTime to expireMillis and popFrequency to
     * closeType; the values are stored without conversion.
     */
    private static ArrayList<PopupConfig.PopupItem> parsePopups(JSONArray popupItemJsonArray) {
        ArrayList<PopupConfig.PopupItem> popupItems = null;
        if (popupItemJsonArray != null && popupItemJsonArray.length() > 0) {
            popupItems = new ArrayList<>();
            for (int j = 0; j < popupItemJsonArray.length(); j++) {
                JSONObject popupItemJson = popupItemJsonArray.optJSONObject(j);
                if (popupItemJson == null) {
                    continue;
                }
                PopupConfig.PopupItem popupItem = new PopupConfig.PopupItem();
                popupItem.setPopUpId(popupItemJson.optString("id"));
                popupItem.setType(popupItemJson.optInt("popupType"));
                popupItem.setPopupUrl(popupItemJson.optString("popupUrl"));
                popupItem.setJumpType(popupItemJson.optInt("jumpType"));
                popupItem.setJumpUrl(popupItemJson.optString("jumpUrl"));
                popupItem.setLandscapeImage(popupItemJson.optString("landscapeImage"));
                popupItem.setPortraitImage(popupItemJson.optString("portraitImage"));
                popupItem.setToastImage(popupItemJson.optString("toastImage"));
                popupItem.setDelayMillis(popupItemJson.optLong("delayTime"));
                popupItem.setExpireMillis(popupItemJson.optLong("dismissTime"));
                popupItem.setCloseType(popupItemJson.optInt("popFrequency"));
                popupItems.add(popupItem);
            }
        }
        return popupItems;
    }

}
