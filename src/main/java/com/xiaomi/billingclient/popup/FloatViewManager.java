/*
 * Coordinates the in-game floating entry and its popups on the main thread. setActivity keeps a
 * weak activity reference and requests the popup config. On success, handleConfig parses the
 * config, resets and prunes the shown-records kept in preferences, shows the floating entry and
 * picks at most one fullscreen item and one banner item. Each picked item passes a close-type
 * check that also records it as shown. It then either shows at once or waits in pendingQueue while
 * any showing flag is set, and each dismiss callback clears its flag and pulls the next item.
 * dismissPopups stops all of this and sets skipNextShow, which also swallows the next config load.
 */
package com.xiaomi.billingclient.popup;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.IBillingResultCallback.Stub;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.floatwindow.DismissListener;
import com.xiaomi.billingclient.floatwindow.FloatCouponManager;
import com.xiaomi.billingclient.floatwindow.FloatImageManager;
import com.xiaomi.billingclient.floatwindow.FloatPanelManager;
import com.xiaomi.billingclient.floatwindow.FloatToastManager;
import com.xiaomi.billingclient.floatwindow.FloatViewController;
import com.xiaomi.billingclient.floating.WebActivity;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.gateway.ResponseParser;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.JsonUtils;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.web.BaseWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浮动窗口管理类
 */
public class FloatViewManager {

    private final String logTag = FloatViewManager.class.getSimpleName();

    /**
     * Bound to the main looper, so config callbacks and delayed popups run on the UI thread.
     * dismissPopups removes every message on it with a null token, which also drops a handleConfig
     * that is still waiting to run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Items waiting for the on-screen popup to close. Every queued item has a delay of zero or
     * less, so re-enqueueing one puts it straight back at the tail. dismissPopups clears it
     * together with pending delayed posts.
     */
    private final Queue<PopupConfig.PopupItem> pendingQueue = new LinkedList<>();

    /**
     * Set by dismissPopups. While true, showNextPopup drains nothing. The next handleConfig
     * call only clears it and shows nothing, so popups return on the config load after that.
     */
    private boolean skipNextShow;

    /**
     * Replaced on every handled config load, including with null when parsing yields nothing,
     * after which reshowPopups does nothing.
     */
    private PopupConfig popupConfig;
    /**
     * Held weakly so the singleton does not keep an activity alive. Every lookup goes through
     * getCurrentActivity, which yields null once the activity is collected, and enqueuePopup then
     * drops items.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Taken from the first valid activity and used to register and unregister configReceiver, so
     * the receiver is not tied to one activity.
     */
    private Application application;
    /**
     * Orientation recorded at the last handled config load. It is null until one is handled, and
     * onConfigurationChanged ignores changes while it is null.
     */
    private Boolean lastHorizontal;
    @Nullable
    private BroadcastReceiver configReceiver;

    /**
     * While either flag is true, showNextPopup releases nothing. The setters below call it right
     * away, so clearing a flag releases one waiting item.
     */
    public boolean paused = false;
    public boolean blocked = false;

    /**
     * One per popup type. Any one being true means a popup is on screen and new items wait in the
     * queue.
     */
    private boolean couponShowing = false;
    private boolean imageShowing = false;
    private boolean toastShowing = false;

    /**
     * Created on first call through the holder class, and the JVM's class initialisation makes
     * that creation happen once.
     */
    public static FloatViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Setting true also calls showNextPopup, which then returns without polling.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        showNextPopup();
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        showNextPopup();
    }

    /**
     * A null reference is ignored, but an invalid activity still replaces the stored reference
     * before returning, so later lookups see no activity. The config request runs on each valid
     * call. Its success is posted to the main handler, so a dismissPopups before it runs removes
     * it.
     */
    public void setActivity(WeakReference<Activity> activityRef) {
        if (activityRef == null) {
            return;
        }
        this.activityRef = activityRef;
        final Activity activity = activityRef.get();
        if (BillingUtils.isActivityInvalid(activity)) {
            return;
        }
        this.application = (Application) activity.getApplicationContext();
        // 预加载接口
        BillingClientImpl.getInstance().sendNetData(null, Constants.LOAD_CONFIG_PATH, new Stub() {

            @Override
            public void onSuccess(String data) {
                BillingUtils.log(logTag, "loadFloatViewConfig success");
                // The preload runs before handleConfig, so it happens even when handleConfig skips
                // the load or returns early.
                mainHandler.post(() -> {
                    // 预加载 浏览器 webview
                    preloadWebView(activity);
                    // 处理配置
                    handleConfig(data);
                });
            }

            @Override
            public void onError(int code, String msg) {
                // A failed request only logs and is not retried here.
                BillingUtils.log(logTag, msg);
            }
        });

    }

    /**
     * The panel was closed from inside: the ball goes back to its edge.
     */
    public void onPanelClosed() {
        FloatViewController.getInstance().onPanelHidden();
    }

    public void dismissPopup(String url) {
        FloatPanelManager.getInstance().showPanel(url);
    }

    /**
     * 完全销毁所有浮窗
     */
    public void dismissAllFloatViews() {
        // The receiver is unregistered last and nulled, so a later registerConfigReceiver does not
        // unregister it a second time.
        BillingUtils.log(logTag, "dismissAllFloatView()");
        dismissPopups();
        // 取消浮窗入口
        FloatViewController.getInstance().dismiss();
        // 取消广播监听
        if (configReceiver != null) {
            application.unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }

    /**
     * Only the float list is offered again. shouldShow still applies, so items already recorded
     * for their close type are skipped.
     */
    public void reshowPopups() {
        if (popupConfig == null) {
            return;
        }
        showPopups(popupConfig.getFloatPopups());
    }

    /**
     * Stops at the first item shouldShow accepts, so at most one item per list is queued. Because
     * shouldShow records an accepted item, later items are neither checked nor recorded. Example:
     * for A (already shown once-only), B (new once-per-game) and C, A is refused, B is recorded
     * and queued, and C is untouched.
     */
    public void showPopups(List<PopupConfig.PopupItem> items) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            PopupConfig.PopupItem item = items.get(i);
            if (shouldShow(item)) {
                enqueuePopup(item);
                break;
            }
        }
    }

    /**
     * Each of these four methods forwards a pair of action constants and the user id to
     * launchAction.
     */
    public void openOrdersList(String userId) {
        launchAction(userId, Constants.ORDERS_LIST_ACTION, Constants.ORDERS_LIST_DISCOVER_ACTION);
    }

    public void openPaymentMethod(String userId) {
        launchAction(userId, Constants.PAY_METHOD_ACTION, Constants.PAY_METHOD_DISCOVER_ACTION);
    }

    public void openSubscriptionList(String userId) {
        launchAction(userId, Constants.SUBSCRIPTION_LIST_ACTION, Constants.SUBSCRIPTION_LIST_DISCOVER_ACTION);
    }

    public void openFeedback(String userId) {
        launchAction(userId, Constants.FEEDBACK_ACTION, Constants.FEEDBACK_DISCOVER_ACTION);
    }

    /**
     * 是否需要开启拉取新浮窗的机制
     */
    public boolean isFloatViewEnabled() {
        // False from a dismissPopups until the next config load clears skipNextShow.
        return !skipNextShow;
    }

    /**
     * 记录此时的横竖屏
     */
    public void recordOrientation(Activity activity) {
        lastHorizontal = DeviceUtils.isLandscape(activity);
    }

    /**
     * The controller is told about every broadcast change. Popups are dismissed only when the
     * orientation differs from the one recorded at the last config load. Example: recorded
     * portrait, now landscape, so dismissPopups runs and sets skipNextShow.
     */
    public void onConfigurationChanged(Activity activity) {
        boolean horizontal = DeviceUtils.isLandscape(activity);
        FloatViewController.getInstance().onConfigurationChanged();
        BillingUtils.log(logTag, "mIsScreenHorizontal = " + lastHorizontal);
        if (lastHorizontal == null || (horizontal == lastHorizontal)) {
            return;
        }
        // 横竖屏发生了切换
        BillingUtils.log(logTag, "change different and update");
        dismissPopups();
    }

    // WebPage Activity 打开事件
    public void openWebPage(String actionUrl) {

        // Nothing opens without a live activity or with an empty URL.
        Activity activity = getCurrentActivity();
        if (BillingUtils.isActivityInvalid(activity)) {
            return;
        }

        if (TextUtils.isEmpty(actionUrl)) {
            return;
        }

        Intent intent = new Intent(activity, WebActivity.class);

        intent.putExtra("extra_url", actionUrl);

        activity.startActivity(intent);

        // Queued popups keep waiting while the page is in front and stay held until paused is
        // cleared through setPaused(false).
        getInstance().setPaused(true);
    }

    // 单例持有类
    public static final class SingletonHolder {

        public static final FloatViewManager INSTANCE = new FloatViewManager();

        private SingletonHolder() {
        }
    }

    private FloatViewManager() {
    }

    /**
     * Loads the coupon page in a fresh web view created with the activity. The view is not stored
     * or attached here.
     */
    private void preloadWebView(Activity activity) {
        final WebView webView = new BaseWebView(activity);
        webView.loadUrl(Constants.COUPON_POP_URL);

    }

    // 处理浮窗的配置
    private void handleConfig(@NonNull String data) {
        // 浮窗已被关闭过，跳过本次展示
        if (skipNextShow) {
            // Consumes the flag set by dismissPopups. This one load is dropped entirely, without
            // recording orientation, registering the receiver or parsing.
            skipNextShow = false;
            return;
        }
        Activity activity = getCurrentActivity();
        if (BillingUtils.isActivityInvalid(activity)) {
            return;
        }
        // 记录横竖屏
        recordOrientation(activity);
        // 监听横竖屏
        registerConfigReceiver();
        // 解析布局
        popupConfig = ResponseParser.parseFloatViewConfig(data);
        // 配置为空，不显示浮窗
        if (popupConfig == null) {
            return;
        }
        List<PopupConfig.PopupItem> fullscreenList = popupConfig.getFullscreenPopups();

        List<PopupConfig.PopupItem> bannerList = popupConfig.getBannerPopups();

        // Float items are not shown at load, but filterPopups counts their ids as current when
        // pruning once-only records.
        List<PopupConfig.PopupItem> floatedList = popupConfig.getFloatPopups();

        // 展示之前,先过滤
        filterPopups(fullscreenList, bannerList, floatedList);

        // 展示浮窗的入口
        PopupConfig.FloatPosition floatPosition = popupConfig.getPosition();

        // Without a position neither the panel nor the floating entry appears, while fullscreen
        // and banner items still can. The panel manager receives the position before the entry is
        // shown.
        if (floatPosition != null) {
            FloatPanelManager.getInstance().show(activityRef, floatPosition);
            showFloatView(activityRef, floatPosition);
        }

        // 展示全屏
        if (fullscreenList != null && fullscreenList.size() > 0) {
            // Fullscreen goes first. When its chosen item is shown at once, its showing flag is
            // already set, so the banner item then waits in the queue.
            showPopups(fullscreenList);
        }

        // 展示banner
        if (bannerList != null && bannerList.size() > 0) {
            showPopups(bannerList);
        }
    }

    // 显示浮窗入口
    private void showFloatView(
            @NonNull WeakReference<Activity> activityRef, @NonNull PopupConfig.FloatPosition floatPosition) {
        // 显示浮窗
        FloatViewController.getInstance().show(activityRef, floatPosition, () -> {
            // 关闭回调
            FloatPanelManager.getInstance().showPanel(null);
        });
    }

    /**
     * Clears pending work before hiding views. Removing the handler messages drops delayed items
     * and any posted config, and clearing the queue keeps dismiss callbacks from pulling a queued
     * item. skipNextShow also makes showNextPopup return early.
     */
    private void dismissPopups() {
        BillingUtils.log(logTag, "dismissFloatView()");
        skipNextShow = true;
        mainHandler.removeCallbacksAndMessages(null);
        pendingQueue.clear();
        // 取消四个面板的浮窗
        FloatPanelManager.getInstance().hide(true);
        FloatCouponManager.getInstance().dismiss();
        FloatImageManager.getInstance().dismiss();
        FloatToastManager.getInstance().dismiss();
    }

    /**
     * 依据closeType和缓存的数据，判断是否应该加载
     */
    private boolean shouldShow(@NonNull PopupConfig.PopupItem item) {
        // Each close type has its own preference record, and an unknown type is refused. Accepting
        // an item writes it into that record, so two calls for the same new id return true and
        // then false.
        if (item.getCloseType() == PopupConfig.PopupItem.CLOSE_TYPE_ONCE_ONLY) {
            return shouldShowOnce(item);
        }
        if (item.getCloseType() == PopupConfig.PopupItem.CLOSE_TYPE_ONCE_PER_DAY) {
            return shouldShowOncePerDay(item);
        }
        if (item.getCloseType() == PopupConfig.PopupItem.CLOSE_TYPE_ONCE_PER_GAME) {
            return shouldShowOncePerGame(item);
        }
        return false;
    }

    /**
     * 根据类型将弹框放到队列中，延迟加载
     */
    private void enqueuePopup(@NonNull PopupConfig.PopupItem item) {
        // Without a live activity the item is dropped, not queued.
        if (getCurrentActivity() == null) {
            return;
        }
        // 若当前没有显示中的弹框，直接显示
        if (!couponShowing && !imageShowing && !toastShowing) {
            // Shown right away even if delayMillis is positive, because the delay only applies
            // while another popup is on screen.
            showPopup(item);
        } else {
            // 若存在显示中的，延迟显示
            if (item.getDelayMillis() > 0) {
                // The delay counts from now, and the item joins the queue only when the timer
                // fires. If no popup is showing and neither blocked nor paused is set by then, the
                // queue head is released at once; otherwise the item waits like any queued item.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 置零，立刻放入队列中，排队显示
                        item.setDelayMillis(0);
                        // Example: with a delay of 3000 and a coupon showing, the item is queued 3
                        // s later with delay 0, so later re-queues from showNextPopup do not wait
                        // again.
                        pendingQueue.offer(item);
                        if (couponShowing || imageShowing || toastShowing || blocked || paused) {
                            return;
                        }
                        showNextPopup();
                    }
                }, item.getDelayMillis());
            } else {
                // 无延迟，直接加入待加载队列
                pendingQueue.offer(item);
            }
        }
    }

    /**
     * 展示实际弹窗
     */
    private void showPopup(@NonNull final PopupConfig.PopupItem item) {
        // 展示可用券浮窗
        if (item.getType() == PopupConfig.PopupItem.TYPE_COUPON) {
            // Each flag is set before scheduleShow and cleared in that popup's dismiss callback,
            // which then pulls the next queued item. An item of any other type sets no flag and
            // shows nothing.
            couponShowing = true;
            FloatCouponManager.getInstance().scheduleShow(activityRef, item, new DismissListener() {
                @Override
                public void onDismiss() {
                    couponShowing = false;
                    showNextPopup();
                }
            });
        } else if (item.getType() == PopupConfig.PopupItem.TYPE_IMAGE) {
            // 展示图片浮窗
            imageShowing = true;
            FloatImageManager.getInstance().scheduleShow(activityRef, item, new DismissListener() {
                @Override
                public void onDismiss() {
                    imageShowing = false;
                    showNextPopup();
                }
            });
        } else if (item.getType() == PopupConfig.PopupItem.TYPE_TEXT) {
            toastShowing = true;
            FloatToastManager.getInstance().scheduleShow(activityRef, item, new DismissListener() {
                @Override
                public void onDismiss() {
                    toastShowing = false;
                    showNextPopup();
                }
            });
        }
    }

    /**
     * Takes at most one item per call. Handing it to enqueuePopup either shows it or, when a popup
     * is still up, puts it back at the tail.
     */
    private void showNextPopup() {
        if (blocked || paused || skipNextShow) {
            return;
        }
        PopupConfig.PopupItem popupItem = pendingQueue.poll();
        if (popupItem != null) {
            enqueuePopup(popupItem);
        }
    }

    private void launchAction(String userId, String storeAction, String discoverAction) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // If no installed activity handles the intent, the call only logs. The user id is added
        // only to an intent that is about to be started.
        Intent intent = BillingUtils.createStoreIntent(storeAction, discoverAction);
        if (!BillingUtils.hasActivityFor(activity, intent)) {
            BillingUtils.log(logTag, "Current client doesn't support. action = " + storeAction);
            return;
        }
        intent.putExtra("userId", userId);
        activity.startActivity(intent);
    }

    /**
     * Null both when no reference was set and when the activity was collected, and callers treat
     * the two cases the same.
     */
    private Activity getCurrentActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    // 一次性的
    private boolean shouldShowOnce(@NonNull final PopupConfig.PopupItem item) {
        // once_only holds a JSON list of ids across loads. pruneOnceOnlyCache drops ids missing
        // from the current config, so an id that leaves the config and later returns can show
        // again.
        String value = PrefsUtils.getString(getCurrentActivity(), "once_only");
        if (TextUtils.isEmpty(value)) {
            List<String> idList = new ArrayList<>();
            idList.add(item.getPopUpId());
            String strInfo = JsonUtils.toJson(idList);
            PrefsUtils.putString(getCurrentActivity(), "once_only", strInfo);
            return true;
        }
        // Example: with [a] stored, item b is appended, [a,b] is saved and true is returned. Item
        // a returns false and nothing is written.
        List<String> idList = JsonUtils.parseList(value);
        if (idList.contains(item.getPopUpId())) {
            return false;
        } else {
            idList.add(item.getPopUpId());
            String strInfo = JsonUtils.toJson(idList);
            PrefsUtils.putString(getCurrentActivity(), "once_only", strInfo);
            return true;
        }
    }

    // 每天显示
    private boolean shouldShowOncePerDay(@NonNull PopupConfig.PopupItem item) {
        // once_per_day holds a JSON array of objects with popUpId and popUpTime in milliseconds. A
        // new id is stamped with the current time and accepted, while a known id is decided by its
        // stored time alone.
        String value = PrefsUtils.getString(getCurrentActivity(), "once_per_day");
        // 若浮窗信息为空，直接加入
        if (TextUtils.isEmpty(value)) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("popUpId", item.getPopUpId());
                jsonObject.put("popUpTime", System.currentTimeMillis());
                jsonArray.put(jsonObject);
                // 更新缓存
                PrefsUtils.putString(getCurrentActivity(), "once_per_day", jsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        // 若浮窗信息不为空，查找缓存中的记录
        try{
            JSONArray jsonArray = new JSONArray(value);
            boolean isIn = false;
            boolean canShow = true;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject localJsonObject = jsonArray.optJSONObject(i);
                String id = localJsonObject.optString("popUpId");
                if (!TextUtils.equals(item.getPopUpId(), id)) {
                    continue;
                }
                isIn = true;
                long lastPopTime = localJsonObject.optLong("popUpTime");
                // Within 24 hours of the stored time the popup is refused and the time stays, so it
                // shows again a day after it was stored. A clock set back gives a negative
                // difference, which also refuses. An entry at least a day old lets the popup show
                // without restamping; pruneOncePerDayCache normally removes such entries first.
                if (System.currentTimeMillis() - lastPopTime < TimeUnit.DAYS.toMillis(1)) {
                    // 没过一天, 不展示
                    canShow = false;
                }
                break;
            }
            if (!isIn) {
                // Appending leaves the stored times of other ids untouched.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("popUpId", item.getPopUpId());
                jsonObject.put("popUpTime", System.currentTimeMillis());
                jsonArray.put(jsonObject);
                // 更新缓存
                PrefsUtils.putString(getCurrentActivity(), "once_per_day", jsonArray.toString());
                return true;
            }
            return canShow;
        } catch (JSONException e) {
            // A stored value that fails to parse refuses the item and leaves the stored value as
            // it is.
            e.printStackTrace();
            return false;
        }
    }

    // 每次进游戏显示一次
    private boolean shouldShowOncePerGame(@NonNull PopupConfig.PopupItem item) {
        // Same shape as once_only, but filterPopups removes the whole key at each handled config
        // load, so each id can show once per load.
        String value = PrefsUtils.getString(getCurrentActivity(), "once_per_game");
        if (TextUtils.isEmpty(value)) {
            List<String> idList = new ArrayList<>();
            idList.add(item.getPopUpId());
            String strInfo = JsonUtils.toJson(idList);
            PrefsUtils.putString(getCurrentActivity(), "once_per_game", strInfo);
            return true;
        }
        List<String> idList = JsonUtils.parseList(value);
        if (idList.contains(item.getPopUpId())) {
            return false;
        } else {
            idList.add(item.getPopUpId());
            String strInfo = JsonUtils.toJson(idList);
            PrefsUtils.putString(getCurrentActivity(), "once_per_game", strInfo);
            return true;
        }
    }

    /**
     * 展示之前清理展示记录缓存
     */
    private void filterPopups(List<PopupConfig.PopupItem> fullscreenList, List<PopupConfig.PopupItem> bannerList,
                              List<PopupConfig.PopupItem> floatedList) {
        // Per-game records are wiped first. Then once-per-day entries older than a day are
        // dropped, and then once-only ids are cut down to those found in any of the three current
        // lists.
        clearOncePerGameCache();
        ArrayList<PopupConfig.PopupItem> localArray = new ArrayList<>();
        if (fullscreenList != null && fullscreenList.size() > 0) {
            localArray.addAll(fullscreenList);
        }
        if (bannerList != null && bannerList.size() > 0) {
            localArray.addAll(bannerList);
        }
        if (floatedList != null && floatedList.size() > 0) {
            localArray.addAll(floatedList);
        }
        pruneOncePerDayCache();
        pruneOnceOnlyCache(localArray);
    }

    /**
     * 进游戏后清空缓存
     */
    private void clearOncePerGameCache(){
        // Removing the key makes the next per-game check start from an empty list.
        PrefsUtils.removeKey(getCurrentActivity(), "once_per_game");
    }

    /**
     * 剪切只出现一次的缓存
     */
    private void pruneOnceOnlyCache(ArrayList<PopupConfig.PopupItem> localArray) {
        String value = PrefsUtils.getString(getCurrentActivity(), "once_only");
        if (TextUtils.isEmpty(value)) {
            return;
        }
        List<String> idList = JsonUtils.parseList(value);
        // Walks backwards so that removing index i does not shift entries still to be visited.
        // Example: with [a,b,c] stored and only b in the config, c and then a are removed, leaving
        // [b].
        for (int i = idList.size() - 1; i >= 0; i--) {
            String cacheId = idList.get(i);
            boolean isIn = false;
            for (int j = 0; j < localArray.size(); j++) {
                PopupConfig.PopupItem item = localArray.get(j);
                if (item.getPopUpId().equals(cacheId)) {
                    isIn = true;
                    break;
                }
            }
            if (!isIn) {
                idList.remove(i);
            }
        }
        // The list is written back even when nothing was removed.
        JSONArray jsonArray = new JSONArray(idList);
        PrefsUtils.putString(getCurrentActivity(), "once_only", jsonArray.toString());
    }

    /**
     * 剪切每天展示的显示缓存
     */
    private void pruneOncePerDayCache() {
        String value = PrefsUtils.getString(getCurrentActivity(), "once_per_day");
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try{
            JSONArray jsonArray = new JSONArray(value);
            // Walks backwards for the same reason as pruneOnceOnlyCache, and entries that are not
            // objects are kept. An entry exactly one day old is kept, because the test is strictly
            // greater.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                JSONObject localJsonObject = jsonArray.optJSONObject(i);
                if (localJsonObject == null) {
                    continue;
                }
                long lastPopTime = localJsonObject.optLong("popUpTime");
                // Example: an entry stored at 10:00 and checked at 10:01 the next day differs by
                // more than 86,400,000 ms, so it is removed and shouldShowOncePerDay then treats
                // the id as new.
                if (System.currentTimeMillis() - lastPopTime > TimeUnit.DAYS.toMillis(1)) {
                    // 大于一天, 从已展示列表中删除
                    jsonArray.remove(i);
                }
            }
            PrefsUtils.putString(getCurrentActivity(), "once_per_day", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerConfigReceiver() {
        // Registered on the application, so it outlives the activity. Once the activity is gone it
        // tears everything down, itself included. A receiver from an earlier config is replaced.
        if (configReceiver != null) {
            application.unregisterReceiver(configReceiver);
        }
        configReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                BillingUtils.log(logTag, "ChangeReceiver = ");

                // When a configuration broadcast arrives after the activity is gone, everything is
                // torn down, including this receiver. Otherwise the orientation is compared.
                final Activity activity = getCurrentActivity();

                if (activity == null) {
                    FloatViewManager.getInstance().dismissAllFloatViews();
                    return;
                }

                getInstance().onConfigurationChanged(activity);
            }
        };
        application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }
}
