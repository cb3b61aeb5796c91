/*
 * Static helpers for logging, argument checks, intent and package queries, status-bar styling,
 * time and version checks, and building the app-store intent. The status-bar helpers try a MIUI
 * reflection path first and fall back to standard system UI flags by API level. createStoreIntent
 * reads the configured store package and maps it to one of two known stores.
 */
package com.xiaomi.billingclient.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.gateway.AppConfig;
import com.xiaomi.billingclient.gateway.BillingClientImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class BillingUtils {

    private static final String TAG = "BillingUtils";

    /**
     * Logs only when the staging or preview build constant is on; otherwise the call does nothing.
     */
    public static void logDebug(String tag, String content) {
        if (Constants.STAGING_ENABLED || Constants.PREVIEW_ENABLED) {
            log(tag, content);
        }
    }

    public static void log(String tag, String content) {
        Log.d(tag, content);
    }

    /**
     * Returns true at the first null or empty string and false otherwise. For example, ("a", "")
     * gives true, while a call with no arguments gives false.
     */
    public static boolean anyEmpty(String... args) {
        for (String arg : args) {
            if (TextUtils.isEmpty(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first null argument; a call with no arguments gives false.
     */
    public static boolean anyNull(Object... args) {
        for (Object arg : args) {
            if (arg == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null context or intent gives false without querying. Otherwise the result is true when at
     * least one activity matches with MATCH_DEFAULT_ONLY.
     */
    public static boolean hasActivityFor(Context context, Intent intent) {
        if (context != null && intent != null) {
            List list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list == null) {
                return false;
            } else {
                return list.size() > 0;
            }
        }
        return false;
    }

    /**
     * All three lookups must succeed, and they stop at the first failure. Unlike hasActivityFor,
     * this uses flag 0, so activities without the DEFAULT category also count.
     */
    public static boolean canHandleIntent(Context context, @NonNull Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.resolveActivity(intent, 0) != null
                && intent.resolveActivity(packageManager) != null
                && packageManager.queryIntentActivities(intent, 0).size() != 0;
    }

    /**
     * Both ENABLED and DEFAULT count as enabled, and any disabled state gives false.
     * PackageManager throws IllegalArgumentException for a package that is not installed; that
     * exception is logged and the result is false.
     */
    public static boolean isApplicationEnabled(Context context, String packageName) {
        if (context != null && !BillingUtils.anyEmpty(packageName)) {
            try {
                int enableState = context.getPackageManager().getApplicationEnabledSetting(packageName);
                BillingUtils.log(TAG, "enableState = " + enableState);
                if (enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enableState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                BillingUtils.log(TAG, "enableState.exception = " + e.getMessage());
            }
            return false;
        } else {
            BillingUtils.log(TAG, "checkApplicationEnabled params is empty");
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTransparentStatusBar(Activity activity) {
        // From Lollipop on, the translucent flag is cleared because it would stop the status bar
        // color from applying. The bar is made transparent, and the layout flags let content draw
        // beneath the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Setup Status Dark Mode For Activity
     *
     * @return flag
     * 0 ---> not applied or translucent fallback
     * 1 ---> MIUI
     * 3 ---> M
     */
    public static int applyStatusBarDarkMode(Activity activity) {
        // The result stays 0 below KitKat and in the translucent fallback branch.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The MIUI reflection path is tried first. Only when it fails does the standard
            // light-status-bar flag apply, on M and above.
            if (setMiuiDarkMode(activity, true)) {
                flag = 1;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = activity.getWindow().getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                flag = 3;
            } else {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        return flag;
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    private static boolean setMiuiDarkMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                // To turn the mode on, the flag is passed as both arguments; to turn it off, 0 is
                // passed together with the flag.
                if (dark) {
                    method.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    method.invoke(window, 0, darkModeFlag);
                }
                // result is set before the M-only branch, so the MIUI flag alone is enough for
                // success on versions below M.
                result = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Four days is 345,600,000 ms, and only an interval strictly greater than that counts as
     * expired. A timestamp in the future gives a negative interval, so the result is false.
     */
    public static boolean isExpired(long timeMillis) {
        long now = new Date().getTime();
        long interval = now - timeMillis;
        // more than four days
        return interval > 4 * 24 * 60 * 60 * 1000L;
    }

    /**
     * The path is resolved relative to the root of external storage.
     */
    public static boolean fileExists(String file) {
        return new File(Environment.getExternalStorageDirectory(), file).exists();
    }

    /**
     * The null check comes first and short-circuits, so a null activity is never dereferenced.
     */
    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Both the subscription type and the all-types constant count as subscription.
     */
    public static boolean isSubscriptionType(String priceType) {
        return TextUtils.equals(Constants.SKU_TYPE_SUBS, priceType)
                || TextUtils.equals(Constants.SKU_TYPE_ALL, priceType);
    }

    /**
     * 判断版本号是否低于 121。
     */
    public static boolean isLegacyVersion(int apiVersion) {
        // The comparison is strict, so a version equal to NEW_PLUGIN_VERSION is not legacy.
        return apiVersion < BillingClientImpl.PluginVersion.NEW_PLUGIN_VERSION;
    }

    public static Intent createStoreIntent(String getAppsAction, String discoverAction) {
        String storePackage = AppConfig.getInstance().getStorePackage();
        // An empty or null configured store package falls back to the MIPICKS package.
        if (BillingUtils.anyEmpty(storePackage)) {
            storePackage = Constants.MIPICKS_PACKAGE;
        }
        Intent intent = new Intent();
        if (TextUtils.equals(storePackage, Constants.MIPICKS_PACKAGE)) {
            BillingUtils.log(TAG, "start getApps");
            intent.setAction(getAppsAction);
            intent.putExtra("flag", "getApps");
            intent.setPackage(Constants.MIPICKS_PACKAGE);
        } else if (TextUtils.equals(storePackage, Constants.DISCOVER_PACKAGE)) {
            BillingUtils.log(TAG, "start discover");
            intent.setAction(discoverAction);
            intent.putExtra("flag", "discover");
            intent.setPackage(Constants.DISCOVER_PACKAGE);
        }
        // Any store package other than the two known ones yields an Intent with no action, extras
        // or package set.
        return intent;
    }
}
