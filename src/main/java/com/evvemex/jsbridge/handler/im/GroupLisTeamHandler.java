/*
 * Fetches the conversation list through IMPresenter.listConversation, logs each response or
 * failure with BaseLog, and then passes it to the bridge callback. The incoming data is not read.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.BaseLog;

/**
 * 获取会话列表
 */
public class GroupLisTeamHandler extends BaseHandler {

    public GroupLisTeamHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // Logging runs before the callback null check, so results are logged even when no callback
        // was supplied.
        IMPresenter.getInstance().listConversation(new IMTextListener() {
            @Override
            public void onSuccess(String response) {
                BaseLog.i("会话",response);
                if(function != null){
                    function.onCallBack(getResult(response));
                }
            }

            @Override
            public void onFailed(String message) {
                BaseLog.e("会话",message);
                if(function != null){
                    function.onCallBack(getResult(CODE_ERROR,message));
                }

            }
        });
    }
}
