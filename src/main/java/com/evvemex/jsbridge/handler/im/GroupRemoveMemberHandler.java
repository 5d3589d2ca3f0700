/*
 * Removes one or more members from a team through IMPresenter.removeTeam. The comma-separated
 * users string from the request JSON is turned into a list first, and the asynchronous result goes
 * to the bridge callback.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移除群成员
 */
public class GroupRemoveMemberHandler extends BaseHandler {

    public GroupRemoveMemberHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String teamId = json.getString("teamId");

            String accounts = json.getString("users");
            // split keeps every non-trailing piece as is, so "a,b,c" gives [a, b, c] and "a,b,"
            // gives [a, b]. "a,,b" keeps an empty entry, and spaces around names are not trimmed.
            String[] users = accounts.split(",");
            List<String> list = new ArrayList<>();
            Collections.addAll(list, users);

            // On success the response string passes through, and on failure CODE_ERROR carries the
            // presenter's message.
            IMPresenter.getInstance().removeTeam(teamId, list, new IMTextListener() {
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
            // Only JSONException is caught, which covers a missing teamId or users key. Exceptions
            // from removeTeam propagate to the caller.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
