/*
 * Asks IMPresenter for the friend list and passes its response string, or its failure message
 * under CODE_ERROR, to the bridge callback. The incoming data is not read.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

/**
 * 获取朋友列表
 */
public class FriendListHandler extends BaseHandler {

    public FriendListHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // There is no try block here, so an exception thrown synchronously by listFriend reaches
        // the caller rather than the callback.
        IMPresenter.getInstance().listFriend(new IMTextListener() {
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
    }
}
