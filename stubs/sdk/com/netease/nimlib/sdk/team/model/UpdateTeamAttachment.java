// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.model): a team notification of changed team fields.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;

import java.io.Serializable;
import java.util.Map;

public class UpdateTeamAttachment extends NotificationAttachment {
    private final Map<TeamFieldEnum, Serializable> updatedFields;

    public UpdateTeamAttachment(Map<TeamFieldEnum, Serializable> updatedFields) {
        super(NotificationType.UpdateTeam);
        this.updatedFields = updatedFields;
    }

    /** The changed fields with their new values. */
    public Map<TeamFieldEnum, Serializable> getUpdatedFields() {
        return updatedFields;
    }
}
