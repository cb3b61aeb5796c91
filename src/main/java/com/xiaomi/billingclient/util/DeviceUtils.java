/*
 * Stateless static helpers except getUuid, which keeps its id in the preferences. Screen size and
 * orientation come from the given context or activity, while dpToPx and the bar heights use
 * Resources.getSystem(), the system's metrics rather than the app's. Lookups of framework
 * resources by name fall back to 0 or false when the id is not found.
 */
package com.xiaomi.billingclient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen, orientation and device facts that the float views and the reports read.
 */
public class DeviceUtils {

    /**
     * One id for the install, made on first use and kept in the preferences.
     */
    public static String getUuid(Context context) {
        // PrefsUtils gives "" when the key is absent, so the empty check covers the first call.
        String uuid = PrefsUtils.getString(context, "uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsUtils.putString(context, "uuid", uuid);
        }
        return uuid;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named after the package counts; other processes of the app are not
            // considered.
            if (TextUtils.equals(process.processName, context.getPackageName())) {
                // Exactly IMPORTANCE_FOREGROUND: a visible but not foreground process counts as
                // background.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static int dpToPx(float dp) {
        // The cast truncates: 10.5dp at density 1.5 is 15.75px and comes back as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, which gives a height of 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when the display is turned a quarter either way.
     */
    public static boolean isLandscapeRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Measured from the display's natural orientation, so on a device whose natural
        // orientation is landscape ROTATION_0 is landscape and this returns false; isLandscape
        // reads the configuration instead.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    public static boolean isNotFullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    /**
     * True when the device declares a display cutout.
     */
    public static boolean hasNotch() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        // A declared but empty cutout string counts as no notch.
        return id > 0 && !TextUtils.isEmpty(resources.getString(id));
    }

    public static String getRegion() {
        // May be "" when the default locale has no country.
        return Locale.getDefault().getCountry();
    }
}
