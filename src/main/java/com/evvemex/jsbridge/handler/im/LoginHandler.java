/*
 * Logs in to the IM layer. The account and token from the JSON payload, together with the
 * handler's context, go to IMPresenter.login. Both outcomes are logged under the login tag and
 * then sent to the JS callback, with success content through getResult and failure text with
 * CODE_ERROR. A payload missing either field gets the parse-error reply, and login is not
 * attempted.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.BaseLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginHandler extends BaseHandler {
    public LoginHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {

        try {
            JSONObject json = new JSONObject(data);
            String account = json.getString("account");
            String token = json.getString("token");
            IMPresenter.getInstance().login(getContext(), account, token, new IMTextListener() {
                @Override
                public void onSuccess(String content) {
                    // Logging happens before the null check on the callback, so the result is
                    // logged even when no JS callback was supplied.
                    BaseLog.i("login", "onSuccess " + content);
                    if (function != null) {
                        function.onCallBack(getResult(content));
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    BaseLog.e("login", "onFailed " + errMsg);
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, errMsg));
                    }
                }
            });
        } catch (JSONException e) {
            // Login and its listener are never set up on this path.
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }
    }
}
