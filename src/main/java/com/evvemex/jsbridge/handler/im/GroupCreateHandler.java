/*
 * Creates a team through IMPresenter.createTeam and relays the presenter's asynchronous response
 * or failure message to the bridge callback.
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
 * name is the only key read. If it is missing or the data is malformed, the reply is a CODE_ERROR
 * parse error and createTeam is never called.
 */
public class GroupCreateHandler extends BaseHandler {

    public GroupCreateHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String name = json.getString("name");

            // On success the presenter's response string passes through unchanged, and a failure
            // becomes CODE_ERROR with its message.
            IMPresenter.getInstance().createTeam(name,new IMTextListener() {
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
            // Only JSONException is caught here, so other exceptions thrown by createTeam reach
            // the caller.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
