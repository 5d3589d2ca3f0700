package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * "nativeStorage.get" {"key"}: replies with the value kept under the key; no data when nothing is
 * kept.
 */
public class StorageGetHandler extends BaseHandler {

    public StorageGetHandler(Context context) {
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
        String key = StoragePutHandler.key(json);
        if (key == null) {
            if (function != null) {
                function.onCallBack(getResult(400, "参数错误"));
            }
            return;
        }
        if (function != null) {
            function.onCallBack(getResult(Sps.getString(getContext(), StoragePutHandler.PREFIX + key, null)));
        }
    }
}
