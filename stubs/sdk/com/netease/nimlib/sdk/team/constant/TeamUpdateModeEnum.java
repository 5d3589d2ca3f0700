// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.constant): who may change the team's name and announcement.
package com.netease.nimlib.sdk.team.constant;

public enum TeamUpdateModeEnum {
    /** Only the owner. */
    Manager(0);

    private final int value;

    TeamUpdateModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
