package com.evvemex.jsbridge.page;

import android.content.Context;

/**
 * The user's answer to an InfoDialog.
 */
public interface InfoListener {

    void onCancel(Context context);

    void onConfirm(Context context);
}
