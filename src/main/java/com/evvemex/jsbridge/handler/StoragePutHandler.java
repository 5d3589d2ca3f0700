package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * "nativeStorage.set" {"key","value"}: keeps the value on the phone under the key. A value that is
 * not a string is kept as its JSON text.
 */
public class StoragePutHandler extends BaseHandler {

    /**
     * The page's keys are stored with this prefix, apart from the app's own entries in Sps.
     */
    static final String PREFIX = "page_";

    public StoragePutHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject json;
        try {
            json = new JsonParser().parse(data).getAsJsonObject();
        } catch (Exception e) {
            if (function != null) {
                function.onCallBack(getResult(500, "解析错误"));
            }
            return;
        }
        String key = key(json);
        JsonElement value = json.get("value");
        if (key == null || value == null) {
            if (function != null) {
                function.onCallBack(getResult(400, "参数错误"));
            }
            return;
        }
        Sps.setString(getContext(), PREFIX + key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
        if (function != null) {
            function.onCallBack(getResult(null));
        }
    }

    /**
     * The non-empty "key" string of the call's data, or null.
     */
    static String key(JsonObject json) {
        JsonElement key = json.get("key");
        if (key == null || !key.isJsonPrimitive() || TextUtils.isEmpty(key.getAsString())) {
            return null;
        }
        return key.getAsString();
    }
}
