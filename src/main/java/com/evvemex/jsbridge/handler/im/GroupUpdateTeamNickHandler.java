/*
 * Sets a team nickname. The nickName key is read into a local called name and sent with teamId to
 * IMPresenter.updateTeamNick. Success content goes back through getResult and failure messages go
 * back with CODE_ERROR, so the JS side sees the presenter's own error text.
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
 * 修改昵称
 */
public class GroupUpdateTeamNickHandler extends BaseHandler {
    public GroupUpdateTeamNickHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            // The payload key is nickName, not the name key used by the team-rename handler, so a
            // payload that sends name here gets the parse-error reply.
            String name = json.getString("nickName");
            IMPresenter.getInstance().updateTeamNick(teamId, name, new IMTextListener() {
                @Override
                public void onSuccess(String content) {

                    if (function != null) {
                        function.onCallBack(getResult(content));
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    if (function != null) {
                        // errMsg comes straight from the presenter and is passed on unchanged.
                        function.onCallBack(getResult(CODE_ERROR, errMsg));

                    }
                }
            });
        } catch (JSONException e) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
