/*
 * Holds string constants used as tracking field names and values, such as item type, cashier page
 * fields and event names.
 */
package com.xiaomi.billingclient.tracking;

public class TrackingKeys {

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private TrackingKeys() {}

    public static final String ITEM_TYPE = "item_type";

    public static final String ITEM_STATUS = "item_status";

    public static final String CASHIER_PAGE_TYPE = "cashier_page_type";

    public static final String FLOAT_POPUP = "float_popup";

    public static final String CASHIER_PAGE_CATEGORY = "cashier_page_category";

    public static final String CASHIER_CARD_ID = "cashier_card_id";
    // 埋点事件
    public static final String EVENT_NAME = "event_name";
    // 收银台弹出
    public static final String CASHIER_PAGE_EXPOSURE = "cashier_page_exposure";
    // 收银台结束
    public static final String CASHIER_PAGE_END = "cashier_page_end";
    // 收银台内容曝光
    public static final String CASHIER_ITEM_EXPOSURE = "cashier_item_exposure";

    public static final String CASHIER_ITEM_CLICK = "cashier_item_click";

    public static final String DURATION = "duration";

    /**
     * FLOATING starts with a capital letter, unlike the other values, so an exact string
     * comparison must match that case.
     */
    public static final String FLOATING = "Floating";

    public static final String UNFOLD = "unfold";

    public static final String FOLD = "fold";

    public static final String IMAGE = "image";

    public static final String TOAST = "toast";

    public static final String CLOSE_BUTTON = "close_button";

}
