/*
 * Deletes one conversation through IMPresenter. It reads teamId and an optional sessionType from
 * the request JSON, then passes the presenter's asynchronous success or failure to the bridge
 * callback.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 删除指定会话
 */
public class DeleteConversationHandler extends BaseHandler {

    public DeleteConversationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String teamId = json.getString("teamId");

            // Defaults to 1. The empty inner catch keeps that default when sessionType is missing
            // or not an int.
            int sessionType = 1;
            try {
                sessionType = json.getInt("sessionType");
            } catch (Exception e) {
            }

            // The listener answers later, so the reply reaches the page asynchronously. The
            // response string passes through unchanged, and a failure becomes CODE_ERROR with the
            // presenter's message.
            IMPresenter.getInstance().deleteConversation(teamId,sessionType,new IMTextListener() {
                @Override
                public void onSuccess(String response) {
                    if(function != null){
                        function.onCallBack(getResult(response));
                    }
                }

                @Override
                public void onFailed(String message) {
                    if(function != null){
                        function.onCallBack(getResult(CODE_ERROR,message));
                    }
                }
            });

        } catch (Exception e) {
            // The outer catch takes any exception, such as malformed data, a missing teamId, or an
            // exception thrown synchronously by deleteConversation. All of them get the same
            // parse-error message.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }

}
