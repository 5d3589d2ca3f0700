package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page link to WeChat. The page sends {"title", "description", "url", "scene"}: url is
 * required; scene 1 shares to the timeline, 0 or none to a chat. Replies 200 once WeChat has the
 * request, 404 when WeChat isn't installed, 500 when the request can't be sent.
 */
public class ShareHandler extends BaseHandler {

    public ShareHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = json.get("url").getAsString();
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = json.has("title") ? json.get("title").getAsString() : null;
        message.description = json.has("description") ? json.get("description").getAsString() : null;
        boolean timeline = json.has("scene") && json.get("scene").getAsInt() == 1;
        function.onCallBack(send(this, message, timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession));
    }

    /**
     * Sends message to WeChat for handler (ShareImageHandler shares through it too) and gives the
     * reply for the page.
     */
    static String send(BaseHandler handler, WXMediaMessage message, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(handler.getContext(), JsBridge.WeChatAppKey, false);
        if (!api.isWXAppInstalled()) {
            return handler.getResult(CODE_NOT_FOUND, "未安装微信");
        }
        api.registerApp(JsBridge.WeChatAppKey);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        return api.sendReq(req) ? handler.getResult(null) : handler.getResult(CODE_ERROR, "分享失败");
    }
}
