// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.uinfo.constant): a profile's gender.
package com.netease.nimlib.sdk.uinfo.constant;

/**
 * No app call sets a gender, so every profile's is UNKNOWN.
 */
public enum GenderEnum {
    UNKNOWN(0);

    private final int value;

    GenderEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
