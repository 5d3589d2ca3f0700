// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.constant): how an application to join a team is judged.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    /** No app call applies to join a team; a team takes applicants freely. */
    Free(0);

    private final int value;

    VerifyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
