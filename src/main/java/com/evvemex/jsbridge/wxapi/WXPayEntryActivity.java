/*
 * Receives WeChat's pay results through the intent handling inherited from WXEntryActivity and
 * overrides onResp to hand them to PaymentHandler's pending callback as a map of platform, code
 * and message.
 */
package com.evvemex.jsbridge.wxapi;

import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.util.BaseLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat's answer to a pay request lands here and goes to the pending payment.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        Consumer<Map<String, Object>> callback = PaymentHandler.getCallback();
        // Any other response type, or no payment waiting, sends nothing; either way the activity
        // finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && callback != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("platform", PaymentHandler.PLATFORM_WECHAT);
            map.put("code", resp.errCode);
            map.put("message", resp.errStr);
            try {
                callback.accept(map);
            } catch (Exception e) {
                BaseLog.e("WXPayEntryActivity", e.getMessage());
            }
        }
        finish();
    }
}
