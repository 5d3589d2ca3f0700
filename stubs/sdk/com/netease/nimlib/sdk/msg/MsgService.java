// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): messages, history and recent sessions of the in-memory IM service.
package com.netease.nimlib.sdk.msg;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every account has its own copy of its sessions' messages (oldest first) and its own recent list,
 * as each of its phones would. A message sent to a team goes to every member, a P2P one to the
 * other account; the logged-in account's observers hear what reaches it. Queries read the
 * logged-in account's copy.
 */
public class MsgService {

    private final File storage;
    private final Map<String, Map<String, List<IMMessage>>> histories = new HashMap<>();
    private final Map<String, Map<String, RecentContact>> recents = new HashMap<>();
    private long serverId;

    /** storage: where the service keeps sent images. */
    public MsgService(File storage) {
        this.storage = storage;
    }

    /**
     * The service's part that no app call makes: fromAccount sends content (the text, or a custom
     * message's attachment string) to sessionId, a team fromAccount is in or (P2P) an account.
     * Recipients get it as any message; if one is logged in here, its observers hear it.
     */
    public static IMMessage deliver(String fromAccount, String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content) {
        MsgService service = NIMClient.getService(MsgService.class);
        List<String> to = service.recipients(fromAccount, sessionType, sessionId);
        if (to == null || (msgType != MsgTypeEnum.text && msgType != MsgTypeEnum.custom)) {
            throw new IllegalArgumentException(fromAccount + " cannot send " + msgType + " to " + sessionId);
        }
        IMMessage message = new IMMessage(sessionId, sessionType, msgType, content, null, 0);
        service.post(message, fromAccount, to);
        return message;
    }

    /**
     * Sends as the logged-in account. A team message needs the sender in the team. An image is
     * uploaded (copied into the service's storage) first. resend: the message failed before and
     * goes again under its uuid.
     */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        String me = me();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        List<String> to = recipients(me, message.getSessionType(), message.getSessionId());
        if (to == null) {
            message.setStatus(MsgStatusEnum.fail);
            return InvocationFuture.failure(InvocationFuture.NOT_FOUND);
        }
        if (message.getAttachment() instanceof ImageAttachment) {
            try {
                ((ImageAttachment) message.getAttachment()).upload(new File(storage, "image"));
            } catch (IOException e) {
                message.setStatus(MsgStatusEnum.fail);
                return InvocationFuture.exception(e);
            }
        }
        if (resend) {
            history(me, key(message.getSessionType(), message.getSessionId())).remove(message);
        }
        post(message, me, to);
        return InvocationFuture.success(null);
    }

    /**
     * Writes a team change into the team's session as the logged-in account, for the accounts to
     * (used by the stand-in's TeamService). Notifications are not counted as unread.
     */
    public void postNotification(String teamId, NotificationAttachment attachment, Collection<String> to) {
        post(new IMMessage(teamId, SessionTypeEnum.Team, MsgTypeEnum.notification, null, attachment, 0), me(), to);
    }

    /** The logged-in account's recent sessions; none when logged out. */
    public List<RecentContact> queryRecentContactsBlock() {
        String me = me();
        return me == null ? new ArrayList<>() : new ArrayList<>(recents(me).values());
    }

    /** A copy of the session's entry in the logged-in account's recent list, or null. */
    public RecentContact queryRecentContact(String contactId, SessionTypeEnum sessionType) {
        String me = me();
        RecentContact contact = me == null ? null : recents(me).get(key(sessionType, contactId));
        return contact == null ? null : contact.copy();
    }

    /** Writes a queried copy's tag back to the session's entry. */
    public void updateRecent(RecentContact recent) {
        String me = me();
        RecentContact contact = me == null ? null : recents(me).get(key(recent.getSessionType(), recent.getContactId()));
        if (contact != null) {
            contact.setTag(recent.getTag());
        }
    }

    /** Drops the session from the recent list, with its unread count; its history stays. */
    public void deleteRecentContact2(String contactId, SessionTypeEnum sessionType) {
        String me = me();
        if (me != null) {
            recents(me).remove(key(sessionType, contactId));
        }
    }

    public void clearUnreadCount(String contactId, SessionTypeEnum sessionType) {
        String me = me();
        if (me != null) {
            clear(me, recents(me).get(key(sessionType, contactId)));
        }
    }

    public void clearAllUnreadCount() {
        String me = me();
        if (me != null) {
            for (RecentContact contact : recents(me).values()) {
                clear(me, contact);
            }
        }
    }

    /** The logged-in account's messages with these uuids. */
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> list = new ArrayList<>();
        String me = me();
        if (me != null) {
            for (List<IMMessage> history : histories(me).values()) {
                for (IMMessage message : history) {
                    if (uuids.contains(message.getUuid())) {
                        list.add(message);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Up to limit messages of the anchor's session before the anchor (QUERY_OLD, the only
     * direction), oldest first when asc.
     */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        String me = me();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        List<IMMessage> list = before(me, anchor, 0, limit);
        if (!asc) {
            Collections.reverse(list);
        }
        return InvocationFuture.success(list);
    }

    /**
     * The service's history of the session: up to limit messages before the anchor and after
     * toTime (0: no bound), oldest first. Here the account's copy is the service's history, so
     * persist has nothing left to save.
     */
    public InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit, QueryDirectionEnum direction, boolean persist) {
        String me = me();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        return InvocationFuture.success(before(me, anchor, toTime, limit));
    }

    /**
     * The latest limit text messages of the anchor's session, up to the anchor's time, whose text
     * holds keyword, from fromAccounts (null: anyone); oldest first.
     */
    public InvocationFuture<List<IMMessage>> searchMessageHistory(String keyword, List<String> fromAccounts, IMMessage anchor, int limit) {
        String me = me();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        List<IMMessage> history = history(me, key(anchor.getSessionType(), anchor.getSessionId()));
        List<IMMessage> list = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0 && list.size() < limit; --i) {
            IMMessage message = history.get(i);
            if (message.getTime() <= anchor.getTime() && message.getMsgType() == MsgTypeEnum.text
                    && message.getContent().contains(keyword)
                    && (fromAccounts == null || fromAccounts.contains(message.getFromAccount()))) {
                list.add(0, message);
            }
        }
        return InvocationFuture.success(list);
    }

    /**
     * The accounts a message from `from` to the session goes to, or null when it can't be sent:
     * no such team, or `from` is not in it.
     */
    private List<String> recipients(String from, SessionTypeEnum sessionType, String sessionId) {
        List<String> to = new ArrayList<>();
        if (sessionType == SessionTypeEnum.Team) {
            Team team = NIMClient.getService(TeamService.class).team(sessionId);
            if (team == null || team.member(from) == null) {
                return null;
            }
            for (TeamMember member : team.members()) {
                to.add(member.getAccount());
            }
        } else if (TextUtils.isEmpty(sessionId)) {
            return null;
        } else {
            to.add(sessionId);
        }
        return to;
    }

    /**
     * Stamps the message as sent by `from`, keeps it in the sender's history and gives each other
     * account in `to` its own copy, unread unless it is a notification.
     */
    private void post(IMMessage message, String from, Collection<String> to) {
        UserService users = NIMClient.getService(UserService.class);
        message.send(from, users.profile(from).getName(), System.currentTimeMillis(), ++serverId);
        store(from, message, false);
        boolean counted = message.getMsgType() != MsgTypeEnum.notification;
        String me = me();
        List<IMMessage> received = new ArrayList<>();
        for (String account : to) {
            if (account.equals(from)) {
                continue;
            }
            users.profile(account);
            String sessionId = message.getSessionType() == SessionTypeEnum.P2P ? from : message.getSessionId();
            IMMessage copy = message.copyFor(sessionId, counted ? MsgStatusEnum.unread : MsgStatusEnum.success);
            store(account, copy, counted);
            if (account.equals(me)) {
                received.add(copy);
            }
        }
        if (!received.isEmpty()) {
            NIMClient.getService(MsgServiceObserve.class).received(received);
        }
    }

    private void store(String account, IMMessage message, boolean unread) {
        String key = key(message.getSessionType(), message.getSessionId());
        history(account, key).add(message);
        Map<String, RecentContact> contacts = recents(account);
        RecentContact contact = contacts.get(key);
        if (contact == null) {
            contact = new RecentContact(message);
            contacts.put(key, contact);
        }
        contact.update(message, unread);
    }

    private List<IMMessage> before(String account, IMMessage anchor, long toTime, int limit) {
        List<IMMessage> history = history(account, key(anchor.getSessionType(), anchor.getSessionId()));
        int end = history.indexOf(anchor);
        if (end < 0) {
            end = 0;
            while (end < history.size() && history.get(end).getTime() <= anchor.getTime()) {
                ++end;
            }
        }
        List<IMMessage> list = new ArrayList<>();
        for (int i = end - 1; i >= 0 && list.size() < limit && history.get(i).getTime() > toTime; --i) {
            list.add(0, history.get(i));
        }
        return list;
    }

    private void clear(String account, RecentContact contact) {
        if (contact == null) {
            return;
        }
        contact.clearUnread();
        for (IMMessage message : history(account, key(contact.getSessionType(), contact.getContactId()))) {
            if (message.getStatus() == MsgStatusEnum.unread) {
                message.setStatus(MsgStatusEnum.read);
            }
        }
    }

    private static String me() {
        return NIMClient.getService(AuthService.class).getCurrentAccount();
    }

    private static String key(SessionTypeEnum sessionType, String sessionId) {
        return sessionType.getValue() + "/" + sessionId;
    }

    private Map<String, List<IMMessage>> histories(String account) {
        Map<String, List<IMMessage>> map = histories.get(account);
        if (map == null) {
            map = new HashMap<>();
            histories.put(account, map);
        }
        return map;
    }

    private List<IMMessage> history(String account, String key) {
        Map<String, List<IMMessage>> map = histories(account);
        List<IMMessage> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private Map<String, RecentContact> recents(String account) {
        Map<String, RecentContact> map = recents.get(account);
        if (map == null) {
            map = new LinkedHashMap<>();
            recents.put(account, map);
        }
        return map;
    }
}
