// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.uinfo.model): an account's profile.
package com.netease.nimlib.sdk.uinfo.model;

import com.netease.nimlib.sdk.uinfo.constant.GenderEnum;

import java.util.Map;

/**
 * The profile the service makes for an account when it first meets it: its name is the account.
 * No app call edits profiles, so avatar, email, mobile, birthday and extensions stay unset (null).
 */
public class NimUserInfo {
    private final String account;

    public NimUserInfo(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return account;
    }

    public String getAvatar() {
        return null;
    }

    public GenderEnum getGenderEnum() {
        return GenderEnum.UNKNOWN;
    }

    public String getEmail() {
        return null;
    }

    public String getMobile() {
        return null;
    }

    public String getBirthday() {
        return null;
    }

    public String getExtension() {
        return null;
    }

    public Map<String, Object> getExtensionMap() {
        return null;
    }
}
