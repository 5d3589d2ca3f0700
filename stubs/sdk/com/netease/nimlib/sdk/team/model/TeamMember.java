// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.model): an account's membership of a team.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

/**
 * No app call mutes a member or sets a member's extension, so isMute is false and the extension null.
 */
public class TeamMember {
    private final String account;
    private final long joinTime;
    private TeamMemberType type;
    private String teamNick;

    public TeamMember(String account, TeamMemberType type, long joinTime) {
        this.account = account;
        this.type = type;
        this.joinTime = joinTime;
    }

    public String getAccount() {
        return account;
    }

    public TeamMemberType getType() {
        return type;
    }

    /** Used by Team when the owner leaves. */
    public void setType(TeamMemberType type) {
        this.type = type;
    }

    public String getTeamNick() {
        return teamNick;
    }

    /** Used by the stand-in's TeamService. */
    public void setTeamNick(String teamNick) {
        this.teamNick = teamNick;
    }

    public boolean isMute() {
        return false;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public String getExtension() {
        return null;
    }
}
