// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the kind of session.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    /** With one account; the session id is that account. */
    P2P(0),
    /** In a team; the session id is the team id. */
    Team(1);

    private final int value;

    SessionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown value is taken as P2P. */
    public static SessionTypeEnum typeOfValue(int value) {
        for (SessionTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return P2P;
    }
}
