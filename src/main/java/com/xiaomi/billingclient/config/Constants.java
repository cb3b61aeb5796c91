/*
 * Shared static configuration: build switches, intent actions, status codes, server URLs, string
 * keys, and message and mode numbers. Most values are compile-time constants that the Java
 * compiler inlines into callers, so changing them requires rebuilding those callers. The URLs and
 * a few non-final fields are set when the class is first initialized. The static block derives the
 * server URLs once from the two environment switches, after the field initializers above it have
 * run.
 */
package com.xiaomi.billingclient.config;

public class Constants {

    // DEBUG开关
    public static final boolean DEBUG_ENABLED = false;

    // 阶段环境开关
    public static boolean STAGING_ENABLED = false;

    // 预览环境开关
    public static boolean PREVIEW_ENABLED = false;


    /**
     * Two package names, one for each group of actions below.
     */
    public static final String MIPICKS_PACKAGE = "com.xiaomi.mipicks";

    public static final String DISCOVER_PACKAGE = "com.xiaomi.discover";

    /**
     * mipicks Action
     */
    public static final String BIND_SERVICE_ACTION = "com.xiaomi.global.payment.BIND_SERVICE";

    /**
     * Each screen action in this group has a counterpart with a _DISCOVER suffix in the second
     * group; keep the two groups parallel.
     */
    public static final String PAYMENT_ACTION = "com.xiaomi.global.payment.PAYMENT";

    /**
     * Uses the platform's android.intent.action namespace, unlike the other actions, which share
     * one prefix.
     */
    public static final String PAYMENT_SYSTEM_ACTION = "android.intent.action.PAYMENT";

    public static final String PAY_METHOD_ACTION = "com.xiaomi.global.payment.MI_PAYMETHOD";

    public static final String ORDERS_LIST_ACTION = "com.xiaomi.global.payment.MI_ORDERSLIST";

    public static final String SUBSCRIPTION_LIST_ACTION = "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST";

    public static final String SUBSCRIPTION_DETAIL_ACTION = "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL";

    public static final String FEEDBACK_ACTION = "com.xiaomi.global.payment.MI_FEEDBACK";


/**
 * discover Action
 */
    public static final String PAYMENT_DISCOVER_ACTION = "com.xiaomi.global.payment.PAYMENT_DISCOVER";

    public static final String PAY_METHOD_DISCOVER_ACTION = "com.xiaomi.global.payment.MI_PAYMETHOD_DISCOVER";

    public static final String ORDERS_LIST_DISCOVER_ACTION = "com.xiaomi.global.payment.MI_ORDERSLIST_DISCOVER";

    public static final String SUBSCRIPTION_LIST_DISCOVER_ACTION = "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST_DISCOVER";

    public static final String SUBSCRIPTION_DETAIL_DISCOVER_ACTION = "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL_DISCOVER";

    public static final String FEEDBACK_DISCOVER_ACTION = "com.xiaomi.global.payment.MI_FEEDBACK_DISCOVER";


    public static final int SUCCESS_CODE = 200;

    public static final int REDIRECT_CODE = 300;

    /**
     * Empty until the static block below assigns it. Its place before that block matters: an
     * initializer placed after the block would reset it to empty.
     */
    public static String BASE_URL = "";

    public static String MESSAGE_URL = "";

    /*浮窗优惠券弹窗*/
    public static String COUPON_POP_URL = "";

    /**
     * The orientation setScreenOrientation keeps for the web channel's payment screen; -1
     * (SCREEN_ORIENTATION_UNSPECIFIED) until one is set.
     */
    public static int screenOrientation = -1;

    /**
     * A relative path with no leading slash, and not final, so it can be reassigned at runtime.
     */
    public static String LOAD_CONFIG_PATH = "sdk/v1/loadConfig";

    static {
        // The switches are read only here, at class initialization. They are not final, but
        // setting them later does not change BASE_URL or the URLs derived from it. Staging wins
        // when both are true.
        if (STAGING_ENABLED) {
            BASE_URL = "https://iap-staging.billing.example";
        } else if (PREVIEW_ENABLED) {
            BASE_URL = "https://iap-preview.billing.example";
        } else {
            BASE_URL = "https://iap.billing.example";
        }
        // Derived after BASE_URL is chosen, so both follow the same environment; with staging on,
        // for example, MESSAGE_URL is the staging base plus /message.
        MESSAGE_URL = BASE_URL + "/message";
        COUPON_POP_URL = BASE_URL + "/iappop/couponpop";
    }

    /**
     * Same values as BillingClient.SkuType.
     */
    public static final String SKU_TYPE_INAPP = "inapp";
    public static final String SKU_TYPE_SUBS = "subs";
    public static final String SKU_TYPE_ALL = "all";

    /**
     * Refers to ENV_MODE_1, declared further down. This works because that field is a compile-time
     * constant and is inlined, so ENV_TYPE starts as 1 rather than 0.
     */
    public static int ENV_TYPE = Constants.ENV_MODE_1;

    /**
     * Generic keys for code, data, description, URL and type fields.
     */
    public static final String KEY_CODE = "code";
    public static final String KEY_DATA = "data";
    public static final String KEY_DESC = "desc";
    public static final String KEY_URL = "url";
    public static final String KEY_TYPE = "type";


    /**
     * String keys named after the purchase and SDK parameters they carry; the values are the exact
     * spellings used wherever these keys are read or written.
     */
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PAY_INFO = "payInfo";
    public static final String KEY_RESERVE_DATA = "reserve_data";
    public static final String KEY_SDK_VERSION_CODE = "sdkVersionCode";
    public static final String KEY_DEV_VERSION_NAME = "devVersionName";
    public static final String KEY_DEV_VERSION_CODE = "devVersionCode";
    public static final String KEY_SKU = "sku";
    public static final String KEY_SKU_TYPE = "skuType";
    public static final String KEY_OLD_PURCHASE_TOKEN = "oldPurchaseToken";
    public static final String KEY_SUBSCRIPTION_REPLACE_MODE = "subscriptionReplaceMode";
    public static final String KEY_OFFER_PERSONALIZED = "isOfferPersonalized";
    public static final String KEY_OBFUSCATED_ACCOUNT_ID = "obfuscatedAccountId";
    public static final String KEY_OBFUSCATED_PROFILE_ID = "obfuscatedProfileId";
    public static final String KEY_WEBHOOK = "webhook";
    public static final String KEY_OFFER_TOKEN = "offerToken";
    public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_CASHIER_PROCESS = "cashier_process";


    /**
     * MSG_n is simply n, from 0 to 31; the names add no further meaning in this class.
     */
    public static final int MSG_0 = 0;
    public static final int MSG_1 = 1;
    public static final int MSG_2 = 2;
    public static final int MSG_3 = 3;
    public static final int MSG_4 = 4;
    public static final int MSG_5 = 5;
    public static final int MSG_6 = 6;
    public static final int MSG_7 = 7;
    public static final int MSG_8 = 8;
    public static final int MSG_9 = 9;
    public static final int MSG_10 = 10;
    public static final int MSG_11 = 11;
    public static final int MSG_12 = 12;
    public static final int MSG_13 = 13;
    public static final int MSG_14 = 14;
    public static final int MSG_15 = 15;
    public static final int MSG_16 = 16;
    public static final int MSG_17 = 17;
    public static final int MSG_18 = 18;
    public static final int MSG_19 = 19;
    public static final int MSG_20 = 20;
    public static final int MSG_21 = 21;
    public static final int MSG_22 = 22;
    public static final int MSG_23 = 23;
    public static final int MSG_24 = 24;
    public static final int MSG_25 = 25;
    public static final int MSG_26 = 26;
    public static final int MSG_27 = 27;
    public static final int MSG_28 = 28;
    public static final int MSG_29 = 29;
    public static final int MSG_30 = 30;
    public static final int MSG_31 = 31;

    /**
     * MODE_n is n for 1 to 3, and ENV_MODE_1 and ENV_MODE_2 below are also 1 and 2, so a mode
     * value alone does not tell the two sets apart.
     */
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    public static final String KEY_POP_UP_TIME = "popUpTime";
    public static final String KEY_POP_UP_ID = "popUpId";
    public static final String KEY_EXTRA_URL = "extra_url";

    /**
     * A fraction, 0.6, not a pixel size.
     */
    public static final float POPUP_RATIO = 0.6f;


    public static final String PATH_GET_APPS = "getApps";
    public static final String PATH_DISCOVER = "discover";

    public static final String KEY_FLAG = "flag";
    public static final String KEY_USER_ID = "userId";

    public static final String KEY_RESULT = "result";


    /**
     * The two values ENV_TYPE takes; it starts at ENV_MODE_1.
     */
    public static final int ENV_MODE_1 = 1;
    public static final int ENV_MODE_2 = 2;

}
