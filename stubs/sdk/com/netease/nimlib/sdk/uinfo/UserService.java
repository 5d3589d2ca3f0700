// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.uinfo): the profiles of the in-memory IM service's accounts.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {

    private final Map<String, NimUserInfo> users = new HashMap<>();

    /**
     * The profiles of the accounts the service knows, in the order asked; unknown ones are left out.
     */
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        if (NIMClient.getStatus() != StatusCode.LOGINED) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        List<NimUserInfo> list = new ArrayList<>();
        for (String account : accounts) {
            NimUserInfo user = users.get(account);
            if (user != null) {
                list.add(user);
            }
        }
        return InvocationFuture.success(list);
    }

    /**
     * The account's profile, made when the service first meets the account (a login, a message, a
     * team or a friend); used by the stand-in's other services.
     */
    public NimUserInfo profile(String account) {
        NimUserInfo user = users.get(account);
        if (user == null) {
            user = new NimUserInfo(account);
            users.put(account, user);
        }
        return user;
    }
}
