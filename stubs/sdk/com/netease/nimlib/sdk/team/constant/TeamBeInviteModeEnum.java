// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.constant): whether an invitee must accept.
package com.netease.nimlib.sdk.team.constant;

public enum TeamBeInviteModeEnum {
    /** Invitees join at once. */
    NoAuth(0);

    private final int value;

    TeamBeInviteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
