// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the kind of team change a notification tells.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    InviteMember,
    KickMember,
    LeaveTeam,
    UpdateTeam
}
