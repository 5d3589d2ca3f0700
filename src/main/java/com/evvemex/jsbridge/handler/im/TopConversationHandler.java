/*
 * Pins or unpins a conversation. teamId is required, while sessionType and the top flag each
 * default to 1. IMPresenter.topSession receives the id, the type and a boolean derived from the
 * flag. The listener sends success content through getResult and failure text with CODE_ERROR to
 * the JS callback.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 会话置顶
 */
public class TopConversationHandler extends BaseHandler {
    public TopConversationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {

        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            int type = 1;
            try {
                type = json.getInt("sessionType");
            } catch (Exception e) {

            }
            int status = 1;
            try {
                status = json.getInt("top");
            } catch (Exception e) {

            }
            // Only the exact value 1 pins. A top of 1 gives true, while 0, 2 or -1 all give false
            // and unpin, and an absent top keeps 1 and pins.
            boolean enable = status == 1;
            IMPresenter.getInstance().topSession(teamId, type, enable, new IMTextListener() {
                @Override
                public void onSuccess(String content) {
                    if (function != null) {
                        function.onCallBack(getResult(content));
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, errMsg));
                    }
                }
            });
        } catch (Exception e) {
            // This catches Exception, so an unchecked error thrown synchronously by topSession
            // also gets the parse-error reply.
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
