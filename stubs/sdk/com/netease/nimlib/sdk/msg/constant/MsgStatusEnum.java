// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): a message's state.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    /** Built, not sent yet. */
    sending(0),
    success(1),
    fail(2),
    /** Received, its session's unread count cleared since. */
    read(3),
    /** Received and counted as unread. */
    unread(4);

    private final int value;

    MsgStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
