package com.evvemex.jsbridge;

/**
 * Receives the reply of a bridge call.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
