/*
 * Holds a parsed popup config: a position for the floating entry plus fullscreen, float and banner
 * lists of items, with no null checks of its own. FloatViewManager reads the position to decide
 * whether the entry shows. It offers fullscreen and banner items at load and float items on
 * reshow, and uses each item's close type, type and delay to pick, route and time it. The same
 * item objects are queued, so a delay zeroed in the queue stays zeroed in this config.
 */
package com.xiaomi.billingclient.popup;

import java.util.List;

public class PopupConfig {
    /**
     * 浮窗的位置
     */
    private FloatPosition position;

    /**
     * 全屏弹出的配置列表
     */
    private List<PopupItem> fullscreenPopups;

    /**
     * Offered only by FloatViewManager.reshowPopups, yet its ids also count as current when
     * once-only records are pruned.
     */
    private List<PopupItem> floatPopups;

    /**
     * Offered after the fullscreen list at each config load, so its chosen item waits in the queue
     * when a fullscreen item was shown first.
     */
    private List<PopupItem> bannerPopups;

    public FloatPosition getPosition() {
        return position;
    }

    public void setPosition(FloatPosition position) {
        this.position = position;
    }

    public List<PopupItem> getFullscreenPopups() {
        return fullscreenPopups;
    }

    public void setFullscreenPopups(List<PopupItem> fullscreenPopups) {
        this.fullscreenPopups = fullscreenPopups;
    }

    public List<PopupItem> getFloatPopups() {
        return floatPopups;
    }

    public void setFloatPopups(List<PopupItem> floatPopups) {
        this.floatPopups = floatPopups;
    }

    public List<PopupItem> getBannerPopups() {
        return bannerPopups;
    }

    public void setBannerPopups(List<PopupItem> bannerPopups) {
        this.bannerPopups = bannerPopups;
    }

    /**
     * A closeType outside 1 to 3 makes FloatViewManager.shouldShow refuse the item. A type outside
     * 1 to 3 sets no showing flag and displays nothing.
     */
    public static class PopupItem {
        // 一次性
        public static final int CLOSE_TYPE_ONCE_ONLY = 1;
        // 每天一次
        public static final int CLOSE_TYPE_ONCE_PER_DAY = 2;
        // 每次进游戏一次
        public static final int CLOSE_TYPE_ONCE_PER_GAME = 3;

        // 可用券
        public static final int TYPE_COUPON = 1;
        // 图片
        public static final int TYPE_IMAGE = 2;
        // 自定义文字
        public static final int TYPE_TEXT = 3;

        /**
         *  id
         */
        private String popUpId;
        /**
         * 弹框类型
         */
        private int type;

        /**
         * 跳转类型
         */
        private int jumpType;

        /**
         * 弹框地址
         */
        private String popupUrl;

        /**
         * 跳转地址
         */
        private String jumpUrl;

        /**
         * 横屏图片
         */
        private String landscapeImage;
        /**
         * 竖屏图片
         */
        private String portraitImage;

        /**
         * toast图片
         */
        private String toastImage;

        /**
         * 弹框的延迟时间
         */
        private long delayMillis;

        private long expireMillis;

        /**
         * 关闭方式
         */
        private int closeType;

        /**
         * The id is the key in the stored shown-records and is compared with equals during
         * pruning, so ids must stay stable across config loads for the close rules to hold.
         */
        public String getPopUpId() {
            return popUpId;
        }

        public void setPopUpId(String popUpId) {
            this.popUpId = popUpId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getJumpType() {
            return jumpType;
        }

        public void setJumpType(int jumpType) {
            this.jumpType = jumpType;
        }

        public String getPopupUrl() {
            return popupUrl;
        }

        public void setPopupUrl(String popupUrl) {
            this.popupUrl = popupUrl;
        }

        public String getJumpUrl() {
            return jumpUrl;
        }

        public void setJumpUrl(String jumpUrl) {
            this.jumpUrl = jumpUrl;
        }

        public String getLandscapeImage() {
            return landscapeImage;
        }

        public void setLandscapeImage(String landscapeImage) {
            this.landscapeImage = landscapeImage;
        }

        public String getPortraitImage() {
            return portraitImage;
        }

        public void setPortraitImage(String portraitImage) {
            this.portraitImage = portraitImage;
        }

        public String getToastImage() {
            return toastImage;
        }

        public void setToastImage(String toastImage) {
            this.toastImage = toastImage;
        }

        /**
         * Counts only when another popup is on screen at enqueue time. Zero or a negative value
         * queues the item without waiting.
         */
        public long getDelayMillis() {
            return delayMillis;
        }

        /**
         * FloatViewManager sets this to 0 when a delayed item's timer fires, before queueing it.
         */
        public void setDelayMillis(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public long getExpireMillis() {
            return expireMillis;
        }

        public void setExpireMillis(long expireMillis) {
            this.expireMillis = expireMillis;
        }

        public int getCloseType() {
            return closeType;
        }

        public void setCloseType(int closeType) {
            this.closeType = closeType;
        }
    }

    /**
     * A non-null position is what makes the floating entry and panel show. Its values are handed
     * unchanged to the panel manager and the view controller.
     */
    public static class FloatPosition {

        /** 左右偏移 */
        private float offsetX;
        /** 上下偏移 */
        private float offsetY;

        /** 面板地址 */
        private String panelUrl;

        public float getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(float offsetX) {
            this.offsetX = offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
        }

        public String getPanelUrl() {
            return panelUrl;
        }

        public void setPanelUrl(String panelUrl) {
            this.panelUrl = panelUrl;
        }

    }
}
