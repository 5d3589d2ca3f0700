// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a session in an account's recent list.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * The session's latest message, its unread count and the app's tag. The service hands out the
 * live entry, so a tag set on it stays.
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
