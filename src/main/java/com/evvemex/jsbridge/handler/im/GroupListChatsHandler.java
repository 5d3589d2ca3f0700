/*
 * Loads chat history for one team or session through IMPresenter.listChat, logs the result with
 * BaseLog, and relays it to the bridge callback. teamId and limit are required, while uuid and
 * sessionType are optional.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.BaseLog;

import org.json.JSONObject;

/**
 * 获取群聊历史记录
 */
public class GroupListChatsHandler extends BaseHandler {

    public GroupListChatsHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String teamId = json.getString("teamId");

            // uuid falls back to an empty string when absent.
            String uuid = "";
            try {
                uuid = json.getString("uuid");
            } catch (Exception e) {
            }

            // sessionType falls back to 1 when absent or not an int.
            int sessionType=1;
            try {
                sessionType = json.getInt("sessionType");
            }catch (Exception e){}

            // limit is required and read last, so a missing limit fails the whole request after
            // the optional keys were already read.
            int limit = json.getInt("limit");

            // The arguments follow listChat's order: teamId, sessionType, uuid, limit, and a fixed
            // false.
            IMPresenter.getInstance().listChat(teamId, sessionType, uuid, limit, false, new IMTextListener() {
                @Override
                public void onSuccess(String response) {
                    BaseLog.i("历史",response);
                    if (function != null) {
                        function.onCallBack(getResult(response));
                    }
                }

                @Override
                public void onFailed(String message) {
                    BaseLog.e("历史",message);
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, message));
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, from parsing or thrown synchronously by listChat, gets the same
            // parse-error reply.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
