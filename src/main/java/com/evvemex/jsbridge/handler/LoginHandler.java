/*
 * Starts a WeChat authorization request and keeps a static one-shot consumer that returns the
 * resulting code to the page. handler stores the consumer before sending the request. Code outside
 * this class fetches it through getCallback to deliver the code, and the consumer then clears
 * itself.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LoginHandler extends BaseHandler {

    /**
     * Static, so only one login can be pending at a time; a new call replaces any earlier consumer
     * that has not yet been answered.
     */
    private static Consumer<Object> callback;

    private final String PLATFORM_WECHAT = "Wechat";

    public LoginHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // platform, scope and state are read as strings, and scope and state are copied unchanged
        // into the SendAuth request.
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        String platform = jsonObject.get("platform").getAsString();
        String scope = jsonObject.get("scope").getAsString();
        String state = jsonObject.get("state").getAsString();
        callback = new Consumer<Object>() {
            @Override
            public void accept(Object code) throws Exception {
                Map<String, Object> result = new HashMap<>();
                result.put("code", code);
                function.onCallBack(getResult(result));
                callback = null;
            }
        };
        switch (platform) {
            case PLATFORM_WECHAT:
                SendAuth.Req req = new SendAuth.Req();
                req.scope = scope;
                req.state = state;
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
                api.registerApp(JsBridge.WeChatAppKey);
                api.sendReq(req);
                break;
            default:
                // Clears the consumer registered above, so no stale callback is left behind for an
                // unsupported platform.
                callback = null;
                function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
        }
    }

    public static Consumer<Object> getCallback() {
        return callback;
    }
}
