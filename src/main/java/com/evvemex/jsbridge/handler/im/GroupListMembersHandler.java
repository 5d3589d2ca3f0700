/*
 * Lists the members of one team through IMPresenter.listMember and forwards the presenter's
 * asynchronous response, or its failure message under CODE_ERROR, to the bridge callback.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 获取群成员
 */
public class GroupListMembersHandler extends BaseHandler {

    public GroupListMembersHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);

            // teamId is required, and a missing key goes to the outer catch before listMember
            // runs.
            String teamId = json.getString("teamId");

            // The reply is sent from the listener later, not before handler returns.
            IMPresenter.getInstance().listMember(teamId,new IMTextListener() {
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
            // This catches any exception, including one thrown synchronously by listMember, and
            // reports a fixed parse error.
            if(function != null){
                function.onCallBack(getResult(CODE_ERROR,"解析错误"));
            }
        }
    }
}
