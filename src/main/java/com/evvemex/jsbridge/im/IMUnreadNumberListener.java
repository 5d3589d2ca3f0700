/*
 * Callback that receives an unread count as a single int.
 */
package com.evvemex.jsbridge.im;

public interface IMUnreadNumberListener {
    void number(int count);
}
