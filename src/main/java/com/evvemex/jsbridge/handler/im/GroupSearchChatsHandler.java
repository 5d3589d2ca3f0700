/*
 * Bridges a chat-history search from the JS side to IMPresenter.searchChat and sends the outcome
 * back to the JS callback. The JSON payload must carry teamId, keyword and limit, and sessionType
 * is optional with a default of 1. The listener wraps success content with getResult and failure
 * text with CODE_ERROR.
 */
package com.evvemex.jsbridge.handler.im;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.im.IMPresenter;
import com.evvemex.jsbridge.im.IMTextListener;

import org.json.JSONObject;

/**
 * 搜索聊天记录
 */
public class GroupSearchChatsHandler extends BaseHandler {
    public GroupSearchChatsHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            String keyword = json.getString("keyword");
            // limit becomes the page size, and a missing or non-numeric value ends the whole
            // request with the parse-error reply.
            int pageSize = json.getInt("limit");
            int type = 1;
            // A missing or non-integer sessionType is swallowed here, so the default 1 is kept and
            // the request still goes ahead.
            try {
                type = json.getInt("sessionType");
            } catch (Exception e) {

            }
            IMPresenter.getInstance().searchChat(teamId, type, keyword, pageSize, new IMTextListener() {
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
        } catch (Exception e) {
            // This catches Exception rather than JSONException, so anything thrown synchronously
            // by searchChat also gets the parse-error message.
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }


    }
}
