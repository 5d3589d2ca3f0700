/*
 * Hosts a WebViewContainer that loads the URL extra, or the app host with show_title=false when
 * none is given, and shows the title bar only when the URL's show_title query parameter is "true".
 * IM text messages are forwarded to the page through the "im.msgReceive" JS handler. The page can
 * call "page.install", which posts to the system config endpoint and shows the UpdateDialog when
 * the response carries an update. Every resume after the first asks the page to refresh, and back
 * navigation either rebuilds the tab page or walks the web history.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.Config;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.bean.Update;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.Sps;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class WebPage extends AppCompatActivity {

    public static final String URL = "url";
    public static final String SHOW_TITLE = "show_title";

    /**
     * 0 until the first onResume, then stays at 1 and tells later resumes apart from the first.
     */
    private int mCount;

    protected WebViewContainer webView;
    private Observer<List<IMMessage>> mObserver;
    private UpdateDialog mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mCount = 0;
        mUpdate = new UpdateDialog(this);
        String url = getIntent().getStringExtra(URL);
        if (url == null) {
            // The default URL carries show_title=false, so the title bar stays hidden for the host
            // page.
            url = getString(R.string.app_host) + "?show_title=false";
        }
        Uri uri = Uri.parse(url);
        String showTitle = uri.getQueryParameter(SHOW_TITLE);
        // parseBoolean gives true only for "true", ignoring case; a missing parameter (null) gives
        // false.
        boolean show = Boolean.parseBoolean(showTitle);
        webView = findViewById(R.id.webView);
        webView.setTitleBarVisible(show ? View.VISIBLE : View.GONE);
        webView.loadUrl(url);
        // The returned observer is kept for the IMPresenter call in onDestroy.
        mObserver = IMPresenter.getInstance().receive(new IMTextListener() {
            @Override
            public void onSuccess(String content) {
                webView.callHandler("im.msgReceive", content, data -> {

                });
            }

            @Override
            public void onFailed(String reason) {

            }
        });

        webView.registerHandler("page.install", new BaseHandler(this) {
            @Override
            public void handler(String data, CallBackFunction function) {
                RequestQueue queue = Volley.newRequestQueue(getContext());
                // The error listener is empty, so a failed config request shows nothing to the
                // user.
                XRequest<Config> request = new XRequest<>(Request.Method.POST, getString(R.string.app_host) + getString(R.string.system_union), Config.class, error -> {
                });
                request.setListener(response -> {
                    Update update = response.getUpdate();
                    // mUpdate is null after onDestroy, so a response that arrives after the
                    // activity is gone is ignored.
                    if (mUpdate != null) {
                        if (update != null) {
                            runOnUiThread(() -> {
                                mUpdate.show(update);
                            });
                        }
                    }
                });
                // The queue is stopped once its one request is done, so its threads end.
                queue.addRequestFinishedListener(finished -> queue.stop());
                queue.add(request);
                // The JS callback gets "完成" as soon as the request is queued, before any response,
                // so it does not say whether an update was found.
                if (function != null) {
                    function.onCallBack(getResult("完成"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMPresenter.getInstance().receive(mObserver);
        mObserver = null;
        // The dialog is dismissed before the field is nulled; the null field then tells a late
        // config response to do nothing.
        mUpdate.dismiss();
        mUpdate = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When launched with backToPage set to "main", back opens BottomTabTemplatePage with the
        // stored menu and finishes this page, ignoring any web history.
        String backToPage = getIntent().getStringExtra("backToPage");
        if ("main".equals(backToPage)) {
            ArrayList<ConfigItem> menubar = Sps.getMenu(this);
            Intent intent = new Intent(this, BottomTabTemplatePage.class);
            intent.putParcelableArrayListExtra(BottomTabTemplatePage.MENUBAR, menubar);
            startActivity(intent);
            finish();
            return;
        }
        // Otherwise back steps through the WebView's history first and leaves the activity only
        // when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume directly follows onCreate and only counts; later resumes, such as
        // returning from another activity, ask the page to refresh, and the page's reply is
        // ignored.
        if (mCount > 0) {
            webView.callHandler("page.refreshWeb", null, data -> {

            });
        } else {
            mCount++;
        }
    }
}
