/*
 * Removes a friend by account through IMPresenter and forwards the presenter's asynchronous result
 * to the bridge callback. It sends a parse error instead when account cannot be read.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 删除朋友
 */
public class FriendDelHandler extends BaseHandler {

    public FriendDelHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            // This key is required. A missing value throws into the outer catch before delFriend
            // is called.
            String account = json.getString("account");

            // Both branches check the callback for null because the request may arrive without a
            // response function.
            IMPresenter.getInstance().delFriend(account,new IMTextListener() {
                @Override
                public void onSuccess(String response) {
                    if (function != null) {
                        function.onCallBack(getResult(response));
                    }
                }

                @Override
                public void onFailed(String message) {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, message));
                    }
                }
            });
        } catch (Exception e) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
