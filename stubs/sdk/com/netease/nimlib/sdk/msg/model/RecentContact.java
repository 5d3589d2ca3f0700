// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a session in an account's recent list.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * The session's latest message, its unread count and the app's tag. A single session is queried as
 * a copy, so a tag set on it stays only once MsgService.updateRecent writes it back.
 */
public class RecentContact {
    private IMMessage recent;
    private int unreadCount;
    private long tag;

    public RecentContact(IMMessage message) {
        recent = message;
    }

    /** A new message of the session; unread ones raise the count (used by MsgService). */
    public void update(IMMessage message, boolean unread) {
        recent = message;
        if (unread) {
            ++unreadCount;
        }
    }

    /** A copy for a query (used by MsgService). */
    public RecentContact copy() {
        RecentContact copy = new RecentContact(recent);
        copy.unreadCount = unreadCount;
        copy.tag = tag;
        return copy;
    }

    /** Used by MsgService. */
    public void clearUnread() {
        unreadCount = 0;
    }

    public String getContactId() {
        return recent.getSessionId();
    }

    public SessionTypeEnum getSessionType() {
        return recent.getSessionType();
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getRecentMessageId() {
        return recent.getUuid();
    }

    public String getFromAccount() {
        return recent.getFromAccount();
    }

    public String getFromNick() {
        return recent.getFromNick();
    }

    public MsgTypeEnum getMsgType() {
        return recent.getMsgType();
    }

    public MsgStatusEnum getMsgStatus() {
        return recent.getStatus();
    }

    public long getTime() {
        return recent.getTime();
    }

    public String getContent() {
        return recent.getContent();
    }

    public Object getAttachment() {
        return recent.getAttachment();
    }
}
