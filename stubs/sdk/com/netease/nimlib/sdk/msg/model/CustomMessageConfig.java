// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a message's delivery settings.
package com.netease.nimlib.sdk.msg.model;

/**
 * Kept with the message. enablePush asks for a push notification to recipients who are offline;
 * the recipients of this in-memory service have no phones, so none is shown.
 */
public class CustomMessageConfig {
    public boolean enablePush;
}
