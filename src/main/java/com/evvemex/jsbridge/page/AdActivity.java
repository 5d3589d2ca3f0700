/*
 * Shows a web page inside a WebViewContainer, with the title and url taken from the launching
 * intent, and falls back to the app host page when no url is given. The header back button and the
 * system back key share one path. It either returns to the tab page or goes back normally,
 * depending on a backToPage extra. Activity results are handed on to the web view.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.util.Sps;

import java.util.ArrayList;

public class AdActivity extends AppCompatActivity {
    public static final String AD_TITLE ="title";
    public static final String AD_URL = "url";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_ad);
        Intent intent = getIntent();
        initView(intent.getStringExtra(AD_TITLE),intent.getStringExtra(AD_URL));
    }

    private void initView(String title,String url) {
        findViewById(R.id.back).setOnClickListener(mClick);
        TextView textView = findViewById(R.id.title);
        // A missing title extra shows an empty header instead of passing null to the TextView.
        textView.setText(title == null ? "" : title);
        // A missing or empty url loads the default page of the app's server instead.
        if (TextUtils.isEmpty(url)) {
            url = getString(R.string.app_host) + "?show_title=false";
        }
        WebViewContainer webView = findViewById(R.id.webView);
        webView.loadUrl(url);
    }

    /**
     * Only the back view is wired here, so it routes to onBackPressed and takes the same
     * backToPage check as the system back key.
     */
    private View.OnClickListener mClick = v -> {
      if (v.getId() == R.id.back) {
          onBackPressed();
      }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the embedded web view after the default handling.
        super.onActivityResult(requestCode, resultCode, data);
        ((WebViewContainer) findViewById(R.id.webView)).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        String backToPage = getIntent().getStringExtra("backToPage");
        // When the page was opened with backToPage "main", it starts BottomTabTemplatePage with
        // the menu stored in Sps and closes itself. Any other value, or none, keeps the normal
        // back behaviour.
        if ("main".equals(backToPage)) {
            ArrayList<ConfigItem> menu = Sps.getMenu(this);
            Intent intent = new Intent(this, BottomTabTemplatePage.class);
            intent.putParcelableArrayListExtra(BottomTabTemplatePage.MENUBAR, menu);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
