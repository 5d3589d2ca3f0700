package com.evvemex.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evvemex.jsbridge.page.WebPage;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web page's part of the bridge, as the page-side script would: sends calls to
 * {@link BridgeWebView#INTERFACE} and reads what native code hands the page.
 */
public class PageDriver {

    private static final String ENTRY = "WebViewJavascriptBridge._handleMessageFromNative(";

    /**
     * Keeps every script a WebView is given, where ShadowWebView keeps only the last.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    public final BridgeWebView webView;
    private int uniqueId;

    public PageDriver(ActivityController<? extends Activity> controller, BridgeWebView webView) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = webView;
        // The page has loaded: the bridge injects its page-side script.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** Starts WebPage on url. */
    public static PageDriver open(String url) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebPage.class);
        intent.putExtra(WebPage.URL, url);
        return open(intent);
    }

    /** Starts the activity the intent names and plays the page of its visible bridge WebView. */
    @SuppressWarnings("unchecked")
    public static PageDriver open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            return new PageDriver(controller, findWebView(controller.get().getWindow().getDecorView()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BridgeWebView findWebView(View view) {
        if (view instanceof BridgeWebView && view.isShown()) {
            return (BridgeWebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BridgeWebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a native handler as the page would; returns the call's id. */
    public int send(String handlerName, String data) {
        int id = ++uniqueId;
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            message.put("callbackId", "cb_" + id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface(BridgeWebView.INTERFACE)).send(message.toString());
        return id;
    }

    /** Calls a native handler and returns its reply, or null when none came yet. */
    public String call(String handlerName, String data) {
        int id = send(handlerName, data);
        idle();
        return reply(id);
    }

    /** The reply of call id, or null. */
    public String reply(int id) {
        for (JSONObject message : toPage()) {
            if (("cb_" + id).equals(message.optString("responseId"))) {
                return message.optString("responseData", null);
            }
        }
        return null;
    }

    /** Idles the main looper until call id is answered or millis pass. */
    public String awaitReply(int id, long millis) {
        long wallEnd = System.currentTimeMillis() + millis;
        String reply;
        while ((reply = reply(id)) == null && System.currentTimeMillis() < wallEnd) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return reply;
    }

    /** Data of the last call native code made to the page's handler handlerName, or null. */
    public String fromNative(String handlerName) {
        JSONObject last = lastCall(handlerName);
        return last == null ? null : last.optString("data", null);
    }

    /** Answers the last call native code made to the page's handler handlerName. */
    public void respond(String handlerName, String responseData) {
        JSONObject message = new JSONObject();
        try {
            message.put("responseId", lastCall(handlerName).getString("callbackId"));
            message.put("responseData", responseData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface(BridgeWebView.INTERFACE)).send(message.toString());
        idle();
    }

    private JSONObject lastCall(String handlerName) {
        JSONObject last = null;
        for (JSONObject message : toPage()) {
            if (handlerName.equals(message.optString("handlerName"))) {
                last = message;
            }
        }
        return last;
    }

    /** Every message native code handed the page, in order. */
    public List<JSONObject> toPage() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            if (script.startsWith(ENTRY)) {
                try {
                    String literal = script.substring(ENTRY.length(), script.lastIndexOf(')'));
                    messages.add(new JSONObject((String) new JSONTokener(literal).nextValue()));
                } catch (Exception e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        return messages;
    }
}
