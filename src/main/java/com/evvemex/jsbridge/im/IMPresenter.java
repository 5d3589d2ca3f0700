package com.evvemex.jsbridge.im;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.bean.ImageInfo;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Bitmaps;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;
import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;
import com.netease.nimlib.sdk.mixpush.NIMPushClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IMPresenter {
    private final String IM_ACCOUNT = "im_account";
    private final String IM_TOKEN = "im_token";
    private static final String TOP = "top";
    private static final String TIME = "time";
    private static volatile  IMPresenter INSTANCE;
    // Pinned contacts (non-zero top tag) come after unpinned ones; otherwise ordered by time.
    private static Comparator<Map<String, Object>> CONTACT_ORDER = (a, b) -> {
        Long valueA = (Long) a.get(TOP);
        Long valueB = (Long) b.get(TOP);
        if (valueA == null || valueA == 0) {
            if (valueB != null && valueB != 0) {
                return -1;
            }
        } else {
            if (valueB == null || valueB == 0) {
                return 1;
            }
            // Two pinned contacts compare by tag value. topSession stores the pin time as the tag,
            // so a contact pinned earlier sorts before one pinned later.
            long ret = valueA - valueB;
            if (ret > 0) {
                return 1;
            } else if (ret < 0) {
                return -1;
            }
            return 0;
        }
        valueA = (Long) a.get(TIME);
        valueB = (Long) b.get(TIME);
        // If either time is missing the two contacts count as equal.
        long ret =  (valueB != null && valueA != null) ? (valueA - valueB) : 0;
        if (ret > 0) {
            return 1;
        } else if (ret < 0) {
            return -1;
        }
        return 0;
    };
    /**
     * Messages are ordered oldest first by time, whatever order the SDK returned them in.
     */
    private Comparator<IMMessage> messageOrder = (a, b) -> {
        long ret = a.getTime() - b.getTime();
        if (ret > 0) {
            return 1;
        } else if (ret < 0) {
            return -1;
        }
        return 0;
    };
    /**
     * The registered team observers are kept so the next observeTeam call can unregister them before
     * registering new ones.
     */
    private Observer<List<TeamMember>> mMembers = null;
    private Observer<List<TeamMember>> mRemove = null;
    private Observer<List<Team>> mTeams = null;
    private Observer<Team> mTeam = null;
    private IMUnreadNumberListener mUnreadNumberListener;

    private IMPresenter() {

    }

    /**
     * Double-checked locking. INSTANCE is volatile so other threads never see a partly built
     * instance.
     */
    public static IMPresenter getInstance() {
        if (INSTANCE == null) {
            synchronized (IMPresenter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IMPresenter();
                }
            }
        }
        return INSTANCE;
    }

    public void init(Context context) {
        SDKOptions option = getSDKOptions();
        // The SDK stores its files under "min" in the app's external files dir.
        // getExternalFilesDir returns null when external storage is unavailable, so the external
        // cache dir is used instead.
        File file = context.getExternalFilesDir("min");
        if (file != null) {
            option.sdkStorageRootPath = file.getAbsolutePath();
        } else {
            option.sdkStorageRootPath = new File(context.getExternalCacheDir(), "min").getAbsolutePath();
        }
        option.appKey = context.getString(R.string.im_app_key);

        MixPushConfig config = new MixPushConfig();
        config.xmAppId = context.getString(R.string.push_xm_appid);
        config.xmAppKey = context.getString(R.string.push_xm_appkey);
        config.xmCertificateName = context.getString(R.string.push_xm_certificate);

        config.hwAppId = context.getString(R.string.push_hw_appid);
        config.hwCertificateName = context.getString(R.string.push_hw_certificate);

        config.mzAppId = context.getString(R.string.push_mz_appid);
        config.mzAppKey = context.getString(R.string.push_mz_appkey);
        config.mzCertificateName = context.getString(R.string.push_mz_certificate);

        config.vivoCertificateName = context.getString(R.string.push_vivo_certificate);

        config.oppoAppId = context.getString(R.string.push_oppo_appid);
        config.oppoAppKey = context.getString(R.string.push_oppo_appkey);
        config.oppoAppSercet = context.getString(R.string.push_oppo_appsercet);
        config.oppoCertificateName = context.getString(R.string.push_oppo_certificate);
        option.mixPushConfig = config;
        // Credentials saved by an earlier login are passed here, so the SDK can sign in
        // automatically. With none saved, null is passed and no automatic login happens.
        NIMClient.init(context, getLoginInfo(context), option);
        // Runs when a system push notification is tapped. The "customMessage" extra is Base64
        // decoded and used as the data URI for BottomTabTemplatePage.
        NIMPushClient.registerMixPushMessageHandler(new MixPushMessageHandler() {
            @Override
            public boolean onNotificationClicked(Context context, Map<String, String> message) {
                String value = message.get("customMessage");
                boolean isOk = !TextUtils.isEmpty(value);
                String info = "无customMessage字段";
                if (isOk) {
                    // NO_WRAP decodes a single unbroken Base64 line, and the bytes become text
                    // with the platform default charset.
                    value = new String(Base64.decode(value.getBytes(), Base64.NO_WRAP));
                    isOk = !TextUtils.isEmpty(value);
                    info = value;
                }
                BaseLog.i("onNotificationClicked", info);
                // The page is opened even when the field is missing or decodes to nothing. In that
                // case the URI is the logged placeholder text.
                Intent intent = new Intent(context, BottomTabTemplatePage.class);
                // NEW_TASK is needed because the supplied context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(info));
                context.startActivity(intent);
                // True only if the field was present and decoded to non-empty text.
                return isOk;
            }

            @Override
            public boolean cleanMixPushNotifications(int pushType) {
                BaseLog.i("cleanMixPushNotifications", String.valueOf(pushType));
                return false;
            }
        });
    }

    /**
     * Returns null unless both account and token are non-empty. logout writes empty strings, so
     * after logout there is no automatic login.
     */
    private LoginInfo getLoginInfo(Context context) {
        LoginInfo info = null;
        String account = Sps.getString(context, IM_ACCOUNT, "");
        String token = Sps.getString(context, IM_TOKEN, "");
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            info = new LoginInfo(account, token);
        }
        BaseLog.i("自动登录", account);
        return info;
    }

    private SDKOptions getSDKOptions() {
        SDKOptions options = new SDKOptions();
        options.preloadAttach = true;
        options.sessionReadAck = true;
        options.animatedImageThumbnailEnabled = true;
        options.reducedIM = false;
        options.checkManifestConfig = false;
        options.enableTeamMsgAck = true;
        return options;
    }

    public void login(Context context, String account, String token, IMTextListener listener) {
        LoginInfo info = new LoginInfo(account, token);
        NIMClient.getService(AuthService.class).login(info).setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                // Credentials are saved only after the server accepts them, so a failed login
                // keeps the previously saved pair.
                Sps.setString(context, IM_ACCOUNT, account);
                Sps.setString(context, IM_TOKEN, token);
                if (listener != null) {
                    listener.onSuccess(IMPresenter.toJson(loginInfo));
                }
                // The unread badge is refreshed as soon as the session is live.
                listUnread();
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener != null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    public void logout(Context context) {
        // Stored credentials are cleared first so the next init does not sign in again.
        Sps.setString(context, IM_ACCOUNT, "");
        Sps.setString(context, IM_TOKEN, "");
        NIMClient.getService(AuthService.class).logout();
        if (mUnreadNumberListener != null) {
            // The badge is reset to 0 directly, since no recent contacts are read after logout.
            mUnreadNumberListener.number(0);
        }
    }

    /**
     * type is a MsgTypeEnum value. For text it carries the message text, and for image it carries
     * the path of the image to send. Any other type fails with an unsupported-type message.
     */
    public void sendMessage(Context context, String sessionId, int type, String text, int sessionType, IMTextListener listener) {
        if (!check(listener)) {
            return;
        }
        IMMessage message = null;
        File file = null;
        if (type == MsgTypeEnum.text.getValue()) {
            message = MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.typeOfValue(sessionType), text);
        } else if (type == MsgTypeEnum.image.getValue()) {
            // The image is compressed before sending, and a null result ends the call with a
            // failure. The returned width and height travel in the remote extension as
            // imageWidth and imageHeight.
            ImageInfo info = Bitmaps.compressImage(context, text);
            if (info == null) {
                if (listener != null) {
                    listener.onFailed("图片压缩失败");
                }
                return;
            }
            file = new File(info.mPath);
            message = MessageBuilder.createImageMessage(sessionId, SessionTypeEnum.typeOfValue(sessionType), file);
            Map<String, Object> map = new HashMap<>();
            map.put("imageWidth", info.mWidth);
            map.put("imageHeight", info.mHeight);
            message.setRemoteExtension(map);
        }
        if (message == null) {
            if (listener !=null)  {
                listener.onFailed("当前不支持的消息类型");
            }
            return;
        }
        // The file from compressImage is deleted after success, failure or exception alike.
        final File delete = file;
        final IMMessage sent = message;
        CustomMessageConfig config = new CustomMessageConfig();
        // Push is enabled so recipients who are not online still get a notification.
        config.enablePush = true;
        message.setConfig(config);
        NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (delete != null && delete.exists()) {
                    delete.delete();
                }
                if (listener != null) {
                    listener.onSuccess(IMPresenter.toJson(IMPresenter.toMessage(sent)));
                }
            }

            @Override
            public void onFailed(int i) {
                if (delete != null && delete.exists()) {
                    delete.delete();
                }
                if (listener != null) {
                    listener.onFailed("发送失败" + i);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (delete != null && delete.exists()) {
                    delete.delete();
                }
                if (listener != null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * Registers a new receive observer and returns it. The caller must keep it and pass it to
     * receive(Observer) later, otherwise it is never unregistered. Every incoming batch also
     * recomputes the unread badge.
     */
    public Observer<List<IMMessage>> receive(IMTextListener listener) {
        Observer<List<IMMessage>> ob = messages -> {
            String info = toMessage(messages);
            BaseLog.i("收到消息", info);
            if (listener != null) {
                listener.onSuccess(info);
            }
            listUnread();
        };
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(ob, true);
        return ob;
    }

    /**
     * Unregisters an observer returned by receive(IMTextListener). Null is ignored.
     */
    public void receive(Observer<List<IMMessage>> messages) {
        if (messages != null) {
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messages, false);
        }
    }

    /**
     * Creates an Advanced team whose introduction is the fixed text "1". Invitees join without
     * having to accept (NoAuth).
     */
    public void createTeam(String name, IMTextListener listener) {
        if (!check(listener)) {
            return;
        }
        Map<TeamFieldEnum, Serializable> map = new HashMap<>();
        map.put(TeamFieldEnum.Name, name);
        map.put(TeamFieldEnum.Introduce, "1");
        map.put(TeamFieldEnum.BeInviteMode, TeamBeInviteModeEnum.NoAuth);
        NIMClient.getService(TeamService.class).createTeam(map, TeamTypeEnum.Advanced, "", null).setCallback(new RequestCallback<CreateTeamResult>() {
            @Override
            public void onSuccess(CreateTeamResult createTeamResult) {
                if (listener != null) {
                    listener.onSuccess(IMPresenter.toJson(toTeam(createTeamResult.getTeam())));
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener != null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * The recent contact is removed synchronously, so success is reported right away. The deleted
     * id is passed to listUnread so its unread count is left out.
     */
    public void deleteConversation(String sessionId, int sessionType, IMTextListener listener) {
        if (check(listener)) {
            NIMClient.getService(MsgService.class).deleteRecentContact2(sessionId, SessionTypeEnum.typeOfValue(sessionType));
            if (listener != null) {
                listener.onSuccess("删除成功");
            }
            listUnread(sessionId);
        }
    }

    /**
     * Builds the conversation list, which the listener receives as one JSON array. Team rows need
     * a team lookup and P2P rows need a user lookup, so all rows collect into the shared results
     * list. The callback whose add brings the list to list.size() entries emits it. Other session
     * types go in directly, and an empty recent list emits an empty array at once.
     */
    public void listConversation(IMTextListener listener) {
        if (!check(listener)) {
            return;
        }
        List<RecentContact> list = NIMClient.getService(MsgService.class).queryRecentContactsBlock();
        List<Map<String, Object> > results = new ArrayList<>();
        if (list.size() > 0) {
            List<RecentContact> teams = new ArrayList<>();
            List<RecentContact> accounts = new ArrayList<>();
            for (RecentContact item: list) {
                if (item.getSessionType() == SessionTypeEnum.Team) {
                    teams.add(item);
                } else if (item.getSessionType() == SessionTypeEnum.P2P) {
                    accounts.add(item);
                } else {
                    results.add(toContact(item));
                }
            }
            // Only rows that need no lookup are present, so nothing async would ever emit and the
            // list is sent here.
            if (accounts.size() == 0 && teams.size() == 0) {
                if (listener != null) {
                    Collections.sort(results, CONTACT_ORDER);
                    listener.onSuccess(IMPresenter.toJson(results));
                }
                return;
            }
            if (teams.size() > 0) {
                for (RecentContact result : teams) {
                    // Each team lookup is its own request, and each callback gets the same total
                    // and results list, so no single request knows whether it is the last.
                    NIMClient.getService(TeamService.class).queryTeam(result.getContactId()).setCallback(new ContactCallback(result, list.size(), results, listener));
                }
            }
            if (accounts.size() > 0) {
                // User info is fetched in batches of at most 150 accounts
                List<String> array = null;
                Map<String, RecentContact> map = null;
                for (int i = 0; i < accounts.size(); ++i) {
                    RecentContact item = accounts.get(i);
                    if (array == null) {
                        array = new ArrayList<>();
                    }
                    if (map == null) {
                        map = new HashMap<>();
                    }
                    // With 40 accounts, ids 0..38 are added and skipped past, and at index 39 the
                    // last one is added and the batch of 40 is fetched. A batch is also fetched
                    // once it holds 150. Array and map are then reset so the next batch starts
                    // fresh.
                    array.add(item.getContactId());
                    map.put(item.getContactId(), item);
                    if (array.size() < 150 && i + 1 < accounts.size()) {
                        continue;
                    }
                    // Every batch gets the same overall total, list.size(), not its own batch
                    // size, because completion is judged on the shared results list.
                    NIMClient.getService(UserService.class).fetchUserInfo(array).setCallback(new UserCallback(map, list.size(), results, listener));
                    array = null;
                    map = null;
                }
            }
        } else if (listener != null){
            Collections.sort(results, CONTACT_ORDER);
            listener.onSuccess(IMPresenter.toJson(results));
        }
    }

    private void listUnread() {
        listUnread(null);
    }

    /**
     * Counts Team sessions that have any unread messages, not the number of messages, and P2P
     * sessions are never counted. The given sessionId is left out because it has just been cleared
     * or deleted and the recent list may still show its old unread count. A null sessionId leaves
     * nothing out.
     */
    private void listUnread(String sessionId) {
        List<RecentContact> list = NIMClient.getService(MsgService.class).queryRecentContactsBlock();
        int number = 0;
        if (list != null) {
            for (RecentContact item : list) {
                if (!TextUtils.equals(item.getContactId(), sessionId) && item.getSessionType() == SessionTypeEnum.Team) {
                    if (item.getUnreadCount() > 0) {
                        ++number;
                    }
                }
            }
        }
        // The result is pushed even when it is 0, so the listener always gets the latest count.
        if (mUnreadNumberListener != null) {
            mUnreadNumberListener.number(number);
        }
    }

    /**
     * Resolves one team row of listConversation. It adds the row with the team name and icon, or
     * without them on failure. Either way the shared list grows by one and the last arrival can
     * emit.
     */
    private static class ContactCallback implements RequestCallback<Team> {

        private final RecentContact mContact;
        private final int mSize;
        private volatile List<Map<String, Object>> mList;
        private IMTextListener mListener;

        ContactCallback(RecentContact item, int size, List<Map<String, Object>> results, IMTextListener listener) {
            mContact = item;
            mSize = size;
            mList = results;
            mListener = listener;
        }

        @Override
        public void onSuccess(Team team) {
            Map<String, Object> map = toContact(mContact);
            map.put("teamName", team.getName());
            map.put("icon", team.getIcon());
            mList.add(map);
            // The check is >= rather than ==, so emission depends on the list having reached the
            // total. The first callback to see that count sorts and sends.
            if (mListener != null && mList.size() >= mSize) {
                Collections.sort(mList, CONTACT_ORDER);
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onFailed(int i) {
            mList.add(toContact(mContact));
            if (mListener != null && mList.size() >= mSize) {
                Collections.sort(mList, CONTACT_ORDER);
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onException(Throwable throwable) {
            // An exception is handled like a failure so the row is still counted toward the total.
            onFailed(0);
        }
    }

    /**
     * Resolves one batch of P2P rows. The user's name and avatar go under the same "teamName" and
     * "icon" keys as team rows, so both kinds have one shape for the caller.
     */
    private static class UserCallback implements RequestCallback<List<NimUserInfo>> {

        private final Map<String, RecentContact> mGroup;
        private final int mSize;
        private volatile List<Map<String, Object>> mList;
        private IMTextListener mListener;

        UserCallback(Map<String, RecentContact> group, int size, List<Map<String, Object>> results, IMTextListener listener) {
            mGroup = group;
            mSize = size;
            mList = results;
            mListener = listener;
        }

        @Override
        public void onSuccess(List<NimUserInfo> list) {
            RecentContact item;
            for (NimUserInfo user: list) {
                Map<String, Object> map = new HashMap<>();
                map.put("teamName", user.getName());
                map.put("icon", user.getAvatar());
                // Matched contacts are removed from mGroup, so whatever remains afterwards had no
                // user info returned.
                item = mGroup.remove(user.getAccount());
                if (item != null) {
                    map.putAll(toContact(item));
                }
                mList.add(map);
            }
            // Contacts without returned user info are still added, so this batch contributes its
            // full share toward mSize.
            for (RecentContact result : mGroup.values()) {
                mList.add(toContact(result));
            }
            if (mListener != null && mList.size() >= mSize) {
                Collections.sort(mList, CONTACT_ORDER);
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onFailed(int i) {
            // On failure the whole batch is added as plain contact rows, keeping the count able to
            // reach mSize.
            for (RecentContact result : mGroup.values()) {
                mList.add(toContact(result));
            }
            if (mListener!= null && mList.size() >= mSize) {
                Collections.sort(mList, CONTACT_ORDER);
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onException(Throwable throwable) {
            onFailed(0);
        }
    }

    /**
     * Converts a recent contact into a map for JSON. TOP holds the tag and TIME holds the time,
     * and CONTACT_ORDER sorts on both. The casts assume the attachment class matches msgType.
     */
    private static Map<String, Object> toContact(RecentContact item) {
        Map<String, Object> map = new HashMap<>();
        map.put(TOP, item.getTag());
        map.put("unRead", item.getUnreadCount());
        map.put("uuid", item.getRecentMessageId());
        map.put("teamId", item.getContactId());
        map.put("fromNick", item.getFromNick());
        map.put("sessionType", item.getSessionType().getValue());
        int value = item.getMsgType().getValue();
        map.put("msgType", value);
        map.put("status", item.getMsgStatus().getValue());
        map.put(TIME, item.getTime());
        map.put("from", item.getFromAccount());
        if (value == MsgTypeEnum.text.getValue()) {
            map.put("content", item.getContent());
        } else if (value == MsgTypeEnum.image.getValue()) {
            map.put("content", ((ImageAttachment)item.getAttachment()).getUrl());
        } else if (value == MsgTypeEnum.notification.getValue()) {
            NotificationAttachment attachment = (NotificationAttachment)item.getAttachment();
            map.put("notificationType", attachment.getType().name());
            if (attachment instanceof UpdateTeamAttachment) {
                map.put("content", ((UpdateTeamAttachment) attachment).getUpdatedFields());
            } else if (attachment instanceof MemberChangeAttachment) {
                map.put("content", ((MemberChangeAttachment) attachment).getTargets());
            }
        } else {
            // Gson with default settings omits null map values, so such rows have no content key
            // at all. Notifications other than team updates and member changes have no content key
            // either.
            map.put("content", null);
        }
        return map;
    }

    /**
     * A new Gson is built on each call with default settings.
     */
    private static String toJson(Object message) {
        return new Gson().toJson(message);
    }

    /**
     * Converts a message into a map for JSON. For custom messages the attachment string is read as
     * JSON and its "customMessage" string is used. If it is not JSON or has no such key, the raw
     * attachment string is used instead.
     */
    private static Map<String, Object> toMessage(IMMessage message) {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", message.getUuid());
        map.put("teamId", message.getSessionId());
        map.put("fromNick", message.getFromNick());
        map.put("sessionType", message.getSessionType().getValue());
        int value = message.getMsgType().getValue();
        map.put("msgType", value);
        map.put("status", message.getStatus().getValue());
        map.put(TIME, message.getTime());
        map.put("from", message.getFromAccount());
        map.put("remoteExt", message.getRemoteExtension());
        map.put("localExt", message.getLocalExtension());
        map.put("fromClientType", message.getFromClientType());
        map.put("serverId", message.getServerId());
        if (value == MsgTypeEnum.text.getValue()) {
            map.put("content", message.getContent());
        } else if (value == MsgTypeEnum.image.getValue()) {
            map.put("content", ((ImageAttachment)message.getAttachment()).getUrl());
        } else if (value == MsgTypeEnum.notification.getValue()) {
            NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
            map.put("notificationType", attachment.getType().name());
            if (attachment instanceof UpdateTeamAttachment) {
                map.put("content", ((UpdateTeamAttachment) attachment).getUpdatedFields());
            } else if (attachment instanceof MemberChangeAttachment) {
                map.put("content", ((MemberChangeAttachment) attachment).getTargets());
            }
        } else if (value == MsgTypeEnum.custom.getValue()) {
            try {
                JSONObject object = new JSONObject(message.getAttachStr());
                map.put("content", object.getString("customMessage"));
            } catch (Exception e) {
                map.put("content", message.getAttachStr());
            }
        } else {
            map.put("content", null);
        }
        return map;
    }

    private String toMessage(List<IMMessage> messages) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (IMMessage message : messages) {
            list.add(toMessage(message));
        }
        return toJson(list);
    }

    private Map<String, Object> toTeam(Team team) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", team.getName());
        map.put("teamId", team.getId());
        map.put("icon", team.getIcon());
        map.put("type", team.getType().getValue());
        map.put("intro", team.getIntroduce());
        map.put("announcement", team.getAnnouncement());
        map.put("inviteMode", team.getTeamInviteMode().getValue());
        map.put("beinviteMode", team.getTeamBeInviteMode().getValue());
        map.put("updateMode", team.getTeamUpdateMode().getValue());
        map.put("creator", team.getCreator());
        map.put("memberCount", team.getMemberCount());
        map.put("memberLimit", team.getMemberLimit());
        map.put("verifType", team.getVerifyType().getValue());
        map.put("isAllMute", team.isAllMute());
        map.put("isMyTeam", team.isMyTeam());
        return map;
    }


    /**
     * Only the LOGINED status passes. Otherwise the listener, if any, receives a not-logged-in
     * failure and the caller must stop.
     */
    private boolean check(IMTextListener listener) {
        boolean result;
        if (NIMClient.getStatus() == StatusCode.LOGINED) {
            result = true;
        } else {
            result = false;
            if (listener != null) {
                listener.onFailed("未登录");
            }
        }
        return result;
    }

    public void addTeam(String sessionId, List<String> accounts, IMTextListener listener) {
        if (check(listener)) {
            NIMClient.getService(TeamService.class).addMembers(sessionId, accounts).setCallback(new RequestCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> strings) {
                    if (listener != null) {
                        listener.onSuccess(IMPresenter.toJson(strings));
                    }
                }

                @Override
                public void onFailed(int i) {
                    if (listener != null) {
                        listener.onFailed(i + "");
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    if (listener !=null) {
                        listener.onFailed(throwable.getMessage());
                    }
                }
            });
        }
    }

    public void removeTeam(String sessionId, List<String> account, IMTextListener listener) {
        if (check(listener)) {
            NIMClient.getService(TeamService.class).removeMembers(sessionId, account).setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (listener != null) {
                        listener.onSuccess("移除成功");
                    }
                }

                @Override
                public void onFailed(int i) {
                    if (listener != null) {
                        listener.onFailed("移除失败" + i);
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    if (listener !=null) {
                        listener.onFailed(throwable.getMessage());
                    }
                }
            });
        }
    }

    public void quitTeam(String sessionId, IMTextListener listener) {
        if (!check(listener)) {
            return;
        }
        NIMClient.getService(TeamService.class).quitTeam(sessionId).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onSuccess("退群成功");
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed("退群失败" + i);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * Lists team members merged with their user profiles. It uses the same 150-per-batch fetch as
     * listConversation, and every batch shares one result list and the full member total. An empty
     * member list starts no fetch, so the listener then gets no callback.
     */
    public void listMember(String sessionId, IMTextListener listener) {
        if (!check(listener)) {
            return;
        }
        NIMClient.getService(TeamService.class).queryMemberList(sessionId).setCallback(new RequestCallback<List<TeamMember>>() {
            @Override
            public void onSuccess(List<TeamMember> list) {
                // User info is fetched in batches of at most 150 accounts
                List<String> array = null;
                Map<String, TeamMember> map = null;
                List<Map<String, Object> > result = new ArrayList<>();
                for (int i = 0; i < list.size(); ++i) {
                    TeamMember item = list.get(i);
                    if (array == null) {
                        array = new ArrayList<>();
                    }
                    if (map == null) {
                        map = new HashMap<>();
                    }
                    array.add(item.getAccount());
                    map.put(item.getAccount(), item);
                    if (array.size() < 150 && i + 1 < list.size()) {
                        continue;
                    }
                    NIMClient.getService(UserService.class).fetchUserInfo(array).setCallback(new TeamMembersCallback(map, list.size(), result, listener));
                    array = null;
                    map = null;
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * Merges one batch of user profiles with the matching team member entries and emits once the
     * shared list reaches the member total. Members without a returned profile are added from
     * member data alone, so the count can still complete.
     */
    private static class TeamMembersCallback implements RequestCallback<List<NimUserInfo>> {

        private final int mSize;
        private final Map<String, TeamMember> mGroup;
        private IMTextListener mListener;
        private volatile List<Map<String, Object> > mList;

        TeamMembersCallback(Map<String, TeamMember> members, int size, List<Map<String, Object> > result, IMTextListener listener) {
            mGroup = members;
            mSize = size;
            mList = result;
            mListener = listener;
        }

        @Override
        public void onSuccess(List<NimUserInfo> nimUserInfos) {
            Map<String, Object> map;
            TeamMember remove;
            for (NimUserInfo user : nimUserInfos) {
                map = new HashMap<>();
                map.put("name", user.getName());
                map.put("icon", user.getAvatar());
                map.put("sex", user.getGenderEnum().getValue());
                map.put("email", user.getEmail());
                map.put("mobile", user.getMobile());
                map.put("ext", user.getExtension());
                map.put("extMap",user.getExtensionMap());
                remove = mGroup.remove(user.getAccount());
                if (remove != null) {
                    // Member fields are added after the profile fields. A key present in both
                    // takes the member's value.
                    map.putAll(toTeamMember(remove));
                }
                mList.add(map);
            }
            for (TeamMember member : mGroup.values()) {
                mList.add(toTeamMember(member));
            }
            if (mListener != null && mList.size() >= mSize) {
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onFailed(int i) {

            // On failure the batch still adds its members without profiles so the total can be
            // reached.
            for (TeamMember member : mGroup.values()) {
                mList.add(toTeamMember(member));
            }
            if (mListener != null && mList.size() >= mSize) {
                mListener.onSuccess(IMPresenter.toJson(mList));
            }
        }

        @Override
        public void onException(Throwable throwable) {
            onFailed(0);
        }
    }

    /**
     * createTime is the member's join time in the team.
     */
    private static Map<String, Object> toTeamMember(TeamMember member) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", member.getAccount());
        map.put("type", member.getType().getValue());
        map.put("nickName", member.getTeamNick());
        map.put("isMuted", member.isMute());
        map.put("createTime", member.getJoinTime());
        map.put("customInfo", member.getExtension());
        return map;
    }

    public void updateTeamNick(String sessionId, String name, IMTextListener listener) {
        if (check(listener)) {
            NIMClient.getService(TeamService.class).updateMyTeamNick(sessionId, name).setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (listener != null) {
                        listener.onSuccess("更新成功");
                    }
                }

                @Override
                public void onFailed(int i) {
                    if (listener != null) {
                        listener.onFailed("更新失败" + i);
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    if (listener !=null) {
                        listener.onFailed(throwable.getMessage());
                    }
                }
            });
        }
    }

    /**
     * An empty uuid anchors at an empty message stamped now, so the newest messages are returned.
     * Otherwise the uuid must match exactly one locally stored message. QUERY_OLD returns up to
     * size messages older than the anchor, and remote chooses the server history over the local
     * store.
     */
    public void listChat(String sessionId, int type, String uuid, int size, boolean remote, IMTextListener listener) {
        IMMessage anchor;
        MsgService service = NIMClient.getService(MsgService.class);
        if (TextUtils.isEmpty(uuid)) {
            anchor = MessageBuilder.createEmptyMessage(sessionId, SessionTypeEnum.typeOfValue(type), System.currentTimeMillis());
        } else {
            List<String> array = new ArrayList<>();
            array.add(uuid);
            List<IMMessage> list = service.queryMessageListByUuidBlock(array);
            if (list.size() != 1) {
                if (listener != null) {
                    listener.onFailed("消息ID无效:" + uuid);
                }
                return;
            }
            anchor = list.get(0);
        }
        RequestCallback<List<IMMessage>> call = new RequestCallback<List<IMMessage>>() {
            @Override
            public void onSuccess(List<IMMessage> list) {
                if (listener != null) {
                    Collections.sort(list, messageOrder);
                    listener.onSuccess(toMessage(list));
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        };
        if (remote) {
            service.pullMessageHistoryEx(anchor, 0, size, QueryDirectionEnum.QUERY_OLD, true).setCallback(call);
        } else {
            service.queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, size, true).setCallback(call);
        }
    }

    public void searchTeam(String sessionId, IMTextListener listener) {
        NIMClient.getService(TeamService.class).searchTeam(sessionId).setCallback(new RequestCallback<Team>() {
            @Override
            public void onSuccess(Team team) {
                if (listener != null) {
                    listener.onSuccess(IMPresenter.toJson(toTeam(team)));
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    public void updateTeamName(String sessionId, String name, IMTextListener listener) {
        NIMClient.getService(TeamService.class).updateTeam(sessionId, TeamFieldEnum.Name, name).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onSuccess("设置成功");
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    public void updateTeamAnnouncement(String sessionId, String announcement, IMTextListener listener) {
        NIMClient.getService(TeamService.class).updateTeam(sessionId, TeamFieldEnum.Announcement, announcement).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onSuccess("设置成功");
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * sessionId must parse as a non-zero long. Non-numeric text or "0" ends with a failure before
     * any search.
     */
    public void searchChat(String sessionId, int type, String text, int size, IMTextListener listener) {
        long id = 0;
        try {
            id = Long.parseLong(sessionId);
        } catch (Exception e) {
        }
        if (id == 0) {
            if (listener != null) {
                listener.onFailed("群ID无效");
            }
            return;
        }
        // This message is never sent. It only carries the session id and type for the search.
        IMMessage anchor = MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.typeOfValue(type), "");
        NIMClient.getService(MsgService.class).searchMessageHistory(text, null, anchor, size).setCallback(new RequestCallback<List<IMMessage>>() {
            @Override
            public void onSuccess(List<IMMessage> list) {
                if (listener != null) {
                    Collections.sort(list, messageOrder);
                    listener.onSuccess(toMessage(list));
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed(i + "");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed(throwable.getMessage());
                }
            }
        });
    }

    /**
     * Registers observers for member removal, member update, team update and team removal, all
     * reporting to this listener. Earlier ones are unregistered first, so only the latest listener
     * receives events and repeated calls do not stack observers.
     */
    public void observeTeam(IMTextListener listener) {
        TeamServiceObserver service = NIMClient.getService(TeamServiceObserver.class);
        if (mRemove != null) {
            service.observeMemberRemove(mRemove, false);
            mRemove = null;
        }
        mRemove = teams -> {
            if (listener != null) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (TeamMember team : teams) {
                    list.add(toTeamMember(team));
                }
                listener.onSuccess(toJson(list));
            }
        };
        service.observeMemberRemove(mRemove, true);
        if (mMembers != null) {
            service.observeMemberUpdate(mMembers, false);
            mMembers = null;
        }
        mMembers = teamMembers -> {
            if (listener != null) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (TeamMember team : teamMembers) {
                    list.add(toTeamMember(team));
                }
                listener.onSuccess(toJson(list));
            }
        };
        service.observeMemberUpdate(mMembers, true);

        if (mTeams != null) {
            service.observeTeamUpdate(mTeams, false);
            mTeams = null;
        }
        mTeams = teams -> {
            if (listener != null) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Team team : teams) {
                    list.add(toTeam(team));
                }
                listener.onSuccess(toJson(list));
            }
        };
        service.observeTeamUpdate(mTeams, true);

        if (mTeam != null) {
            service.observeTeamRemove(mTeam, false);
            mTeam = null;
        }
        mTeam = team -> {
            if (listener != null) {
                listener.onSuccess(toJson(toTeam(team)));
            }
        };
        service.observeTeamRemove(mTeam, true);


    }

    public void getUserInfo(List<String> accounts, IMTextListener listener) {
        NIMClient.getService(UserService.class).fetchUserInfo(accounts).setCallback(new RequestCallback<List<NimUserInfo>>() {
            @Override
            public void onSuccess(List<NimUserInfo> nimUserInfos) {
                if (listener != null) {
                    List<Map<String, Object>> lists = new ArrayList<>();
                    for (NimUserInfo user : nimUserInfos) {
                        lists.add(toUserInfo(user));
                    }
                    listener.onSuccess(IMPresenter.toJson(lists));
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed("获取失败 " + i);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed("获取失败 " + throwable.getMessage());
                }
            }
        });
    }

    /**
     * sex is the enum name here, while team member rows carry the numeric gender value.
     */
    private Map<String, Object> toUserInfo(NimUserInfo user) {
        Map<String, Object> map = new HashMap<>();
        map.put("account", user.getAccount());
        map.put("name", user.getName());
        map.put("icon", user.getAvatar());
        map.put("sex", user.getGenderEnum().name());
        map.put("email",user.getEmail());
        map.put("birthday",user.getBirthday());
        map.put("mobile",user.getMobile());
        map.put("extension",user.getExtension());
        map.put("extensionMap",user.getExtensionMap());
        return map;
    }

    /**
     * An empty sessionId clears every session's unread count. Otherwise only the given session is
     * cleared, and passing its id to listUnread keeps it out of the recount.
     */
    public void clearUnread(String sessionId, int type, IMTextListener listener) {
        if (check(listener)) {
            MsgService service = NIMClient.getService(MsgService.class);
            if (TextUtils.isEmpty(sessionId)) {
                service.clearAllUnreadCount();
            } else {
                service.clearUnreadCount(sessionId, SessionTypeEnum.typeOfValue(type));
            }
            if (listener != null) {
                listener.onSuccess("清除未读数");
            }
            BaseLog.i("清除未读", sessionId);
            listUnread(sessionId);
        }
    }

    public void setUnreadNumberListener(IMUnreadNumberListener l) {
        mUnreadNumberListener = l;
    }

    /**
     * Pinning stores the current time in milliseconds as the contact's tag and unpinning stores 0;
     * the queried contact is a copy, so it is written back.
     * CONTACT_ORDER treats any non-zero tag as pinned.
     */
    public void topSession(String sessionId, int type, boolean isTop, IMTextListener listener) {
        if (check(listener)) {
            try {
                MsgService service = NIMClient.getService(MsgService.class);
                RecentContact contact = service.queryRecentContact(sessionId, SessionTypeEnum.typeOfValue(type));
                contact.setTag(isTop ? System.currentTimeMillis() : 0);
                service.updateRecent(contact);
                if (listener != null) {
                    listener.onSuccess(isTop ? "置顶成功" : "取消置顶成功");
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onFailed((isTop ? "置顶失败" : "取消置顶失败") + "置顶," + e.getMessage());
                }
            }
        }
    }

    public void addFriend(String account, String msg, IMTextListener listener) {
        BaseLog.i("addFriend", account);
        // DIRECT_ADD asks to add the friend without a verification step. msg goes with the
        // request.
        AddFriendData data = new AddFriendData(account, VerifyType.DIRECT_ADD, msg);
        NIMClient.getService(FriendService.class).addFriend(data).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onSuccess("添加成功");
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed("添加失败:" + i);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed("添加失败," + throwable.getMessage());
                }
            }
        });
    }

    public void delFriend(String account, IMTextListener listener) {
        BaseLog.i("delFriend", account);
        NIMClient.getService(FriendService.class).deleteFriend(account).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onSuccess("删除成功");
                }
            }

            @Override
            public void onFailed(int i) {
                if (listener != null) {
                    listener.onFailed("删除失败:" + i);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (listener !=null) {
                    listener.onFailed("删除失败，" + throwable.getMessage());
                }
            }
        });
    }

    public void listFriend(IMTextListener listener) {
        List<String> list = NIMClient.getService(FriendService.class).getFriendAccounts();
        if (listener != null) {
            listener.onSuccess(new Gson().toJson(list));
        }
    }

}
