/*
 * Starts a payment through the WeChat SDK or the Alipay PayTask, chosen by platformType in the
 * request JSON, and reports back through the bridge callback. For WeChat the request is only sent
 * here. The outcome arrives later through the static consumer in callback, which outside code
 * reads via getCallback and which clears itself after one use. For Alipay, the blocking payV2 call
 * runs on an IO thread and its result map is returned as JSON on the main thread. Each handler
 * call replaces the stored consumer, so only the latest request's consumer can be reached.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * 唤起支付
 */

public class PaymentHandler extends BaseHandler {

    /**
     * These are compared both with the JSON platformType int and with the platform entry of a
     * result map. The equals test on a map value only matches an Integer 0.
     */
    public static final Integer PLATFORM_WECHAT = 0;//微信
    public static final Integer PLATFORM_ALIPAY = 1;//支付宝

    public PaymentHandler(Context context) {
        super(context);
    }

    /**
     * A single static slot shared by all instances. It holds the consumer for the most recent
     * request and is null when none is pending.
     */
    private static Consumer<Map<String, Object>> callback;

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();
        // This is set before the platform branch so a later WeChat result map can be routed back
        // to this request's bridge callback.
        callback = new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> map) throws Exception {
                // Maps whose platform is not WeChat get no reply but still clear the slot. A code
                // of 0 gives a success result carrying the whole map, and any other code gives
                // CODE_ERROR with the map's message and the map.
                if (PLATFORM_WECHAT.equals(map.get("platform"))) {
                    if (((Integer) map.get("code")) == 0) {
                        function.onCallBack(getResult(map));
                    } else {
                        function.onCallBack(getResult(CODE_ERROR, (String) map.get("message"), map));
                    }
                }
                // Clearing after delivery makes the consumer one-shot, so a second result map
                // finds nothing through getCallback.
                callback = null;
            }
        };

        int platformType = json.get("platformType").getAsInt();
        // Comparing the int with the Integer constant unboxes it, so 0 selects WeChat and 1
        // selects Alipay.
        if (platformType == PLATFORM_WECHAT) {
            final PayReq req = new PayReq();
            // Every other PayReq field is copied straight from a JSON key. A missing key makes get
            // return null, and the following getAsString throws.
            req.appId = JsBridge.WeChatAppKey;
            req.partnerId = json.get("partnerid").getAsString();
            req.prepayId = json.get("prepayid").getAsString();
            req.packageValue = json.get("package").getAsString();
            req.nonceStr = json.get("noncestr").getAsString();
            req.timeStamp = json.get("timestamp").getAsString();
            req.sign = json.get("sign").getAsString();
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
            api.sendReq(req);
        } else if (platformType == PLATFORM_ALIPAY) {
            final String orderInfo = json.get("orderInfo").getAsString();
            // payV2 blocks until the payment flow ends, so it runs on Schedulers.io. It is given
            // the current top activity from BaseApp.
            Observable.just(orderInfo)
                    .subscribeOn(Schedulers.io())
                    .map(order -> {
                        PayTask alipay = new PayTask(BaseApp.getApp().getTopActivity());
                        return alipay.payV2(orderInfo, true);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(map -> {
                        // On success the result map is sent as a JSON string. Any exception from
                        // payV2 goes to the error branch with its message.
                        function.onCallBack(getResult(new Gson().toJson(map)));
                    }, throwable -> {
                        function.onCallBack(getResult(CODE_ERROR, throwable.getMessage()));
                    });
        } else {
            // An unknown platform drops the consumer just created, so no consumer stays in the
            // slot for a request that sent nothing.
            callback = null;
            function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
        }
    }

    /**
     * Returns the pending consumer, or null when none is pending, so callers must check for null
     * before calling accept.
     */
    public static Consumer<Map<String, Object>> getCallback() {
        return callback;
    }
}
