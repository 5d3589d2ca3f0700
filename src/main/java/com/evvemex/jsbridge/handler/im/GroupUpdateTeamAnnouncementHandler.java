/*
 * Updates a team's text through IMPresenter.updateTeamAnnouncement, using teamId and the value of
 * the intro key from the JSON payload. The listener passes success content through getResult and
 * failure messages with CODE_ERROR to the JS callback. A payload that fails to parse gets the
 * parse-error reply instead.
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
 * 修改群简介
 */
public class GroupUpdateTeamAnnouncementHandler extends BaseHandler {
    public GroupUpdateTeamAnnouncementHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);
            String teamId = json.getString("teamId");
            // The text comes from the intro key. Both keys are required, and if either is missing
            // the update is skipped entirely.
            String intro = json.getString("intro");
            // function is final so the anonymous listener can capture it and answer when the
            // presenter reports back.
            IMPresenter.getInstance().updateTeamAnnouncement(teamId, intro, new IMTextListener() {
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
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
            }
        }

    }
}
