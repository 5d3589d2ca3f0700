// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.constant): a team field that is set or changed.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name,
    Introduce,
    Announcement,
    BeInviteMode
}
