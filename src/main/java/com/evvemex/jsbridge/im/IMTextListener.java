/*
 * Callback pair that reports a text result as either success or failure.
 */
package com.evvemex.jsbridge.im;

public interface IMTextListener {
    void onSuccess(String msg);
    void onFailed(String msg);
}
