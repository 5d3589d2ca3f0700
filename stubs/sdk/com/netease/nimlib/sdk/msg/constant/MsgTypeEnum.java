// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the kind of message.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text(0),
    image(1),
    /** A team change, written into the team's session by the service. */
    notification(2),
    /** An app-defined message: its content is the attachment string. */
    custom(3);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
