// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): observers of messages that reach the logged-in account.
package com.netease.nimlib.sdk.msg;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class MsgServiceObserve {

    private final List<Observer<List<IMMessage>>> receivers = new ArrayList<>();

    /** register true adds the observer (once), false removes it. */
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        receivers.remove(observer);
        if (register) {
            receivers.add(observer);
        }
    }

    /** Tells the observers, on the main thread, of messages the logged-in account received (used by MsgService). */
    public void received(List<IMMessage> messages) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Observer<List<IMMessage>> observer : new ArrayList<>(receivers)) {
                observer.onEvent(messages);
            }
        });
    }
}
