package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Sps;

/**
 * "nativeStorage.remove" {"key"}: drops the value kept under the key.
 */
public class StorageRemoveHandler extends BaseHandler {

    public StorageRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        String key = StoragePutHandler.key(this, data, null, function);
        if (key == null) {
            return;
        }
        Sps.remove(getContext(), key);
        if (function != null) {
            function.onCallBack(getResult(null));
        }
    }
}
