/*
 * A mutable record of one SKU and its offers, filled through setters with no checks. Offers nest
 * three levels: a list of SubscriptionOfferDetails, each holding one PricingPhases whose list
 * gives the PricingPhase entries in order, while a one-time price sits in
 * OneTimePurchaseOfferDetails. Top-level amounts are strings, including both micros amounts,
 * whereas the nested types keep priceAmountMicros as a long, so moving a value between them needs
 * a parse or a format. Lists are held as given, not copied.
 */
package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * One SKU as gateway/ResponseParser reads it. The one-time offer is null unless the store sent one,
 * and the subscription offers are null unless it sent plans.
 */
public class SkuDetails {

    private String title;
    private String sku;
    /**
     * Display text, printed as is by the example; no amount is derived from it here.
     */
    private String price;
    /**
     * Type as text; the example prints it next to the title and price.
     */
    private String type;
    private String iconUrl;
    private String description;
    private String priceRegion;
    private String originalPrice;
    /**
     * Micros as text: "2990000" means 2.99 in the currency, one unit being 1,000,000 micros;
     * nothing here parses it.
     */
    private String originalPriceAmountMicros;
    /**
     * Same text form as originalPriceAmountMicros; an unset value is null, not "0".
     */
    private String priceAmountMicros;
    private String priceCurrencyCode;
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    /**
     * Kept by reference, so changes to the caller's list show here.
     */
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceRegion() {
        return priceRegion;
    }

    public void setPriceRegion(String priceRegion) {
        this.priceRegion = priceRegion;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getOriginalPriceAmountMicros() {
        return originalPriceAmountMicros;
    }

    public void setOriginalPriceAmountMicros(String originalPriceAmountMicros) {
        this.originalPriceAmountMicros = originalPriceAmountMicros;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public void setOneTimePurchaseOfferDetails(OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public void setSubscriptionOfferDetails(List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /**
     * The price of a one-time purchase.
     */
    public static class OneTimePurchaseOfferDetails {

        private String offerIdToken;
        private String formattedPrice;
        /**
         * A long, unlike the top-level String field of the same name; 0 when unset, and 1,490,000
         * here means 1.49.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getOfferIdToken() {
            return offerIdToken;
        }

        public void setOfferIdToken(String offerIdToken) {
            this.offerIdToken = offerIdToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /**
         * Takes micros as a long, so a price of 1.49 is passed as 1490000L.
         */
        public void setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /**
     * One base plan or offer of a subscription.
     */
    public static class SubscriptionOfferDetails {

        private String offerId;
        private String offerToken;
        private String basePlanId;
        /**
         * One wrapper object per offer; null until setPricingPhases runs, so a reader must check
         * it before taking the list.
         */
        private PricingPhases pricingPhases;
        /**
         * Held by reference; null when unset, not empty.
         */
        private List<String> offerTags;

        public String getOfferId() {
            return offerId;
        }

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public void setOfferToken(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public void setBasePlanId(String basePlanId) {
            this.basePlanId = basePlanId;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        public void setPricingPhases(PricingPhases pricingPhases) {
            this.pricingPhases = pricingPhases;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public void setOfferTags(List<String> offerTags) {
            this.offerTags = offerTags;
        }
    }

    /**
     * One phase of a subscription's pricing, such as a trial or the regular price.
     */
    public static class PricingPhase {

        /**
         * Period text stored as is; nothing here parses or checks its format.
         */
        private String billingPeriod;
        /**
         * 0 when unset; stored with no range check.
         */
        private int billingCycleCount;
        private String formattedPrice;
        /**
         * Raw int code; no constant for it is defined here.
         */
        private int recurrenceMode;
        /**
         * Micros as a long: 4,990,000 is 4.99 in priceCurrencyCode, and 0 when unset.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public void setBillingPeriod(String billingPeriod) {
            this.billingPeriod = billingPeriod;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public void setBillingCycleCount(int billingCycleCount) {
            this.billingCycleCount = billingCycleCount;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        public void setRecurrenceMode(int recurrenceMode) {
            this.recurrenceMode = recurrenceMode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /**
         * Micros again: a price of 9.99 is passed as 9990000L.
         */
        public void setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /**
     * The phases of an offer, in order.
     */
    public static class PricingPhases {

        /**
         * The phases in the order the list was given; the list is kept by reference and is null
         * until set.
         */
        private List<PricingPhase> pricingPhaseList;

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }

        /**
         * Stores the reference, so replacing or changing the caller's list changes what
         * getPricingPhaseList returns.
         */
        public void setPricingPhaseList(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }
    }
}
