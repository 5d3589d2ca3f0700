/*
 * Clears the unread count of one chat through IMPresenter.clearUnread and forwards the
 * asynchronous result to the bridge callback. Both teamId and sessionType are optional in the
 * request JSON.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 清空指定聊天未读数
 */
public class GroupClearUnreadHandler extends BaseHandler {

    public GroupClearUnreadHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            // A missing teamId does not fail the request; it is passed on as an empty string.
            String teamId="";
            try {
                teamId = json.getString("teamId");
            }catch (Exception e){}

            // sessionType defaults to 1 when it is absent or not an int.
            int sessionType = 1;
            try {
                sessionType = json.getInt("sessionType");
            } catch (Exception e) {
            }

            // On success the response string passes through, and on failure CODE_ERROR carries the
            // presenter's message.
            IMPresenter.getInstance().clearUnread(teamId,sessionType,new IMTextListener() {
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
        } catch (JSONException e) {
            // This is reached only when data itself does not parse as a JSON object, since both
            // keys have their own fallbacks.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }

}
