// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.constant): who may invite members.
package com.netease.nimlib.sdk.team.constant;

public enum TeamInviteModeEnum {
    /** Only the owner. */
    Manager(0);

    private final int value;

    TeamInviteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
