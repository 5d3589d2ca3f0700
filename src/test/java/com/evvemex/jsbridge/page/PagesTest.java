/*
 * Tests the screens around the web pages: the launcher with its protocol dialog and tab menu, and
 * the main tab page with its badge. It also tests page.push, page.pop and back navigation between
 * WebPage, AdActivity and the main page. The launcher takes its menu from AppServer when one is
 * running and otherwise uses the menu it stored. startAndAwaitMain waits for the launcher to
 * finish and returns the Intent it started, and titles reads the tab titles from it. Other tests
 * open pages directly with PageDriver and pass activity results back by hand through the shadow
 * activity.
 */
package com.evvemex.jsbridge.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.jsbridge.BridgeWebView;
import com.evvemex.jsbridge.PageDriver;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.server.AppServer;
import com.evvemex.jsbridge.util.Sps;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    static final String HOME = "http://127.0.0.1:8765/home.html";
    static final String MESSAGES = "http://127.0.0.1:8765/messages.html";
    /**
     * The config value is itself a JSON string holding the tab array, so its quotes are escaped
     * twice. Each \\\" in Java becomes \" in the server's JSON, and a plain quote once the inner
     * string is parsed.
     */
    static final String TWO_TABS = "{\"servertime\":1,\"config\":\"[{\\\"title\\\":\\\"首页\\\",\\\"url\\\":\\\"" + HOME
            + "\\\"},{\\\"title\\\":\\\"消息\\\",\\\"url\\\":\\\"" + MESSAGES + "\\\"}]\"}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Only the first test starts a server, so stopServer checks for null.
     */
    private AppServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the launcher and waits until it opens the main page; returns that Intent. */
    static Intent startAndAwaitMain(ActivityController<LauncherActivity> launcher) throws Exception {
        // Polls at most 250 times with 20 ms sleeps, about 5 s, until the launcher finishes. If it
        // never does, the check on the started Intent below decides the result.
        for (int i = 0; i < 250 && !launcher.get().isFinishing(); i++) {
            PageDriver.idle();
            Thread.sleep(20);
        }
        Intent main = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(BottomTabTemplatePage.class.getName(), main.getComponent().getClassName());
        return main;
    }

    static ArrayList<String> titles(Intent main) {
        ArrayList<String> titles = new ArrayList<>();
        // The menu is passed as a parcelable list of ConfigItem under MENUBAR.
        for (ConfigItem item : main.<ConfigItem>getParcelableArrayListExtra(BottomTabTemplatePage.MENUBAR)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void startAgreesToTheProtocolAndOpensTheMainPageWithTheServersTabs() throws Exception {
        server = AppServer.start(dir.getRoot());
        server.setConfig(TWO_TABS);
        // setup runs the launcher up to resumed. On this first start it shows the protocol dialog,
        // and accepting lets it fetch the menu from the server.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        protocol.findViewById(R.id.yes).performClick();
        assertEquals(Arrays.asList("首页", "消息"), titles(startAndAwaitMain(launcher)));

        // Later starts skip the dialog; without the server the stored menu stands.
        server.stop();
        server = null;
        ActivityController<LauncherActivity> again = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The newest dialog is still the first one, so no protocol dialog was shown this time. The
        // titles come from the menu stored on the first start.
        assertTrue(ShadowDialog.getLatestDialog() == protocol);
        assertEquals(Arrays.asList("首页", "消息"), titles(startAndAwaitMain(again)));
    }

    @Test
    public void refusingTheProtocolClosesTheAppAndItsLinksOpenThePolicies() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog protocol = ShadowDialog.getLatestDialog();
        TextView text = protocol.findViewById(R.id.text);
        // The protocol text holds clickable spans, and the second one opens WebPage with the
        // policy address in its URL extra.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[1].onClick(text);
        assertEquals("http://protocol.example/policy", shadowOf(app).getNextStartedActivity().getStringExtra(WebPage.URL));

        // Refusing finishes the launcher, leaves the acceptance flag false and starts nothing.
        protocol.findViewById(R.id.no).performClick();
        assertTrue(launcher.get().isFinishing());
        assertFalse(Sps.getBoolean(app, "key_accept_protocol", false));
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void mainPageShowsOneTabAPageAndSwitches() throws Exception {
        // Opens the main page directly with a two-item menu instead of through the launcher, and
        // the first tab loads HOME.
        ArrayList<ConfigItem> menu = new ArrayList<>(Arrays.asList(new ConfigItem("首页", HOME), new ConfigItem("消息", MESSAGES)));
        Intent intent = new Intent(app, BottomTabTemplatePage.class).putParcelableArrayListExtra(BottomTabTemplatePage.MENUBAR, menu);
        PageDriver main = PageDriver.open(intent);
        assertEquals(HOME, shadowOf(main.webView).getLastLoadedUrl());
        LinearLayout tabs = main.activity.findViewById(R.id.tabs);
        assertEquals("消息", ((TextView) tabs.getChildAt(1)).getText().toString());
        // Tab buttons sit in R.id.tabs. Clicking the second loads MESSAGES into a second
        // BridgeWebView under R.id.pages and hides the first.
        tabs.getChildAt(1).performClick();
        BridgeWebView second = PageDriver.findWebView(main.activity.findViewById(R.id.pages));
        assertEquals(MESSAGES, shadowOf(second).getLastLoadedUrl());
        assertFalse(main.webView.isShown());

        // IM's unread count shows on the badge, hidden at 0.
        TextView badge = main.activity.findViewById(R.id.badge);
        assertFalse(badge.isShown());
        // a1 makes a team with a2 and a2 writes to it. The count of 1 appears on the badge, and
        // the page gets the text through im.msgReceive.
        main.call("im.login", "{\"account\":\"a1\",\"token\":\"t1\"}");
        String team = new JSONObject(new JSONObject(main.call("group.create", "{\"name\":\"g\"}")).getString("data")).getString("teamId");
        main.call("group.addMember", "{\"teamId\":\"" + team + "\",\"account\":\"a2\"}");
        MsgService.deliver("a2", team, SessionTypeEnum.Team, MsgTypeEnum.text, "hi");
        PageDriver.idle();
        assertEquals("1", badge.getText().toString());
        assertTrue(badge.isShown());
        assertTrue(main.fromNative("im.msgReceive").contains("hi"));

        // Activity results reach the tabs' handlers.
        int push = main.send("page.push", "{\"url\":\"" + HOME + "\"}");
        PageDriver.idle();
        Intent pushed = shadowOf(main.activity).getNextStartedActivityForResult().intent;
        // The JSON in the "result" extra completes the pending push call, so its reply is no
        // longer null.
        shadowOf(main.activity).receiveResult(pushed, Activity.RESULT_OK, new Intent().putExtra("result", "{\"id\":7}"));
        assertNotNull(main.reply(push));

        // A new Intent with INDEX 0 and a data URL loads that URL in the first tab and shows that
        // tab again.
        main.controller.newIntent(new Intent().putExtra(BottomTabTemplatePage.INDEX, 0).setData(Uri.parse("http://127.0.0.1:8765/pushed.html")));
        assertEquals("http://127.0.0.1:8765/pushed.html", shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(main.webView.isShown());
    }

    @Test
    public void pushOpensPagesAndPopHandsItsDataBack() throws Exception {
        PageDriver opener = PageDriver.open(HOME);
        ShadowActivity shadow = shadowOf(opener.activity);
        // page.push replies only when the pushed page returns, so send is used and the reply is
        // read later.
        int push = opener.send("page.push", "{\"url\":\"" + MESSAGES + "\"}");
        PageDriver.idle();
        ShadowActivity.IntentForResult pushed = shadow.getNextStartedActivityForResult();
        // A plain push opens WebPage for a result, sliding in from the right.
        assertEquals(WebPage.class.getName(), pushed.intent.getComponent().getClassName());
        assertEquals(R.anim.sild_right_enter, shadow.getPendingTransitionEnterAnimationResourceId());

        PageDriver page = PageDriver.open(pushed.intent);
        // page.pop with data finishes the page and sets its result. Handing that result to the
        // opener gives a reply whose data is the popped object, id 7.
        page.call("page.pop", "{\"id\":7}");
        assertTrue(page.activity.isFinishing());
        ShadowActivity popped = shadowOf(page.activity);
        shadow.receiveResult(pushed.intent, popped.getResultCode(), popped.getResultIntent());
        assertEquals(7, new JSONObject(opener.reply(push)).getJSONObject("data").getInt("id"));

        // showNavbar=true with a title, plus formRight "1", opens AdActivity instead. The title
        // goes into AD_TITLE, and the page slides in from the left.
        int quiet = opener.send("page.push", "{\"url\":\"" + HOME + "?showNavbar=true&title=订单\",\"formRight\":\"1\"}");
        PageDriver.idle();
        ShadowActivity.IntentForResult ad = shadow.getNextStartedActivityForResult();
        assertEquals("订单", ad.intent.getStringExtra(AdActivity.AD_TITLE));
        assertEquals(R.anim.sild_left_enter, shadow.getPendingTransitionEnterAnimationResourceId());
        PageDriver adPage = PageDriver.open(ad.intent);
        assertEquals("订单", ((TextView) adPage.activity.findViewById(R.id.title)).getText().toString());
        // Popping with no data cancels, and a cancelled result gives no reply, so reply(quiet)
        // stays null.
        adPage.call("page.pop", "");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(adPage.activity).getResultCode());
        shadow.receiveResult(ad.intent, Activity.RESULT_CANCELED, null);
        assertNull(opener.reply(quiet));

        // A tabbar URL with index=1 starts the main page on tab 1, and isDestory "1" finishes the
        // opener.
        opener.call("page.push", "{\"url\":\"http://127.0.0.1:8765/tabbar?index=1\",\"isDestory\":\"1\"}");
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(1, tab.getIntExtra(BottomTabTemplatePage.INDEX, 0));
        assertTrue(opener.activity.isFinishing());
    }

    @Test
    public void backWalksHistoryAndBackToMainRebuildsTheMainPage() throws Exception {
        // show_title=true shows the title bar. Back moves through the web view's history while it
        // can go back, and finishes the page once it cannot.
        PageDriver page = PageDriver.open(HOME + "?show_title=true");
        assertTrue(page.activity.findViewById(R.id.tvTitle).isShown());
        shadowOf(page.webView).setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        shadowOf(page.webView).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());

        // The main page below is rebuilt from the menu stored under KEY_MENU.
        Sps.setString(app, Sps.KEY_MENU, "[{\"title\":\"首页\",\"url\":\"" + HOME + "\"}]");
        Intent intent = new Intent(app, AdActivity.class).putExtra(AdActivity.AD_URL, HOME).putExtra("backToPage", "main");
        PageDriver ad = PageDriver.open(intent);
        // AdActivity hands activity results to its pages' handlers, as WebPage does.
        int push = ad.send("page.push", "{\"url\":\"" + MESSAGES + "\"}");
        PageDriver.idle();
        Intent pushed = shadowOf(ad.activity).getNextStartedActivityForResult().intent;
        shadowOf(ad.activity).receiveResult(pushed, Activity.RESULT_OK, new Intent().putExtra("result", "{\"id\":7}"));
        assertNotNull(ad.reply(push));

        // With backToPage "main", the back button starts the main page from the stored menu and
        // finishes the AdActivity.
        ad.activity.findViewById(R.id.back).performClick();
        Intent main = shadowOf(ad.activity).getNextStartedActivity();
        assertEquals(Arrays.asList("首页"), titles(main));
        assertTrue(ad.activity.isFinishing());
    }
}
