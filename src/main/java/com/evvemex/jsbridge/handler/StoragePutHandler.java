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
        String key = key(this, data, "value", function);
        if (key == null) {
            return;
        }
        JsonElement value = new JsonParser().parse(data).getAsJsonObject().get("value");
        Sps.setString(getContext(), key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
        if (function != null) {
            function.onCallBack(getResult(null));
        }
    }

    /**
     * The stored name of the call's non-empty "key", when the data also holds required; else null,
     * after answering 500 (not JSON) or 400.
     */
    static String key(BaseHandler handler, String data, String required, CallBackFunction function) {
        int code = CODE_BAD_REQUEST;
        try {
            JsonObject json = new JsonParser().parse(data).getAsJsonObject();
            JsonElement key = json.get("key");
            if (key != null && key.isJsonPrimitive() && !TextUtils.isEmpty(key.getAsString())
                    && (required == null || json.get(required) != null)) {
                return PREFIX + key.getAsString();
            }
        } catch (Exception e) {
            code = CODE_ERROR;
        }
        if (function != null) {
            function.onCallBack(handler.getResult(code, code == CODE_ERROR ? "解析错误" : "参数错误"));
        }
        return null;
    }
}
