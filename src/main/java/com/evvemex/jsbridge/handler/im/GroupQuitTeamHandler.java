/*
 * Leaves a team through IMPresenter.quitTeam and relays the asynchronous result to the bridge
 * callback.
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
 * teamId is the only key read. A missing key or malformed data gives a CODE_ERROR parse error, and
 * quitTeam is not called.
 */
public class GroupQuitTeamHandler extends BaseHandler {

    public GroupQuitTeamHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String teamId = json.getString("teamId");

            // On success the presenter's response string passes through, and on failure CODE_ERROR
            // carries its message. Both branches check the callback for null.
            IMPresenter.getInstance().quitTeam(teamId,new IMTextListener() {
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
            // Only JSONException is caught, so other exceptions from quitTeam reach the caller.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
