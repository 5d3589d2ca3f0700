// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend): friends on the in-memory IM service.
package com.netease.nimlib.sdk.friend;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friendship is mutual: adding makes both accounts friends, deleting ends it for both.
 */
public class FriendService {

    private final Map<String, Set<String>> friends = new HashMap<>();

    public InvocationFuture<Void> addFriend(AddFriendData data) {
        String me = NIMClient.getService(AuthService.class).getCurrentAccount();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        String account = data.getAccount();
        if (TextUtils.isEmpty(account) || account.equals(me)) {
            return InvocationFuture.failure(InvocationFuture.BAD_ARGUMENT);
        }
        NIMClient.getService(UserService.class).profile(account);
        friendsOf(me).add(account);
        friendsOf(account).add(me);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> deleteFriend(String account) {
        String me = NIMClient.getService(AuthService.class).getCurrentAccount();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        if (!friendsOf(me).remove(account)) {
            return InvocationFuture.failure(InvocationFuture.NOT_FOUND);
        }
        friendsOf(account).remove(me);
        return InvocationFuture.success(null);
    }

    /** The logged-in account's friends in the order added; none when logged out. */
    public List<String> getFriendAccounts() {
        String me = NIMClient.getService(AuthService.class).getCurrentAccount();
        return me == null ? new ArrayList<>() : new ArrayList<>(friendsOf(me));
    }

    private Set<String> friendsOf(String account) {
        Set<String> set = friends.get(account);
        if (set == null) {
            set = new LinkedHashSet<>();
            friends.put(account, set);
        }
        return set;
    }
}
