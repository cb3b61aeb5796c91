package com.xiaomi.billingclient.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON helpers for the config parser and the popup records.
 */
public class JsonUtils {

    /**
     * The array under key, or an empty one when it is absent or not an array; never null.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        JSONArray array = jsonObject.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public static String toJson(List<String> list) {
        return new JSONArray(list).toString();
    }

    /**
     * The strings of a JSON array, in a list that can be added to; empty when the text is not an
     * array.
     */
    public static List<String> parseList(String json) {
        List<String> list = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (Exception e) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
