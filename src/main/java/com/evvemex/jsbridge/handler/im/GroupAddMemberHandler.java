/*
 * Adds one account to a team through IMPresenter.addTeam and reports the asynchronous result to
 * the bridge callback. The single account from the request JSON is wrapped in a list first.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 增加群组成员
 */
public class GroupAddMemberHandler extends BaseHandler {

    public GroupAddMemberHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            String teamId = json.getString("teamId");

            String account = json.getString("account");

            // addTeam takes a list, so the one account becomes a one-element list. The value is
            // not split on commas here.
            List<String> accounts= new ArrayList<>();
            accounts.add(account);
            // On success the response string passes through, and on failure CODE_ERROR carries the
            // presenter's message.
            IMPresenter.getInstance().addTeam(teamId, accounts,new IMTextListener() {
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
            // Only JSONException is caught, which covers malformed data or a missing teamId or
            // account. Other exceptions from addTeam propagate to the caller.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
