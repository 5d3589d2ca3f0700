/*
 * Drives the IM bridge calls from a page and checks their replies, the unread count and what the
 * page is told. It covers login across restarts, messages, conversations, lists longer than 150,
 * team changes, friends and a tapped push. openPage registers the unread listener before opening
 * the page, so every count change lands in badge. The helpers build on each other: data wraps call
 * and demands code 200, team logs in as a1 through data, and receive injects a text from a2 and
 * idles so the listeners run.
 */
package com.evvemex.jsbridge.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.evvemex.jsbridge.PageDriver;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.mixpush.NIMPushClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the lambda write the count; -1 means the listener has not fired
     * yet.
     */
    private final int[] badge = {-1};
    private PageDriver page;

    @Before
    public void openPage() {
        IMPresenter.getInstance().setUnreadNumberListener(count -> badge[0] = count);
        page = PageDriver.open("http://127.0.0.1:8765/index.html");
    }

    /**
     * Parses the raw reply without checking its code, for calls that are expected to fail.
     */
    private JSONObject call(String name, String data) throws Exception {
        return new JSONObject(page.call(name, data));
    }

    /** The data of a call that must succeed. */
    private String data(String name, String data) throws Exception {
        JSONObject reply = call(name, data);
        assertEquals(reply.toString(), 200, reply.getInt("code"));
        // data comes back as a JSON string, which callers parse as an object or an array depending
        // on the call.
        return reply.getString("data");
    }

    /** a1 logs in and makes a team with the members. */
    private String team(String name, String... members) throws Exception {
        // Logs in as a1 with token t1 first. a1 is a member besides the given accounts, which is
        // why memberCount later reads 3 for two added members.
        data("im.login", "{\"account\":\"a1\",\"token\":\"t1\"}");
        String id = new JSONObject(data("group.create", "{\"name\":\"" + name + "\"}")).getString("teamId");
        for (String member : members) {
            data("group.addMember", "{\"teamId\":\"" + id + "\",\"account\":\"" + member + "\"}");
        }
        return id;
    }

    private void receive(String teamId, String text) {
        MsgService.deliver("a2", teamId, SessionTypeEnum.Team, MsgTypeEnum.text, text);
        // Idling runs the delivery callbacks, which update badge and tell the page through
        // im.msgReceive.
        PageDriver.idle();
    }

    /** The app starts again: a new in-memory service, logged in from the saved credentials. */
    private void restart() {
        IMPresenter.getInstance().init(app);
    }

    @Test
    public void loginIsKeptForTheNextStartUntilLogout() throws Exception {
        // Before any login, team calls fail with 500 and "未登录". A login with an empty token is
        // refused too.
        JSONObject early = call("group.create", "{\"name\":\"g\"}");
        assertEquals(500, early.getInt("code"));
        assertEquals("未登录", early.getString("message"));
        assertEquals(500, call("im.login", "{\"account\":\"a1\",\"token\":\"\"}").getInt("code"));

        String id = team("g", "a2");
        receive(id, "hi");
        assertEquals(1, badge[0]);
        // After the restart, group.create works without another im.login, so the earlier
        // credentials were kept.
        restart();
        data("group.create", "{\"name\":\"g\"}");

        // Logout sets the count to 0 and drops the kept credentials, so the next restart is logged
        // out.
        data("im.logout", "{}");
        assertEquals(0, badge[0]);
        restart();
        assertEquals("未登录", call("group.create", "{\"name\":\"g\"}").getString("message"));
    }

    @Test
    public void messagesAreSentKeptSearchedAndReceived() throws Exception {
        String id = team("项目组", "a2");
        // An unclosed JSON object holding the team id and a trailing comma. Each use appends the
        // other fields and the closing brace, for example to + "\"limit\":20}".
        String to = "{\"teamId\":\"" + id + "\",";
        // The reply echoes the sent message, with from set to the logged-in account a1.
        JSONObject sent = new JSONObject(data("im.sendMsg", to + "\"text\":\"你好\"}"));
        assertEquals("你好", sent.getString("content"));
        assertEquals("a1", sent.getString("from"));
        data("im.sendMsg", to + "\"text\":\"再见\"}");

        // The team's notice that a2 joined, then the two texts.
        JSONArray all = new JSONArray(data("group.history", to + "\"limit\":20}"));
        assertEquals(3, all.length());
        assertEquals("InviteMember", all.getJSONObject(0).getString("notificationType"));
        assertEquals("再见", all.getJSONObject(2).getString("content"));
        // Passing the newest message's uuid returns only the messages older than it, oldest first.
        // Of the three entries the last is left out, so the notice is at 0 and "你好" at 1.
        String last = all.getJSONObject(2).getString("uuid");
        JSONArray older = new JSONArray(data("group.history", to + "\"limit\":20,\"uuid\":\"" + last + "\"}"));
        assertEquals(2, older.length());
        assertEquals("你好", older.getJSONObject(1).getString("content"));
        // A uuid that matches no message fails with a message starting "消息ID无效".
        assertTrue(call("group.history", to + "\"limit\":20,\"uuid\":\"nope\"}").getString("message").startsWith("消息ID无效"));

        // Search matches on content, so "你" finds "你好" but not "再见". A teamId that names no team
        // fails with "群ID无效".
        JSONArray found = new JSONArray(data("group.searchHistory", to + "\"keyword\":\"你\",\"limit\":10}"));
        assertEquals(1, found.length());
        assertEquals("你好", found.getJSONObject(0).getString("content"));
        JSONObject badId = call("group.searchHistory", "{\"teamId\":\"abc\",\"keyword\":\"你\",\"limit\":10}");
        assertEquals(500, badId.getInt("code"));
        assertEquals("群ID无效", badId.getString("message"));

        // A 40 by 30 PNG in the cache directory is sent as type 1, with its path in text. The
        // reply carries the width in remoteExt.imageWidth and a content URI whose path is an
        // existing file.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject image = new JSONObject(data("im.sendMsg", to + "\"type\":1,\"text\":\"" + photo + "\"}"));
        assertEquals(40, image.getJSONObject("remoteExt").getInt("imageWidth"));
        assertTrue(new File(Uri.parse(image.getString("content")).getPath()).isFile());

        receive(id, "收到");
        // fromNative returns what native code sent the page for that event, here a JSON array
        // whose first element is the received text.
        JSONObject got = new JSONArray(page.fromNative("im.msgReceive")).getJSONObject(0);
        assertEquals("收到", got.getString("content"));
        assertEquals("a2", got.getString("from"));
        assertEquals(1, badge[0]);
    }

    @Test
    public void conversationsArePinnedClearedAndDeleted() throws Exception {
        // Each team gets one text, and a2 also writes to a1 directly, which adds a third,
        // person-to-person conversation.
        String one = team("一组", "a2");
        String two = new JSONObject(data("group.create", "{\"name\":\"二组\"}")).getString("teamId");
        data("group.addMember", "{\"teamId\":\"" + two + "\",\"account\":\"a2\"}");
        receive(one, "1");
        receive(two, "2");
        MsgService.deliver("a2", "a1", SessionTypeEnum.P2P, MsgTypeEnum.text, "私聊");
        PageDriver.idle();
        // Only teams with unread messages count.
        assertEquals(2, badge[0]);

        // The list holds both teams and the direct chat. While pinned, team one is at index 2 with
        // its name and 1 unread; after unpinning it is at index 0.
        data("im.stick", "{\"teamId\":\"" + one + "\",\"top\":1}");
        JSONArray list = new JSONArray(data("group.conversationList", "{}"));
        assertEquals(3, list.length());
        assertEquals(one, list.getJSONObject(2).getString("teamId"));
        assertEquals("一组", list.getJSONObject(2).getString("teamName"));
        assertEquals(1, list.getJSONObject(2).getInt("unRead"));
        data("im.stick", "{\"teamId\":\"" + one + "\",\"top\":0}");
        // Pinning an id that names no team fails with 500.
        assertEquals(500, call("im.stick", "{\"teamId\":\"999\",\"top\":1}").getInt("code"));
        assertEquals(one, new JSONArray(data("group.conversationList", "{}")).getJSONObject(0).getString("teamId"));

        // Clearing team one takes the count from 2 to 1. Deleting team two's conversation takes it
        // to 0 and leaves 2 conversations, the first with 0 unread.
        data("group.clearUnread", "{\"teamId\":\"" + one + "\"}");
        assertEquals(1, badge[0]);
        data("delete.conversation", "{\"teamId\":\"" + two + "\"}");
        assertEquals(0, badge[0]);
        list = new JSONArray(data("group.conversationList", "{}"));
        assertEquals(2, list.length());
        assertEquals(0, list.getJSONObject(0).getInt("unRead"));

        receive(one, "3");
        receive(two, "4");
        assertEquals(2, badge[0]);
        // Without a teamId, clearUnread clears every team, taking the count from 2 back to 0.
        data("group.clearUnread", "{}");
        assertEquals(0, badge[0]);
    }

    @Test
    public void conversationsAndMembersPastOneBatchOf150AllCome() throws Exception {
        // Direct texts from u0 to u150 open 151 conversations, 152 with the team. Adding the same
        // 151 accounts gives 152 members with a1. Both counts pass 150, so each list has to be
        // read past its first batch.
        String id = team("大群");
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < 151; i++) {
            accounts.add("u" + i);
            MsgService.deliver("u" + i, "a1", SessionTypeEnum.P2P, MsgTypeEnum.text, "hi");
        }
        // The members are added through TeamService directly, not through the bridge, so all 151
        // join in one call.
        NIMClient.getService(TeamService.class).addMembers(id, accounts);
        PageDriver.idle();
        assertEquals(152, new JSONArray(data("group.conversationList", "{}")).length());
        assertEquals(152, new JSONArray(data("group.memberList", "{\"teamId\":\"" + id + "\"}")).length());
    }

    @Test
    public void teamChangesAreMadeAndHeard() throws Exception {
        List<String> heard = new ArrayList<>();
        // Success and failure messages both go into heard, in the order they arrive.
        IMPresenter.getInstance().observeTeam(new IMTextListener() {
            @Override
            public void onSuccess(String msg) {
                heard.add(msg);
            }

            @Override
            public void onFailed(String msg) {
                heard.add(msg);
            }
        });
        String id = team("项目组", "a2", "a3");
        String to = "{\"teamId\":\"" + id + "\",";
        String only = "{\"teamId\":\"" + id + "\"}";
        data("group.updateGroupName", to + "\"name\":\"新组\"}");
        data("group.updateNickName", to + "\"nickName\":\"老大\"}");
        data("group.updateTeamAnnoun", to + "\"intro\":\"明天开会\"}");
        JSONObject info = new JSONObject(data("group.teamInfo", only));
        assertEquals("新组", info.getString("name"));
        assertEquals("明天开会", info.getString("announcement"));
        assertEquals(3, info.getInt("memberCount"));

        // users is one comma-separated string of accounts, not a JSON array.
        data("group.removeMembers", to + "\"users\":\"a2,a3\"}");
        JSONArray members = new JSONArray(data("group.memberList", only));
        assertEquals(1, members.length());
        assertEquals("老大", members.getJSONObject(0).getString("nickName"));
        data("group.quitTeam", only);
        // Once a1 has quit, the team's member list can no longer be fetched.
        assertEquals(500, call("group.memberList", only).getInt("code"));

        // Made, a2 and a3 joined, renamed, nickname, announcement, a2 and a3 removed, left.
        assertEquals(8, heard.size());
        // Index 4 is the nickname change, after the creation at 0, a2 and a3 joining at 1 and 2,
        // and the rename at 3. Index 6 is one removal naming both a2 and a3, and index 7 is the
        // leave, naming the team id.
        assertTrue(heard.get(4).contains("老大"));
        assertTrue(heard.get(6).contains("a2") && heard.get(6).contains("a3"));
        assertTrue(heard.get(7).contains(id));
    }

    @Test
    public void friendsAreAddedListedAndDeleted() throws Exception {
        data("im.login", "{\"account\":\"a1\",\"token\":\"t1\"}");
        // intro is optional. friend.list returns the accounts as a JSON array in the order they
        // were added, and deleting someone who is no longer a friend fails.
        data("friend.insert", "{\"account\":\"a2\",\"intro\":\"hi\"}");
        data("friend.insert", "{\"account\":\"a3\"}");
        assertEquals("[\"a2\",\"a3\"]", data("friend.list", "{}"));
        data("friend.delete", "{\"account\":\"a2\"}");
        assertEquals("[\"a3\"]", data("friend.list", "{}"));
        assertEquals(500, call("friend.delete", "{\"account\":\"a2\"}").getInt("code"));

        String[] profiles = new String[1];
        // The result comes through the listener, so the test idles before reading it. Only the
        // known account a3 is returned, and "nobody" is left out.
        IMPresenter.getInstance().getUserInfo(Arrays.asList("a3", "nobody"), new IMTextListener() {
            @Override
            public void onSuccess(String msg) {
                profiles[0] = msg;
            }

            @Override
            public void onFailed(String msg) {
                profiles[0] = msg;
            }
        });
        PageDriver.idle();
        JSONArray users = new JSONArray(profiles[0]);
        assertEquals(1, users.length());
        assertEquals("a3", users.getJSONObject(0).getString("account"));
    }

    @Test
    public void tappedPushOpensTheMainPageOnItsLink() {
        String link = "http://127.0.0.1:8765/news.html?id=7";
        // The link is sent as unwrapped Base64 under the customMessage key.
        String custom = Base64.encodeToString(link.getBytes(), Base64.NO_WRAP);
        assertTrue(NIMPushClient.notificationClicked(app, Collections.singletonMap("customMessage", custom)));
        // The tap starts the main tab page with the link as its data. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the application context, not from an activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BottomTabTemplatePage.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
