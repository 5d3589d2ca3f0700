package com.evvemex.jsbridge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.util.BaseLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat's answer to a pay request lands here and goes to the pending payment.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Consumer<Map<String, Object>> callback = PaymentHandler.getCallback();
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && callback != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("platform", PaymentHandler.PLATFORM_WECHAT);
            map.put("code", resp.errCode);
            map.put("message", resp.errStr);
            try {
                callback.accept(map);
            } catch (Exception e) {
                BaseLog.e(TAG, e.getMessage());
            }
        }
        finish();
    }
}
