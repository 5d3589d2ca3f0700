package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Sps;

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
        String key = StoragePutHandler.key(this, data, null, function);
        if (key != null && function != null) {
            function.onCallBack(getResult(Sps.getString(getContext(), key, null)));
        }
    }
}
