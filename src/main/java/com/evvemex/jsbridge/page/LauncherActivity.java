package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.bean.Config;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.util.Sps;

/**
 * The app's start: the protocol dialog on first run, then the main page with the menu of the
 * server's config (or the menu stored before, when the server doesn't answer).
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ProtocolDialog(this).show(this::loadConfig);
    }

    private void loadConfig() {
        XRequest<Config> request = new XRequest<>(Request.Method.POST, getString(R.string.app_host) + getString(R.string.system_union), Config.class, error -> openMain());
        request.setListener(response -> {
            if (!TextUtils.isEmpty(response.getConfig())) {
                Sps.setString(this, Sps.KEY_MENU, response.getConfig());
            }
            openMain();
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void openMain() {
        Intent intent = new Intent(this, BottomTabTemplatePage.class);
        intent.putParcelableArrayListExtra(BottomTabTemplatePage.MENUBAR, Sps.getMenu(this));
        startActivity(intent);
        finish();
    }
}
