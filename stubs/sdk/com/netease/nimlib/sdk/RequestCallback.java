// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the callback of a service request.
package com.netease.nimlib.sdk;

/**
 * The outcome of a request: its result, a failure code (see InvocationFuture), or the exception
 * that stopped it.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
