/*
 * Looks up a team by its id through IMPresenter.searchTeam and reports the outcome to the JS
 * callback. Only teamId is read from the payload. The listener forwards success content through
 * getResult and failure text with CODE_ERROR.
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
 * 根据群id搜索群信息
 */
public class GroupSearchTeamHandler extends BaseHandler {
    public GroupSearchTeamHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {

        try {
            JSONObject json = new JSONObject(data);
            // A missing teamId or a malformed payload throws JSONException here, before searchTeam
            // is called, so the caller gets only the parse-error reply.
            String teamId = json.getString("teamId");
            IMPresenter.getInstance().searchTeam(teamId, new IMTextListener() {
                @Override
                public void onSuccess(String content) {

                    // When no JS callback was given, the result is dropped silently.
                    if (function != null) {
                        function.onCallBack(getResult(content));
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    if (function != null) {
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
