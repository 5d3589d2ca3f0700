// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): an observer of the service's events.
package com.netease.nimlib.sdk;

/**
 * Hears one kind of event of the in-memory service, on the main thread.
 */
public interface Observer<T> {
    void onEvent(T event);
}
