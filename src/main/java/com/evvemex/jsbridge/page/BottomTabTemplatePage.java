package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Sps;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The main page: a tab along the bottom for each menu item, each showing its web page.
 */
public class BottomTabTemplatePage extends AppCompatActivity {

    public static final String MENUBAR = "menubar";
    public static final String INDEX = "index";

    private final List<WebViewContainer> mPages = new ArrayList<>();
    private final List<TextView> mTabs = new ArrayList<>();
    private ArrayList<ConfigItem> mMenu;
    private int mIndex = -1;
    private Observer<List<IMMessage>> mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_tab);
        mMenu = getIntent().getParcelableArrayListExtra(MENUBAR);
        if (mMenu == null || mMenu.isEmpty()) {
            mMenu = Sps.getMenu(this);
        }
        FrameLayout pages = findViewById(R.id.pages);
        LinearLayout tabs = findViewById(R.id.tabs);
        for (int i = 0; i < mMenu.size(); i++) {
            WebViewContainer page = new WebViewContainer(this);
            page.setTitleBarVisible(View.GONE);
            page.setVisibility(View.GONE);
            pages.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mPages.add(page);

            TextView tab = new TextView(this);
            tab.setText(mMenu.get(i).getTitle());
            tab.setGravity(Gravity.CENTER);
            final int index = i;
            tab.setOnClickListener(v -> select(index));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mTabs.add(tab);
        }
        TextView badge = findViewById(R.id.badge);
        IMPresenter.getInstance().setUnreadNumberListener(count -> runOnUiThread(() -> {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }));
        // Incoming messages reach the tabs' pages, as they reach WebPage's, and recount the badge.
        mObserver = IMPresenter.getInstance().receive(new IMTextListener() {
            @Override
            public void onSuccess(String content) {
                for (WebViewContainer page : mPages) {
                    page.callHandler("im.msgReceive", content, data -> {
                    });
                }
            }

            @Override
            public void onFailed(String reason) {
                BaseLog.e("im.msgReceive", reason);
            }
        });
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    /**
     * Shows the tab that extra "index" names, and a pushed link (the Intent's data) in it.
     */
    private void show(Intent intent) {
        int index = intent.getIntExtra(INDEX, mIndex < 0 ? 0 : mIndex);
        select(index >= 0 && index < mPages.size() ? index : 0);
        Uri link = intent.getData();
        if (link != null && mIndex >= 0) {
            mPages.get(mIndex).loadUrl(link.toString());
        }
    }

    private void select(int index) {
        if (index >= mPages.size() || index == mIndex) {
            return;
        }
        mIndex = index;
        for (int i = 0; i < mPages.size(); i++) {
            WebViewContainer page = mPages.get(i);
            boolean selected = i == index;
            if (selected && page.getTag() == null) {
                page.setTag(mMenu.get(i).getUrl());
                page.loadUrl(mMenu.get(i).getUrl());
            }
            page.setVisibility(selected ? View.VISIBLE : View.GONE);
            mTabs.get(i).setTextColor(ContextCompat.getColor(this, selected ? R.color.tab_selected : R.color.tab_normal));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMPresenter.getInstance().setUnreadNumberListener(null);
        IMPresenter.getInstance().receive(mObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mIndex >= 0) {
            mPages.get(mIndex).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (mIndex >= 0 && mPages.get(mIndex).canGoBack()) {
            mPages.get(mIndex).goBack();
        } else {
            super.onBackPressed();
        }
    }
}
