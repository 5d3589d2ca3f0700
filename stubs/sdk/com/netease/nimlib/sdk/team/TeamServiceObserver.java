// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.team): observers of the logged-in account's teams.
package com.netease.nimlib.sdk.team;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

/**
 * register true adds an observer (once), false removes it. Observers hear changes on the main
 * thread; the stand-in's TeamService tells them through memberUpdated, membersRemoved,
 * teamUpdated and teamRemoved.
 */
public class TeamServiceObserver {

    private final List<Observer<List<TeamMember>>> memberUpdate = new ArrayList<>();
    private final List<Observer<List<TeamMember>>> memberRemove = new ArrayList<>();
    private final List<Observer<List<Team>>> teamUpdate = new ArrayList<>();
    private final List<Observer<Team>> teamRemove = new ArrayList<>();

    /** Members joined or changed (e.g. their team nickname). */
    public void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register) {
        observe(memberUpdate, observer, register);
    }

    /** Members were removed from a team. */
    public void observeMemberRemove(Observer<List<TeamMember>> observer, boolean register) {
        observe(memberRemove, observer, register);
    }

    /** Teams were made or changed. */
    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        observe(teamUpdate, observer, register);
    }

    /** The logged-in account left a team. */
    public void observeTeamRemove(Observer<Team> observer, boolean register) {
        observe(teamRemove, observer, register);
    }

    public void memberUpdated(List<TeamMember> members) {
        tell(memberUpdate, members);
    }

    public void membersRemoved(List<TeamMember> members) {
        tell(memberRemove, members);
    }

    public void teamUpdated(List<Team> teams) {
        tell(teamUpdate, teams);
    }

    public void teamRemoved(Team team) {
        tell(teamRemove, team);
    }

    private static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }

    private static <T> void tell(List<Observer<T>> observers, T event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Observer<T> observer : new ArrayList<>(observers)) {
                observer.onEvent(event);
            }
        });
    }
}
