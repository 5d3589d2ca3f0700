package com.evvemex.jsbridge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.util.BaseLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

/**
 * WeChat's answers to login and share requests land here; an auth code goes to the pending login.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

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

    /**
     * Only a granted authorisation carries a code, and the login callback takes nothing else: a
     * refusal or cancel leaves the login unanswered.
     */
    @Override
    public void onResp(BaseResp resp) {
        Consumer<Object> callback = LoginHandler.getCallback();
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && callback != null) {
            try {
                callback.accept(((SendAuth.Resp) resp).code);
            } catch (Exception e) {
                BaseLog.e(TAG, e.getMessage());
            }
        }
        finish();
    }
}
