// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.mixpush): hands tapped push notifications to the app.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import java.util.Map;

public class NIMPushClient {

    private static MixPushMessageHandler handler;

    public static void registerMixPushMessageHandler(MixPushMessageHandler messageHandler) {
        handler = messageHandler;
    }

    /**
     * The phone's part: the user tapped a push notification whose payload is message. Hands it to
     * the registered handler; false when none is registered or the handler did not take it.
     */
    public static boolean notificationClicked(Context context, Map<String, String> message) {
        return handler != null && handler.onNotificationClicked(context, message);
    }
}
