// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the entry point to the in-memory IM service.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The service lives in this process's memory: each init (a start of the app) begins it empty,
 * and with saved credentials logs in at once.
 */
public class NIMClient {

    private static Map<Class<?>, Object> services = new HashMap<>();

    public static void init(Context context, LoginInfo info, SDKOptions options) {
        Map<Class<?>, Object> map = new HashMap<>();
        map.put(AuthService.class, new AuthService());
        map.put(UserService.class, new UserService());
        map.put(FriendService.class, new FriendService());
        map.put(MsgService.class, new MsgService(new File(options.sdkStorageRootPath)));
        map.put(MsgServiceObserve.class, new MsgServiceObserve());
        map.put(TeamService.class, new TeamService());
        map.put(TeamServiceObserver.class, new TeamServiceObserver());
        services = map;
        if (info != null) {
            // Automatic login: nobody waits for its reply.
            getService(AuthService.class).login(info);
        }
    }

    public static <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            throw new IllegalStateException(type.getSimpleName() + " unavailable: NIMClient.init not called");
        }
        return type.cast(service);
    }

    public static StatusCode getStatus() {
        AuthService auth = (AuthService) services.get(AuthService.class);
        return auth == null || auth.getCurrentAccount() == null ? StatusCode.UNLOGIN : StatusCode.LOGINED;
    }
}
