/*
 * Closes the current page for web content, optionally handing a result back to the page that
 * opened it.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;

public class ClosePageHandler extends BaseHandler {

    public ClosePageHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // When no activity comes from the context, the most recent entry of the app's activity
        // stack is used.
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            // 取栈顶的 activity
            if (BaseApp.getApp().getStack().size() > 0) {
                activity = BaseApp.getApp().getStack().getLast();
            }
        }
        if (activity != null) {
            // A non-empty payload is stored as the "result" extra and returned with RESULT_OK
            // before the back press closes the page.
            if (!TextUtils.isEmpty(data)) {
                Intent intent = activity.getIntent();
                intent.putExtra("result", data);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.onBackPressed();
        }
    }
}
