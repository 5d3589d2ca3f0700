/*
 * Sends a friend request for the given account through IMPresenter, with an optional intro text,
 * and passes the asynchronous outcome to the bridge callback.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 添加好友
 */
public class FriendAddHandler extends BaseHandler {

    public FriendAddHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            // account is required. If it is absent, a JSONException reaches the outer catch before
            // any presenter call.
            String account = json.getString("account");

            // intro falls back to an empty string when the key is absent or unreadable.
            String intro="";
            try {
               intro = json.getString("intro");
            }catch (Exception e){}
            // On success the presenter's response string passes through, and a failure becomes
            // CODE_ERROR with its message. Nothing is sent when no callback was given.
            IMPresenter.getInstance().addFriend(account,intro,new IMTextListener() {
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
            // This catches every exception from parsing or from the addFriend call itself and
            // reports one fixed message.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
