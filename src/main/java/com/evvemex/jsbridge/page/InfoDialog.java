/*
 * Shows a dialog with a message and a cancel and a confirm button, and tells an InfoListener which
 * one was pressed, passing the Activity the dialog was built with. show(text, listener) stores
 * both before calling Dialog.show(), so onCreate finds the text to set and the click handler finds
 * the listener.
 */
package com.evvemex.jsbridge.page;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvemex.jsbridge.R;

/**
 * Explains why a permission is asked, with 取消 and 确定.
 */
public class InfoDialog extends Dialog {

    private Activity mActivity;
    private String mText;
    private InfoListener mListener;

    public InfoDialog(Activity activity) {
        super(activity, R.style.DialogTheme);
        mActivity = activity;
        // Neither a touch outside nor the back key closes it, so the user leaves through one of
        // the buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private final View.OnClickListener mClick = v -> {
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.info_cancel) {
            mListener.onCancel(mActivity);
        } else if (v.getId() == R.id.info_confirm) {
            mListener.onConfirm(mActivity);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info);
        findViewById(R.id.info_cancel).setOnClickListener(mClick);
        findViewById(R.id.info_confirm).setOnClickListener(mClick);
        ((TextView) findViewById(R.id.info_text)).setText(mText);
    }

    public void show(String text, InfoListener listener) {
        mText = text;
        mListener = listener;
        show();
    }
}
