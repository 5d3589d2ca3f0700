/*
 * Shared base for bridge handlers. It builds JSON replies of code, message and data with Gson. It
 * also maps activity request codes to result callbacks in one static cache shared by every handler
 * instance: a subclass registers with pushCallback before starting an activity, and
 * onActivityResult dispatches the result.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.evvemex.jsbridge.BridgeHandler;
import com.google.gson.Gson;

import io.reactivex.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseHandler implements BridgeHandler {

    static final int CODE_OK = 200;
    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_NOT_PERMITTED = 403;
    static final int CODE_NOT_FOUND = 404;
    public static final int CODE_ERROR = 500;
    private Context context;
    private static SparseArray<BiConsumer<Intent, Integer>> callbackCache = new SparseArray<>();

    public BaseHandler(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Keeps the low 16 bits of the clock, range 0 to 65535; for 1000000 ms this gives 16960. Two
     * registrations in the same millisecond, or 65536 ms apart while still pending, share a code,
     * and the later replaces the earlier.
     */
    private int createRequestCode() {
        long time = System.currentTimeMillis();
        // long转int，去掉前面的，留后16位数字
        return (int) time & 0xffff;
    }

    protected String getResult(Object data) {
        return getResult(CODE_OK, "success", data);
    }

    protected String getResult(int code, String message) {
        return getResult(code, message, null);
    }

    protected String getResult(int code, String message, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return new Gson().toJson(map);
    }

    protected int pushCallback(BiConsumer<Intent, Integer> callback) {
        int code = createRequestCode();
        callbackCache.put(code, callback);
        return code;
    }

    /**
     * Unknown codes are ignored; a callback's exception is printed, and its entry is removed
     * either way, so each callback runs at most once.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Intent, Integer> consumer = callbackCache.get(requestCode);
        if (consumer != null) {
            try {
                consumer.accept(data, resultCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callbackCache.remove(requestCode);
        }
    }
}
