// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.mixpush): the app's handler of push notifications.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import java.util.Map;

public interface MixPushMessageHandler {
    /**
     * A push notification was tapped; message is its payload. True when the app handled it.
     */
    boolean onNotificationClicked(Context context, Map<String, String> message);

    /**
     * Lets the app clear the notifications of pushType itself (true when it did). The stand-in posts
     * no notifications of its own, so it never asks.
     */
    boolean cleanMixPushNotifications(int pushType);
}
