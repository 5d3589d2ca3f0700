package com.evvemex.jsbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.bean.ConfigItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's key-value store on the phone (SharedPreferences).
 */
public class Sps {

    private static final String NAME = "jsbridge";
    public static final String KEY_MENU = "key_menu";
    public static final String KEY_PUSH_TOKEN = "key_push_token";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean value) {
        return sp(context).getBoolean(key, value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String value) {
        return sp(context).getString(key, value);
    }

    public static void setString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    /**
     * The push token as a map ("deviceToken" among its entries); empty when none is stored.
     */
    public static Map<String, Object> getPushToken(Context context) {
        Map<String, Object> map = new Gson().fromJson(getString(context, KEY_PUSH_TOKEN, "{}"),
                new TypeToken<HashMap<String, Object>>() {
                }.getType());
        return map == null ? new HashMap<>() : map;
    }

    /**
     * The main page's tabs, stored as the JSON array of the server's config; empty when none is stored.
     */
    public static ArrayList<ConfigItem> getMenu(Context context) {
        ArrayList<ConfigItem> menu = new Gson().fromJson(getString(context, KEY_MENU, "[]"),
                new TypeToken<ArrayList<ConfigItem>>() {
                }.getType());
        return menu == null ? new ArrayList<>() : menu;
    }
}
