// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a message of the in-memory IM service.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;
import java.util.UUID;

/**
 * Each account keeps its own copy of a message (same uuid); the session id is the copy owner's
 * view of the session: the team id, or in P2P the other account.
 */
public class IMMessage {
    /** Every client of this stand-in is the Android app. */
    private static final int CLIENT_ANDROID = 1;

    private final String uuid;
    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final MsgTypeEnum msgType;
    private final String content;
    private final Object attachment;
    private MsgStatusEnum status = MsgStatusEnum.sending;
    private long time;
    private String fromAccount;
    private String fromNick;
    private int fromClientType;
    private long serverId;
    private Map<String, Object> remoteExtension;
    private Map<String, Object> localExtension;
    private CustomMessageConfig config;

    /**
     * content is the text of a text message, or the attachment string of a custom one; attachment
     * is an ImageAttachment or a NotificationAttachment (used by the stand-in's builders).
     */
    public IMMessage(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content, Object attachment, long time) {
        this(UUID.randomUUID().toString(), sessionId, sessionType, msgType, content, attachment, time);
    }

    private IMMessage(String uuid, String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content, Object attachment, long time) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
        this.time = time;
    }

    /** The service stamps a message it accepts from fromAccount (used by the stand-in's MsgService). */
    public void send(String fromAccount, String fromNick, long time, long serverId) {
        this.fromAccount = fromAccount;
        this.fromNick = fromNick;
        this.time = time;
        this.serverId = serverId;
        this.fromClientType = CLIENT_ANDROID;
        this.status = MsgStatusEnum.success;
    }

    /** A recipient's copy: its own view of the session and its own status (used by MsgService). */
    public IMMessage copyFor(String sessionId, MsgStatusEnum status) {
        IMMessage copy = new IMMessage(uuid, sessionId, sessionType, msgType, content, attachment, time);
        copy.send(fromAccount, fromNick, time, serverId);
        copy.remoteExtension = remoteExtension;
        copy.config = config;
        copy.status = status;
        return copy;
    }

    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public MsgStatusEnum getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getFromNick() {
        return fromNick;
    }

    public int getFromClientType() {
        return fromClientType;
    }

    public long getServerId() {
        return serverId;
    }

    public String getContent() {
        return msgType == MsgTypeEnum.text ? content : null;
    }

    public String getAttachStr() {
        return msgType == MsgTypeEnum.custom ? content : null;
    }

    public Object getAttachment() {
        return attachment;
    }

    /** Sent with the message: every recipient's copy has it. */
    public Map<String, Object> getRemoteExtension() {
        return remoteExtension;
    }

    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        this.remoteExtension = remoteExtension;
    }

    /** This copy's own extension; no app call sets one. */
    public Map<String, Object> getLocalExtension() {
        return localExtension;
    }

    public void setConfig(CustomMessageConfig config) {
        this.config = config;
    }
}
