package com.evvemex.jsbridge.http;

/**
 * Answers of a request that runs on OkHttp's thread: callers post to the UI thread themselves.
 */
public interface RequestListener<T> {

    void onSuccess(T data);

    /**
     * code is the HTTP status as a string, or OKRequest.CODE_IO when the request or the file failed.
     */
    void onFailure(String code, String msg);

    void onProgress(float value, float total);
}
