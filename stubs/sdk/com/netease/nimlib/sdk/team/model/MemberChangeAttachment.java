// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.model): a team notification of members joining or leaving.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.ArrayList;

public class MemberChangeAttachment extends NotificationAttachment {
    private final ArrayList<String> targets;

    public MemberChangeAttachment(NotificationType type, ArrayList<String> targets) {
        super(type);
        this.targets = targets;
    }

    /** The accounts that joined, were removed or left. */
    public ArrayList<String> getTargets() {
        return targets;
    }
}
