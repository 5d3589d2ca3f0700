/*
 * Shows a first-run agreement dialog, or skips it when the acceptance flag is already stored
 * through Sps. show(listener) decides which: with no flag it shows a dialog that can't be
 * cancelled, and with the flag it calls agree() at once. Tapping yes stores the flag, dismisses
 * the dialog and calls agree(); tapping no dismisses it and finishes the owning activity. onCreate
 * builds the body text with two blue clickable spans, each opening WebPage on its own page.
 */
package com.evvemex.jsbridge.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.util.Sps;

public class ProtocolDialog extends Dialog {

    /**
     * Preference key for the acceptance flag; once it is stored as true, every later show call
     * skips the dialog.
     */
    private final String KEY = "key_accept_protocol";

    private Activity mActivity;
    private AgreeListener mListener;

    ProtocolDialog(Activity context) {
        super(context, R.style.DialogTheme);
        mActivity = context;
        // With both turned off, back presses and outside taps do nothing, so the user must choose
        // yes or no.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private final View.OnClickListener mClick = v -> {
        if (v.getId() == R.id.no) {
            dismiss();
            mActivity.finish();
        } else if (v.getId() == R.id.yes) {
            // The flag is written before agree() runs, so a crash or finish inside the listener
            // still counts as accepted on the next launch.
            Sps.setBoolean(mActivity, KEY, true);
            dismiss();
            if (mListener != null) {
                mListener.agree();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_protocol);
        findViewById(R.id.no).setOnClickListener(mClick);
        findViewById(R.id.yes).setOnClickListener(mClick);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("请你务必审慎阅读、充分理解“用户协议”和“隐私政策“各条款。你可阅读《用户协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。");
        // The offsets 35 to 39 (end exclusive) select the four characters inside the first pair of
        // 《》 in the sentence; any edit to the sentence means these offsets and the 42 to 46 range
        // below must be counted again.
        builder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebPage.class);
                intent.putExtra(WebPage.URL, "http://protocol.example/newuserprotocol");
                getContext().startActivity(intent);
            }
        }, 35, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), 35, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebPage.class);
                intent.putExtra(WebPage.URL, "http://protocol.example/policy");
                getContext().startActivity(intent);
            }
        }, 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView text = findViewById(R.id.text);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not get taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(builder);
    }

    public void show(AgreeListener listener) {
        // The listener is stored before the check, so the yes button can call it later if the
        // dialog is shown.
        mListener = listener;
        if (!Sps.getBoolean(getContext(), KEY, false)) {
            super.show();
        } else if (mListener != null) {
            mListener.agree();
        }
    }

    interface AgreeListener {
        void agree();
    }
}
