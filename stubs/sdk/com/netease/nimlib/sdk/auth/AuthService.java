// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): login and logout on the in-memory IM service.
package com.netease.nimlib.sdk.auth;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.uinfo.UserService;

/**
 * One account at a time is logged in on this phone. Any non-empty account with a non-empty token
 * may log in; logging in as another account switches to it.
 */
public class AuthService {

    private String account;

    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        if (TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())) {
            return InvocationFuture.failure(InvocationFuture.LOGIN_REFUSED);
        }
        account = info.getAccount();
        NIMClient.getService(UserService.class).profile(account);
        return InvocationFuture.success(info);
    }

    public void logout() {
        account = null;
    }

    /** The logged-in account, or null (used by the stand-in's other services). */
    public String getCurrentAccount() {
        return account;
    }
}
