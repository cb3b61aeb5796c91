/*
 * Holds process-wide string settings in a single lazily created instance that other code reads and
 * writes through plain getters and setters. ResponseParser.parseFloatViewConfig writes testId and
 * testGroups here, and JsBridge.queryPurchases reads packageName to pick which stored orders to
 * send. Every field starts as null.
 */
package com.xiaomi.billingclient.gateway;

/**
 * 全局应用配置参数
 */
public class AppConfig {
    /**
     * JsBridge compares this with each stored order's "pkg" value; while it is null, no stored
     * order matches.
     */
    private String packageName;
    private String appId;
    private String channel;
    private String storePackage;
    private String testId;
    private String testGroups;

    private AppConfig() {
    }

    /**
     * The JVM initializes this holder only when INSTANCE is first read, so the single instance is
     * created on the first getInstance call.
     */
    public static final class SingletonHolder {
        public static final AppConfig INSTANCE = new AppConfig();

        private SingletonHolder() {
        }
    }

    public static AppConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getStorePackage() {
        return storePackage;
    }

    public void setStorePackage(String storePackage) {
        this.storePackage = storePackage;
    }

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public String getTestGroups() {
        return testGroups;
    }

    public void setTestGroups(String testGroups) {
        this.testGroups = testGroups;
    }
}
