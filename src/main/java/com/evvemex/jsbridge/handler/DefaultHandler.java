/*
 * Fallback bridge handler that answers every call with CODE_NOT_FOUND and a not-found message,
 * whatever data it receives.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;

public class DefaultHandler extends BaseHandler {

    public DefaultHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(getResult(CODE_NOT_FOUND, "接口未找到"));
        }
    }
}
