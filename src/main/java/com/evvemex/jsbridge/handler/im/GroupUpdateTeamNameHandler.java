/*
 * Renames a team. It reads teamId and name from the JSON payload, passes them to
 * IMPresenter.updateTeamName and forwards the listener's outcome to the JS callback, with success
 * content through getResult and failure text under CODE_ERROR.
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
 * 修改群名称
 */
public class GroupUpdateTeamNameHandler extends BaseHandler {
    public GroupUpdateTeamNameHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            // Both fields are required. getString throws on a missing key, so the rename never
            // reaches the presenter and the parse-error reply is sent.
            String name = json.getString("name");
            IMPresenter.getInstance().updateTeamName(teamId, name, new IMTextListener() {
                @Override
                public void onSuccess(String content) {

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
            // Only JSON errors are caught here, and an unchecked exception from updateTeamName is
            // not caught by this handler.
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
