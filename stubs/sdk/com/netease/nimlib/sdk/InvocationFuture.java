// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the pending reply of a service request.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The reply to a request that the in-memory service has already carried out. As with a remote
 * service, the callback hears it later, on the main thread, after the caller's code has returned.
 */
public class InvocationFuture<T> {
    public static final int OK = 200;
    /** Login refused: empty account or token. */
    public static final int LOGIN_REFUSED = 302;
    public static final int NOT_LOGGED_IN = 401;
    /** The account may not do this (e.g. only a team's owner changes it). */
    public static final int FORBIDDEN = 403;
    /** No such team, member, friend or session for this account. */
    public static final int NOT_FOUND = 404;
    public static final int BAD_ARGUMENT = 414;

    private final T result;
    private final int code;
    private final Throwable exception;

    private InvocationFuture(T result, int code, Throwable exception) {
        this.result = result;
        this.code = code;
        this.exception = exception;
    }

    public static <T> InvocationFuture<T> success(T result) {
        return new InvocationFuture<>(result, OK, null);
    }

    public static <T> InvocationFuture<T> failure(int code) {
        return new InvocationFuture<>(null, code, null);
    }

    public static <T> InvocationFuture<T> exception(Throwable exception) {
        return new InvocationFuture<>(null, 0, exception);
    }

    public void setCallback(RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exception != null) {
                callback.onException(exception);
            } else if (code == OK) {
                callback.onSuccess(result);
            } else {
                callback.onFailed(code);
            }
        });
    }
}
