// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team.model): a team of the in-memory IM service.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the owner invites, removes and changes the team. When the owner leaves, the member who
 * joined first after it becomes the owner. No app call sets an icon or mutes a team.
 */
public class Team {
    private static final int MEMBER_LIMIT = 200;

    private final String id;
    private final TeamTypeEnum type;
    private final String creator;
    private final Map<String, TeamMember> members = new LinkedHashMap<>();
    private String name;
    private String introduce;
    private String announcement;
    private TeamBeInviteModeEnum beInviteMode = TeamBeInviteModeEnum.NoAuth;

    /** Used by the stand-in's TeamService, as are set, member, members, join and leave. */
    public Team(String id, TeamTypeEnum type, String creator) {
        this.id = id;
        this.type = type;
        this.creator = creator;
    }

    public void set(TeamFieldEnum field, Serializable value) {
        switch (field) {
            case Name:
                name = (String) value;
                break;
            case Introduce:
                introduce = (String) value;
                break;
            case Announcement:
                announcement = (String) value;
                break;
            case BeInviteMode:
                beInviteMode = (TeamBeInviteModeEnum) value;
                break;
        }
    }

    /** The account's membership, or null when it is not in the team. */
    public TeamMember member(String account) {
        return members.get(account);
    }

    /** The members in the order they joined. */
    public List<TeamMember> members() {
        return new ArrayList<>(members.values());
    }

    public TeamMember join(String account, TeamMemberType memberType) {
        TeamMember member = new TeamMember(account, memberType, System.currentTimeMillis());
        members.put(account, member);
        return member;
    }

    public TeamMember leave(String account) {
        TeamMember member = members.remove(account);
        if (member != null && member.getType() == TeamMemberType.Owner && !members.isEmpty()) {
            members.values().iterator().next().setType(TeamMemberType.Owner);
        }
        return member;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return null;
    }

    public TeamTypeEnum getType() {
        return type;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public TeamInviteModeEnum getTeamInviteMode() {
        return TeamInviteModeEnum.Manager;
    }

    public TeamBeInviteModeEnum getTeamBeInviteMode() {
        return beInviteMode;
    }

    public TeamUpdateModeEnum getTeamUpdateMode() {
        return TeamUpdateModeEnum.Manager;
    }

    public String getCreator() {
        return creator;
    }

    public int getMemberCount() {
        return members.size();
    }

    public int getMemberLimit() {
        return MEMBER_LIMIT;
    }

    public VerifyTypeEnum getVerifyType() {
        return VerifyTypeEnum.Free;
    }

    public boolean isAllMute() {
        return false;
    }

    /** Whether the logged-in account is in the team. */
    public boolean isMyTeam() {
        String me = NIMClient.getService(AuthService.class).getCurrentAccount();
        return me != null && members.containsKey(me);
    }
}
