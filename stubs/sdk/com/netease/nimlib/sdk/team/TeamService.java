// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team): teams of the in-memory IM service.
package com.netease.nimlib.sdk.team;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Team ids are numbers. Each change is written into the team's session as a notification message
 * and told to the TeamServiceObserver's observers.
 */
public class TeamService {

    private final Map<String, Team> teams = new HashMap<>();
    private long lastId;

    /** The team with this id, or null (used by the stand-in's MsgService). */
    public Team team(String teamId) {
        return teams.get(teamId);
    }

    /**
     * The logged-in account becomes the owner; fields must hold a name. members (null: none) join
     * at once, since NoAuth is the only invite mode, so the postscript of an invitation goes to no one.
     */
    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type, String postscript, List<String> members) {
        String me = me();
        if (me == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        Serializable name = fields.get(TeamFieldEnum.Name);
        if (name == null || TextUtils.isEmpty(name.toString())) {
            return InvocationFuture.failure(InvocationFuture.BAD_ARGUMENT);
        }
        Team team = new Team(String.valueOf(++lastId), type, me);
        for (Map.Entry<TeamFieldEnum, Serializable> field : fields.entrySet()) {
            team.set(field.getKey(), field.getValue());
        }
        team.join(me, TeamMemberType.Owner);
        teams.put(team.getId(), team);
        observer().teamUpdated(Collections.singletonList(team));
        if (members != null) {
            add(team, members);
        }
        return InvocationFuture.success(new CreateTeamResult(team));
    }

    /** The team, looked up by id. */
    public InvocationFuture<Team> queryTeam(String teamId) {
        return find(teamId);
    }

    /** The team, looked up by id; the account need not be in it. */
    public InvocationFuture<Team> searchTeam(String teamId) {
        return find(teamId);
    }

    /** The accounts that joined; ones already in the team are left out. */
    public InvocationFuture<List<String>> addMembers(String teamId, List<String> accounts) {
        Team team = team(teamId);
        int code = check(team, true);
        return code != InvocationFuture.OK ? InvocationFuture.failure(code) : InvocationFuture.success(add(team, accounts));
    }

    /** All of accounts must be members other than the owner itself. */
    public InvocationFuture<Void> removeMembers(String teamId, List<String> accounts) {
        Team team = team(teamId);
        int code = check(team, true);
        if (code != InvocationFuture.OK) {
            return InvocationFuture.failure(code);
        }
        for (String account : accounts) {
            if (account.equals(me()) || team.member(account) == null) {
                return InvocationFuture.failure(InvocationFuture.NOT_FOUND);
            }
        }
        List<TeamMember> removed = new ArrayList<>();
        for (String account : accounts) {
            removed.add(team.leave(account));
        }
        List<String> to = accounts(team);
        to.addAll(accounts);
        msgService().postNotification(teamId, new MemberChangeAttachment(NotificationType.KickMember, new ArrayList<>(accounts)), to);
        observer().membersRemoved(removed);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> quitTeam(String teamId) {
        Team team = team(teamId);
        // Here the owner may quit like any member, since check runs with ownerOnly false; the
        // NetEase SDK does not let a team's owner quit, and expects the team to be dismissed or
        // handed to another member first.
        int code = check(team, false);
        if (code != InvocationFuture.OK) {
            return InvocationFuture.failure(code);
        }
        String me = me();
        team.leave(me);
        List<String> to = accounts(team);
        to.add(me);
        msgService().postNotification(teamId, new MemberChangeAttachment(NotificationType.LeaveTeam, new ArrayList<>(Collections.singletonList(me))), to);
        observer().teamRemoved(team);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        Team team = team(teamId);
        int code = check(team, false);
        return code != InvocationFuture.OK ? InvocationFuture.failure(code) : InvocationFuture.success(team.members());
    }

    public InvocationFuture<Void> updateMyTeamNick(String teamId, String nick) {
        Team team = team(teamId);
        int code = check(team, false);
        if (code != InvocationFuture.OK) {
            return InvocationFuture.failure(code);
        }
        TeamMember member = team.member(me());
        member.setTeamNick(nick);
        observer().memberUpdated(Collections.singletonList(member));
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value) {
        Team team = team(teamId);
        int code = check(team, true);
        if (code != InvocationFuture.OK) {
            return InvocationFuture.failure(code);
        }
        team.set(field, value);
        Map<TeamFieldEnum, Serializable> fields = new HashMap<>();
        fields.put(field, value);
        msgService().postNotification(teamId, new UpdateTeamAttachment(fields), accounts(team));
        observer().teamUpdated(Collections.singletonList(team));
        return InvocationFuture.success(null);
    }

    private List<String> add(Team team, Collection<String> accounts) {
        List<String> added = new ArrayList<>();
        List<TeamMember> members = new ArrayList<>();
        for (String account : accounts) {
            if (!TextUtils.isEmpty(account) && team.member(account) == null) {
                NIMClient.getService(UserService.class).profile(account);
                members.add(team.join(account, TeamMemberType.Normal));
                added.add(account);
            }
        }
        if (!added.isEmpty()) {
            msgService().postNotification(team.getId(), new MemberChangeAttachment(NotificationType.InviteMember, new ArrayList<>(added)), accounts(team));
            observer().memberUpdated(members);
        }
        return added;
    }

    private InvocationFuture<Team> find(String teamId) {
        if (me() == null) {
            return InvocationFuture.failure(InvocationFuture.NOT_LOGGED_IN);
        }
        Team team = team(teamId);
        return team == null ? InvocationFuture.failure(InvocationFuture.NOT_FOUND) : InvocationFuture.success(team);
    }

    /** OK when the logged-in account is in the team, and its owner if ownerOnly. */
    private int check(Team team, boolean ownerOnly) {
        String me = me();
        if (me == null) {
            return InvocationFuture.NOT_LOGGED_IN;
        }
        TeamMember member = team == null ? null : team.member(me);
        if (member == null) {
            return InvocationFuture.NOT_FOUND;
        }
        return ownerOnly && member.getType() != TeamMemberType.Owner ? InvocationFuture.FORBIDDEN : InvocationFuture.OK;
    }

    private static List<String> accounts(Team team) {
        List<String> list = new ArrayList<>();
        for (TeamMember member : team.members()) {
            list.add(member.getAccount());
        }
        return list;
    }

    private static String me() {
        return NIMClient.getService(AuthService.class).getCurrentAccount();
    }

    private static MsgService msgService() {
        return NIMClient.getService(MsgService.class);
    }

    private static TeamServiceObserver observer() {
        return NIMClient.getService(TeamServiceObserver.class);
    }
}
