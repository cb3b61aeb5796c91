/*
 * A mutable record of one purchase, filled through setters and read through getters. No setter
 * checks or converts its value, so unset fields stay null, 0 or false, and the skus list is held
 * by reference rather than copied.
 */
package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * One purchase as gateway/ResponseParser reads it.
 */
public class Purchase {

    private String packageName;
    private String orderId;
    private String purchaseToken;
    /**
     * 0 until setPurchaseState runs; the int is stored as given.
     */
    private int purchaseState;
    private boolean acknowledged;
    /**
     * Kept as text; nothing here parses it into a time.
     */
    private String purchaseTime;
    /**
     * 0 when never set, not 1.
     */
    private int quantity;
    private String signature;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    private String developerPayload;
    private boolean autoRenewing;
    /**
     * The caller's list itself: later changes to it show through getSkus.
     */
    private List<String> skus;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * False until setAcknowledged(true) is called.
     */
    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Stored as given; nothing here checks it against the purchase data.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public void setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public void setObfuscatedProfileId(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    /**
     * Null when the purchase came without "skus".
     */
    public List<String> getSkus() {
        return skus;
    }

    /**
     * Stores the reference, so a list that will change later should be copied first.
     */
    public void setSkus(List<String> skus) {
        this.skus = skus;
    }
}
