package com.evvemex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvemex.jsbridge.handler.DefaultHandler;
import com.evvemex.jsbridge.util.BaseLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and native code call each other's handlers by name.
 * <p>
 * The page-side script (assets/WebViewJavascriptBridge.js, injected when a page has loaded) sends
 * every message as JSON to {@link #INTERFACE}.send: a call {handlerName, data, callbackId} or a reply
 * {responseId, responseData}. Native code answers and calls the page the same way through
 * WebViewJavascriptBridge._handleMessageFromNative. Handlers run on the main thread.
 */
public class BridgeWebView extends WebView {

    public static final String INTERFACE = "AndroidBridge";
    private static final String SCRIPT = "WebViewJavascriptBridge.js";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final BridgeHandler defaultHandler;
    /**
     * Messages for the page that wait until the page-side script is injected.
     */
    private List<String> startupMessages = new ArrayList<>();
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultHandler = new DefaultHandler(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(this, INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startupMessages = new ArrayList<>();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(readScript(), null);
                List<String> messages = startupMessages;
                startupMessages = null;
                if (messages != null) {
                    for (String message : messages) {
                        dispatchMessage(message);
                    }
                }
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the handler that the page registered under handlerName; its reply reaches callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "native_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            BaseLog.e("BridgeWebView", e.getMessage());
            return;
        }
        queueMessage(message.toString());
    }

    /**
     * Runs a script in the page; the value it returns reaches returnCallback.
     */
    public void loadUrl(String jsUrl, CallBackFunction returnCallback) {
        evaluateJavascript(jsUrl, returnCallback == null ? null : returnCallback::onCallBack);
    }

    public void addClient(LocalWebChromeClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                client.onReceivedTitle(view, title);
            }

            // Called by name by the WebView of Android 4.1 to 4.4.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                client.openFileChooser(valueCallback, acceptType, capture);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                return true;
            }
        });
    }

    /**
     * The page-side script's single entry: a call of a native handler, or the reply to a native call.
     */
    @JavascriptInterface
    public void send(String message) {
        mainHandler.post(() -> handleMessage(message));
    }

    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String responseId = json.optString("responseId");
            if (!responseId.isEmpty()) {
                CallBackFunction function = responseCallbacks.remove(responseId);
                if (function != null) {
                    function.onCallBack(json.optString("responseData", null));
                }
                return;
            }
            String callbackId = json.optString("callbackId");
            CallBackFunction function = null;
            if (!callbackId.isEmpty()) {
                function = data -> respond(callbackId, data);
            }
            BridgeHandler handler = handlers.get(json.optString("handlerName"));
            if (handler == null) {
                handler = defaultHandler;
            }
            handler.handler(json.optString("data", null), function);
        } catch (JSONException e) {
            BaseLog.e("BridgeWebView", "bad message " + message);
        }
    }

    private void respond(String callbackId, String data) {
        JSONObject message = new JSONObject();
        try {
            message.put("responseId", callbackId);
            message.put("responseData", data);
        } catch (JSONException e) {
            return;
        }
        queueMessage(message.toString());
    }

    private void queueMessage(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> queueMessage(message));
        } else if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(String message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message) + ");", null);
    }

    private String readScript() {
        try (InputStream in = getContext().getAssets().open(SCRIPT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            BaseLog.e("BridgeWebView", "no " + SCRIPT);
            return "";
        }
    }
}
