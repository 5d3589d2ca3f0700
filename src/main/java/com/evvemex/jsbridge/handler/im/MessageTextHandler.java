/*
 * Sends a text message. teamId and text are required in the JSON payload, while type and
 * sessionType are optional with defaults of 0 and 1. All of them go with the context to
 * IMPresenter.sendMessage. Its listener logs each outcome and sends it to the JS callback, with
 * success content through getResult and failure text with CODE_ERROR.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.BaseLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送文本消息
 */
public class MessageTextHandler extends BaseHandler {
    public MessageTextHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {

        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            // Inside onSuccess the parameter named content hides this local, so the callback
            // returns the presenter's reply and not the text that was sent.
            String content = json.getString("text");
            int type = 0;
            // An absent or non-integer type keeps 0, and the same pattern below keeps sessionType
            // at 1. For example, a payload with only teamId and text is sent with type 0 and
            // sessionType 1.
            try {
                type = json.getInt("type");
            } catch (Exception e) {

            }
            int sessionType = 1;
            try {
                sessionType = json.getInt("sessionType");
            } catch (Exception e) {

            }
            IMPresenter.getInstance().sendMessage(getContext(), teamId, type, content, sessionType, new IMTextListener() {
                @Override
                public void onSuccess(String content) {
                    BaseLog.i("发送消息", content);
                    if (function != null) {
                        function.onCallBack(getResult(content));
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    BaseLog.e("发送消息", errMsg);
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, errMsg));
                    }
                }
            });
        } catch (JSONException e) {
            // This path is reached before sendMessage, so nothing is sent and nothing is logged.
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
