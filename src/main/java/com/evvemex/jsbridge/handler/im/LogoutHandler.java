/*
 * Logs out through IMPresenter.logout and then reports success to the JS callback, ignoring the
 * incoming data.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;

/**
 * 退出登录
 */
public class LogoutHandler extends BaseHandler {
    public LogoutHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        IMPresenter.getInstance().logout(getContext());
        if(function!=null){
            // The reply is sent as soon as logout returns, with no success or failure signal from
            // it.
            function.onCallBack(getResult( "执行完成"));
        }
    }
}
