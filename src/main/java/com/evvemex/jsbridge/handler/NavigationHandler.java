/*
 * Opens a new screen for a URL requested by the page and relays any result that screen returns.
 * The target is chosen from the URL. Tab-bar URLs open BottomTabTemplatePage at a tab index, URLs
 * with showNavbar=true open AdActivity with a title, and all others open WebPage. Optional flags
 * pick the slide direction and whether the calling activity finishes. pushCallback ties the
 * request code to a lambda that parses the returned result extra as JSON for the bridge callback.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.page.AdActivity;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.BaseLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class NavigationHandler extends BaseHandler {

    public NavigationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        if (jsonObject != null) {
            String url = jsonObject.get("url").getAsString();
            Uri uri = Uri.parse(url);
            boolean isTabPage = false;
            // Optional fields default to "0": a missing key makes get return null, and the
            // exception that follows is swallowed, so the default stays.
            String isDestory = "0";
            try {
                isDestory = jsonObject.get("isDestory").getAsString();
            } catch (Exception e) {
            }
            String formRight = "0";
            try {
                formRight = jsonObject.get("formRight").getAsString();
            } catch (Exception e) {
            }
            String title = null;
            try {
                title = uri.getQueryParameter("title");
            } catch (Exception e) {
            }
            String showNavbar = null;
            try {
                showNavbar = uri.getQueryParameter("showNavbar");
            } catch (Exception e) {
            }

            JsonElement backToPageElement = jsonObject.get("backToPage");
            JsonElement backCountElement = jsonObject.get("backCount");
            String scheme = getContext().getString(R.string.app_scheme);

            Intent intent;
            if ("/tabbar".equals(uri.getPath()) || url.startsWith("jsy://tabbar") || url.startsWith(scheme + "://tabbar")) {
                isTabPage = true;
                intent = new Intent(getContext(), BottomTabTemplatePage.class);
                String index = uri.getQueryParameter("index");
                intent.putExtra("index", Integer.valueOf(TextUtils.isEmpty(index)?"0":index));
            } else {
                if ("true".equalsIgnoreCase(showNavbar)) {
                    intent = new Intent(getContext(), AdActivity.class);
                    intent.putExtra("title", title);
                } else {
                    intent = new Intent(getContext(), WebPage.class);
                }
            }
            intent.putExtra("url", url);
            if (backToPageElement != null) {
                intent.putExtra("backToPage", backToPageElement.getAsString());
            }
            BaseLog.e("NavigationHandler", (backCountElement != null ? backCountElement.getAsInt() : 0) + ":" + url);
            int requestCode = pushCallback((intent1, code) -> {
                // A null result intent gives no reply; otherwise the result extra is parsed as
                // JSON and returned as the call's data.
                if (intent1 != null) {
                    String result = intent1.getStringExtra("result");
                    JsonElement resultJsonElement = new JsonParser().parse(result);
                    function.onCallBack(getResult(resultJsonElement));
                }
            });
            Activity activity = Apps.getActivity(getContext());
            if (activity != null) {
                // tab pages are started without a result callback
                if (isTabPage) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
                // formRight "0", the default, slides the new screen in from the right; any other
                // value uses the left-side animations.
                if ("0".equals(formRight)) {
                    activity.overridePendingTransition(R.anim.sild_right_enter, R.anim.sild_right_exit);
                } else {
                    activity.overridePendingTransition(R.anim.sild_left_enter, R.anim.sild_left_exit);
                }
                // isDestory "1" finishes the calling activity right after the launch, so the new
                // screen takes its place.
                if ("1".equals(isDestory)) {
                    activity.finish();
                }
            }
        } else {
            function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }
}
