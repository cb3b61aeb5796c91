package com.xiaomi.billingclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's records (popup shows, unknown orders, the install id) in one preferences file.
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "iap_billing_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
