package com.evvemex.jsbridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * What a page of BridgeWebView reports: its title and its file inputs. BridgeWebView.addClient hands
 * the WebChromeClient calls on to it.
 */
public abstract class LocalWebChromeClient {

    public abstract void onReceivedTitle(WebView view, String title);

    /**
     * A file input on Android 4.x, which asks for a single Uri.
     */
    public abstract void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);

    public abstract void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
