/*
 * Opens the album page for a web request and turns that page's result into a JSON reply. It parses
 * the request JSON and requires an authorization value, which it passes to the page along with
 * optional type and count limits. It registers a result callback with BaseHandler so the page's
 * outcome reaches the bridge callback.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.AlbumActivity;

import org.json.JSONObject;

public class Album9Handler extends BaseHandler {

    public Album9Handler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject obj = new JSONObject(data);
            // Count and type are optional; a missing or non-integer value leaves them at zero.
            int counts = 0;
            try {
                counts = obj.getInt("count");
            } catch (Exception e) {
            }
            int type = 0;
            try {
                type = obj.getInt("type");
            } catch (Exception e) {

            }
            // getString throws when the key is absent, so a missing authorization ends in the
            // outer catch and a parse-error reply, while an empty one is rejected just below.
            String authorization = obj.getString("authorization");

            if (TextUtils.isEmpty(authorization)) {
                if (function != null) {
                    function.onCallBack(getResult(CODE_ERROR, "cookie不能为空"));
                }
                return;
            }
            Intent intent = new Intent(getContext(), AlbumActivity.class);
            intent.putExtra("authorization", authorization);
            // A positive type overrides any count: for example, type 2 with count 9 sends type 2
            // and count 1.
            if (type > 0) {
                intent.putExtra("type", type);
                // 指定类型时只选一张
                counts = 1;
            }
            if (counts > 0) {
                intent.putExtra("count", counts);
            }
            int requestCode = pushCallback((intent1, code) -> {
                if (code == Activity.RESULT_OK) {
                    if (function != null) {
                        String result = intent1 != null ? intent1.getStringExtra("authorization") : "";
                        if (TextUtils.isEmpty(result)) {
                            function.onCallBack(getResult(CODE_ERROR, "无数据"));
                        } else {
                            function.onCallBack(getResult(result));
                        }
                    }
                } else {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, "退出九图相册"));
                    }
                }
            });
            // The page is started from the app's top activity; the registered callback runs only
            // when this request code comes back through BaseHandler.onActivityResult.
            BaseApp.getApp().getTopActivity().startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
