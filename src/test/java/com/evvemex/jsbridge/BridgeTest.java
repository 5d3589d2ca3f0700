/*
 * Robolectric tests of the JS bridge, driven through PageDriver, which opens a WebPage on a local
 * URL and sends, answers and reads bridge messages. They check that each call gets its own reply,
 * that native code can call a handler in the page and receive its answer, the reload and
 * loading-indicator handlers with their error replies, and the title bar and the file chooser with
 * its cancel, permission-dialog and picking paths.
 */
package com.evvemex.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.evvemex.jsbridge.page.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static JSONObject json(String reply) throws Exception {
        return new JSONObject(reply);
    }

    @Test
    public void callsInFlightEachGetTheirOwnHandlersReply() throws Exception {
        PageDriver page = PageDriver.open("http://127.0.0.1:8765/index.html");
        // All four calls are sent before any is processed; each returned id then fetches that
        // call's own reply, so replies handed to the wrong call would show as wrong codes or data.
        int sign = page.send("sign.string", "{\"b\":\"2\",\"a\":\"1\"}");
        int set = page.send("nativeStorage.set", "{\"key\":\"k\",\"value\":\"v\"}");
        int get = page.send("nativeStorage.get", "{\"key\":\"k\"}");
        int none = page.send("no.such.name", "{}");
        PageDriver.idle();

        JSONObject signed = json(page.reply(sign));
        assertEquals(200, signed.getInt("code"));
        assertFalse(signed.getString("data").isEmpty());
        assertEquals(200, json(page.reply(set)).getInt("code"));
        assertEquals("v", json(page.reply(get)).getString("data"));
        JSONObject missing = json(page.reply(none));
        // A name with no handler still gets a reply, with code 404 and the message checked below.
        assertEquals(404, missing.getInt("code"));
        assertEquals("接口未找到", missing.getString("message"));
    }

    @Test
    public void nativeCallsThePagesHandlerAndGetsItsReply() {
        PageDriver page = PageDriver.open("http://127.0.0.1:8765/index.html");
        // Pausing and resuming the activity must send page.refreshWeb to the page, which the
        // assertion finds among the messages sent to the page.
        page.controller.pause().resume();
        PageDriver.idle();
        assertTrue(page.toPage().toString().contains("page.refreshWeb"));

        String[] reply = new String[1];
        WebViewContainer container = page.activity.findViewById(R.id.webView);
        // The native side calls the page's page.echo handler with "ping"; the page's answer
        // "pong", given through respond, must reach this lambda.
        container.callHandler("page.echo", "ping", data -> reply[0] = data);
        PageDriver.idle();
        assertEquals("ping", page.fromNative("page.echo"));
        page.respond("page.echo", "pong");
        assertEquals("pong", reply[0]);
    }

    @Test
    public void pageReloadAndLoadingIndicator() throws Exception {
        PageDriver page = PageDriver.open("http://127.0.0.1:8765/index.html");
        page.call("page.reload", null);
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        // show "1" opens the loading dialog and "0" hides that same dialog; text that is not JSON
        // answers 500 with the parse-error message.
        assertEquals(200, json(page.call("page.toast", "{\"show\":\"1\"}")).getInt("code"));
        Dialog load = ShadowDialog.getLatestDialog();
        assertTrue(load.isShowing());
        page.call("page.toast", "{\"show\":\"0\"}");
        assertFalse(load.isShowing());

        JSONObject bad = json(page.call("page.toast", "not json"));
        assertEquals(500, bad.getInt("code"));
        assertEquals("解析错误", bad.getString("message"));
    }

    @Test
    public void titleShowsAndFileInputOpensTheChooser() {
        // The test relies on show_title=true in the URL to make the title bar take the title
        // passed to onReceivedTitle.
        PageDriver page = PageDriver.open("http://127.0.0.1:8765/index.html?show_title=true");
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onReceivedTitle(page.webView, "订单详情");
        assertEquals("订单详情", ((TextView) page.activity.findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri[][] picked = new Uri[1][];
        boolean[] answered = new boolean[1];
        // Cancelling the chooser itself must still answer the callback, with null, so the page's
        // file input is not left waiting.
        chrome.onShowFileChooser(page.webView, value -> answered[0] = value == null, null);
        ShadowDialog.getLatestDialog().cancel();
        PageDriver.idle();
        assertTrue(answered[0]);
        answered[0] = false;
        chrome.onShowFileChooser(page.webView, value -> answered[0] = value == null, null);
        // Picking the first item shows an InfoDialog first, and cancelling that must answer null
        // as well.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        PageDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_cancel).performClick();
        assertTrue(answered[0]);
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        assertTrue(chrome.onShowFileChooser(page.webView, callback, null));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("拍照", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser.getListView()).performItemClick(0);
        PageDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_confirm).performClick();
        // Confirming the InfoDialog instead leads to an ACTION_PICK started for a result.
        Intent pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // The content Uri returned with RESULT_OK arrives as the only element of the array given
        // to the callback.
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
    }
}
