package com.evvemex.jsbridge.page;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.evvemex.jsbridge.R;

/**
 * The loading indicator that a page shows and hides through "page.toast".
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load);
    }
}
