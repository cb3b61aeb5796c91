/*
 * Drives the floating ball, its panel and the popups from the float view config that StandInStore
 * serves, and reads which windows are on screen from the shadow window manager. Each test resets
 * FloatViewManager's singleton flags, installs the store, enables the float view on the host, and
 * then serves a config. It connects, or reconnects, to get that config shown. popup builds one
 * entry, and serve puts the first entry in startGamePopup and the rest in connectDelayPopup. The
 * tests cover close frequencies and the records they save, expiry, queueing behind a popup and
 * behind setBlocked, taps, rotation and the host's lifecycle.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.floating.FloatBallView;
import com.xiaomi.billingclient.floating.FloatCouponView;
import com.xiaomi.billingclient.floating.FloatImageView;
import com.xiaomi.billingclient.floating.FloatPanelView;
import com.xiaomi.billingclient.floating.FloatToastView;
import com.xiaomi.billingclient.floating.WebActivity;
import com.xiaomi.billingclient.floatwindow.FloatPanelManager;
import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.web.SdkWebBridgeJS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInStore;

/**
 * The floating ball, its panel and the popups, from the config the stand-in store serves.
 */
public class FloatViewTest extends BillingTestBase {

    /**
     * Each popup's jumpUrl is this URL plus its id; tapPrioritiesOpenThePanelOrAWebPage checks the
     * URL for the id "web".
     */
    private static final String PANEL_URL = "https://panel.standin.invalid/";

    private StandInStore store;

    /**
     * Runs after BillingTestBase.createHost, so client and host already exist here.
     */
    @Before
    public void installStore() throws ReflectiveOperationException {
        // FloatViewManager is a process-wide singleton: clear what an earlier test's
        // dismissFloatView left set, so that this test's first config is shown.
        Field skipNextShow = FloatViewManager.class.getDeclaredField("skipNextShow");
        skipNextShow.setAccessible(true);
        skipNextShow.setBoolean(FloatViewManager.getInstance(), false);
        // tapPrioritiesOpenThePanelOrAWebPage leaves paused set to true, so it is cleared for the
        // next test.
        FloatViewManager.getInstance().paused = false;
        store = StandInStore.install(RuntimeEnvironment.getApplication());
        client.enableFloatView(host);
    }

    /**
     * Judging by the tests below: type 1, 2 and 3 show FloatCouponView, FloatImageView and
     * FloatToastView. closeType 1, 2 and 3 mean once only, once per day and once per game.
     * jumpType 1 opens the panel and jumpType 2 opens WebActivity. delay is in milliseconds.
     */
    private static JSONObject popup(String id, int type, int closeType, int jumpType, long delay) throws Exception {
        return new JSONObject().put("id", id).put("popupType", type).put("popFrequency", closeType)
                .put("jumpType", jumpType).put("jumpUrl", PANEL_URL + id).put("delayTime", delay)
                .put("portraitImage", "https://img.standin.invalid/" + id + ".png")
                .put("landscapeImage", "https://img.standin.invalid/" + id + "-land.png")
                .put("toastImage", "https://img.standin.invalid/" + id + "-toast.png");
    }

    /**
     * Serves a config with the ball, the first popup in the fullscreen list and the others in the
     * banner list.
     */
    private void serve(JSONObject fullscreen, JSONObject... banners) throws Exception {
        // The whole config is replaced. Windows already on screen do not change; the new config
        // shows on the next connect.
        store.floatViewConfig = new JSONObject()
                .put("floatingBall", new JSONObject().put("panelUrl", PANEL_URL).put("x", 1.0).put("y", 0.5))
                .put("startGamePopup", new JSONArray().put(fullscreen))
                .put("connectDelayPopup", new JSONArray(List.of(banners)))
                .toString();
    }

    /**
     * The float windows on screen, the host's own window left out.
     */
    private List<View> floatWindows() {
        // The shadow's list also holds the host's decor view, which is removed so that only float
        // windows are counted.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews());
        views.remove(host.getWindow().getDecorView());
        return views;
    }

    private List<Class<?>> windows() {
        List<Class<?>> classes = new ArrayList<>();
        for (View view : floatWindows()) {
            classes.add(view.getClass());
        }
        return classes;
    }

    private <T extends View> T window(Class<T> type) {
        for (View view : floatWindows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        // The failure message lists the window classes that are on screen.
        throw new AssertionError(type.getSimpleName() + " is not on screen: " + windows());
    }

    /**
     * Ending and connecting again makes the store serve the current config, so its popups are
     * judged anew.
     */
    private void reconnect() {
        client.endConnection();
        connect();
    }

    @Test
    public void showsBallPopupAndPanelUntilDismissed() throws Exception {
        serve(popup("image", 2, 1, 0, 0));
        connect();
        assertTrue(windows().contains(FloatBallView.class));
        assertTrue(windows().contains(FloatImageView.class));

        FloatBallView ball = window(FloatBallView.class);
        ball.findViewById(R.id.float_ball).performClick();
        idle();
        int x = ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
        // x must stay in the range from 0 up to, but not including, the screen width after the
        // tap.
        assertTrue("the tapped ball stays on screen at " + x, x >= 0 && x < DeviceUtils.getScreenWidth(host));
        assertTrue(windows().contains(FloatPanelView.class));
        window(FloatPanelView.class).findViewById(R.id.close).performClick();
        assertFalse(windows().contains(FloatPanelView.class));

        // The closed panel's snap is still running when a tap on the edge bar snaps again; a snap
        // left running would touch the removed ball.
        ball.findViewById(R.id.edge_bar).performClick();
        // The dismiss comes right after the edge bar tap, while the snap it starts is still
        // running.
        client.dismissFloatView();
        assertTrue(windows().isEmpty());
        // Lets any snap still running play out after the ball is gone. The test passes only if
        // nothing fails during this time.
        idleFor(2000);
    }

    @Test
    public void endOfTheActivityRemovesEverything() throws Exception {
        serve(popup("image", 2, 3, 0, 0));
        connect();
        // The ball and the image popup.
        assertEquals(2, windows().size());
        hostController.pause().stop().destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void closeTypesDecideWhatShowsAgain() throws Exception {
        // closeType 1: once the toast is closed, no later connect shows it.
        serve(popup("once", 3, 1, 0, 0));
        connect();
        assertTrue(windows().contains(FloatToastView.class));
        window(FloatToastView.class).findViewById(R.id.close).performClick();
        reconnect();
        assertFalse("once only", windows().contains(FloatToastView.class));

        // closeType 3: a closed toast shows again after the next config arrives, even with an
        // unchanged config.
        serve(popup("game", 3, 3, 0, 0));
        reconnect();
        window(FloatToastView.class).findViewById(R.id.close).performClick();
        reconnect();
        assertTrue("once per game clears with each config", windows().contains(FloatToastView.class));
        window(FloatToastView.class).findViewById(R.id.close).performClick();

        // A record twenty hours old still refuses the popup. In
        // recordsArePrunedBeforeAConfigIsShown, a record forty-eight hours old is pruned instead.
        long twentyHoursAgo = System.currentTimeMillis() - 20 * 3_600_000L;
        PrefsUtils.putString(host, "once_per_day", new JSONArray()
                .put(new JSONObject().put("popUpId", "day").put("popUpTime", twentyHoursAgo)).toString());
        serve(popup("day", 3, 2, 0, 0));
        reconnect();
        assertFalse("once per day", windows().contains(FloatToastView.class));
        long stamp = new JSONArray(PrefsUtils.getString(host, "once_per_day")).getJSONObject(0).getLong("popUpTime");
        assertEquals("a refusal keeps the time it was shown", twentyHoursAgo, stamp);
    }

    @Test
    public void expiryOfAnEarlierPopupLeavesTheNextOne() throws Exception {
        // Index type - 1 gives the view class expected for popupType 1, 2 and 3.
        List<Class<?>> types = List.of(FloatCouponView.class, FloatImageView.class, FloatToastView.class);
        for (int type = 1; type <= 3; type++) {
            serve(popup("expiring" + type, type, 3, 0, 0).put("dismissTime", 2000));
            // Without the ball, whose animation would run the clock on.
            JSONObject config = new JSONObject(store.floatViewConfig);
            config.remove("floatingBall");
            store.floatViewConfig = config.toString();
            // The first connect shows the popup and starts its 2000 ms expiry. After a dismiss,
            // the next connect shows nothing, and the one after that shows the popup again.
            reconnect();
            client.dismissFloatView();
            reconnect();
            reconnect();
            // About 2200 ms have now passed since the first showing (three 500 ms connects plus
            // 700 ms). The first expiry has fired, but the popup shown by the latest connect must
            // still be there.
            idleFor(700);
            assertTrue("the first one's expiry has passed", windows().contains(types.get(type - 1)));
            client.dismissFloatView();
            // Dismissing and reconnecting uses up the skipped show, so the next round starts the
            // same way as this one.
            reconnect();
        }
    }

    @Test
    public void recordsArePrunedBeforeAConfigIsShown() throws Exception {
        long twoDaysAgo = System.currentTimeMillis() - 48 * 3_600_000L;
        // Only "kept" is in the served config, so "gone" must be dropped from once_only, leaving
        // ["kept"].
        PrefsUtils.putString(host, "once_only", "[\"gone\",\"kept\"]");
        PrefsUtils.putString(host, "once_per_day", new JSONArray()
                .put(new JSONObject().put("popUpId", "day").put("popUpTime", twoDaysAgo)).toString());
        PrefsUtils.putString(host, "once_per_game", "[\"game\"]");
        // "kept" is already recorded as once only and is not shown. The toast that appears is
        // therefore "day", whose forty-eight-hour-old record was pruned.
        serve(popup("kept", 3, 1, 0, 0), popup("day", 3, 2, 0, 0));
        connect();
        assertEquals("[\"kept\"]", PrefsUtils.getString(host, "once_only"));
        assertTrue("the day-old record was pruned, so it shows", windows().contains(FloatToastView.class));
        assertEquals("", PrefsUtils.getString(host, "once_per_game"));
    }

    @Test
    public void queuedPopupWaitsForTheOneOnScreenAndTheGates() throws Exception {
        // The coupon goes in the fullscreen list with a 1000 ms lifetime, and the toast goes in
        // the banner list with a 500 ms delay.
        serve(popup("coupon", 1, 3, 0, 0).put("dismissTime", 1000), popup("toast", 3, 3, 0, 500));
        connect();
        idleFor(500);
        assertTrue(windows().contains(FloatCouponView.class));
        assertFalse("waits behind the coupon", windows().contains(FloatToastView.class));

        // The block goes on while the toast is still waiting. When the coupon expires 500 ms
        // later, the toast must still stay hidden.
        FloatViewManager.getInstance().setBlocked(true);
        idleFor(500);
        assertFalse("the coupon expired", windows().contains(FloatCouponView.class));
        assertFalse("blocked", windows().contains(FloatToastView.class));
        FloatViewManager.getInstance().setBlocked(false);
        // Unblocking is enough for the queued toast to show once the looper runs.
        idle();
        assertTrue(windows().contains(FloatToastView.class));
    }

    @Test
    public void panelPageOpensStoreScreensAndLogsIn() throws Exception {
        serve(popup("image", 2, 3, 0, 0));
        // The account the store returns for the login call below.
        store.account = "{\"userId\":\"u1\"}";
        connect();
        window(FloatBallView.class).findViewById(R.id.float_ball).performClick();
        WebView page = window(FloatPanelView.class).findViewById(R.id.panel_web_view);
        // The bridge is taken from the page under the name it is registered with, IapJsKit.
        SdkWebBridgeJS bridge = (SdkWebBridgeJS) shadowOf(page).getJavascriptInterface("IapJsKit");

        bridge.openOrdersList("u1");
        // openOrdersList only posts its work, so the looper must run before the activity is
        // started.
        idle();
        Intent orders = shadowOf(host).getNextStartedActivity();
        assertEquals(Constants.ORDERS_LIST_ACTION, orders.getAction());
        assertEquals("u1", orders.getStringExtra("userId"));

        bridge.login();
        idle();
        String script = shadowOf(page).getLastLoadedUrl();
        // The escaped quotes show the login JSON inside the script as a quoted string, for example
        // one that holds u1 and "result":true.
        assertTrue(script, script.startsWith("javascript:window.loginResult(") && script.contains("u1")
                && script.contains("\\\"result\\\":true"));
    }

    @Test
    public void tapPrioritiesOpenThePanelOrAWebPage() throws Exception {
        // The image popup has jumpType 1 (panel), and the toast has jumpType 2 (web page).
        serve(popup("panel", 2, 3, 1, 0), popup("web", 3, 3, 2, 0));
        connect();
        window(FloatImageView.class).findViewById(R.id.img).performClick();
        assertTrue(windows().contains(FloatPanelView.class));
        // The panel is hidden directly so that the toast underneath can be tapped.
        FloatPanelManager.getInstance().hide(false);
        idle();

        window(FloatToastView.class).findViewById(R.id.image).performClick();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(PANEL_URL + "web", web.getStringExtra("extra_url"));
        // The web tap sets paused, which installStore resets for the next test.
        assertTrue("paused while the page is open", FloatViewManager.getInstance().paused);
    }

    @Test
    public void turnOfTheScreenDismissesThePopups() throws Exception {
        serve(popup("image", 2, 3, 0, 0));
        connect();
        assertTrue(windows().contains(FloatImageView.class));
        // Switching to landscape and broadcasting the configuration change must remove the popups
        // and leave only the ball.
        RuntimeEnvironment.setQualifiers("+land");
        host.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals(List.of(FloatBallView.class), windows());
    }

    @Test
    public void panelBuiltInPortraitIsRebuiltAfterATurn() throws Exception {
        serve(popup("image", 2, 3, 0, 0));
        connect();
        window(FloatBallView.class).findViewById(R.id.float_ball).performClick();
        idle();
        FloatPanelView portrait = window(FloatPanelView.class);
        int portraitGravity = gravity(portrait.findViewById(R.id.panel_web_view));
        portrait.findViewById(R.id.close).performClick();

        // The display rotation changes after the portrait panel is closed, so the next tap has to
        // build a new panel for landscape.
        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        window(FloatBallView.class).findViewById(R.id.float_ball).performClick();
        FloatPanelView landscape = window(FloatPanelView.class);
        assertNotEquals(portrait, landscape);
        assertEquals(Gravity.START, gravity(landscape.findViewById(R.id.panel_web_view)));
        // In portrait the web view sits at the bottom. In landscape both the web view and the
        // panel window sit at the start.
        assertEquals(Gravity.BOTTOM, portraitGravity);
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) landscape.getLayoutParams()).gravity);
    }

    /**
     * Assumes that the view's parent is a FrameLayout.
     */
    private static int gravity(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    @Test
    public void configAfterDismissShowsNoPopups() throws Exception {
        serve(popup("image", 2, 3, 0, 0));
        connect();
        client.dismissFloatView();
        // The first config after a dismiss shows no popups; the one after that does.
        reconnect();
        assertTrue(windows().isEmpty());
        reconnect();
        assertTrue(windows().contains(FloatImageView.class));
    }
}
