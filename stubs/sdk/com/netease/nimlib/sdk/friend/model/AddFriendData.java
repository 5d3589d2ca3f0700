// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend.model): a request to add a friend.
package com.netease.nimlib.sdk.friend.model;

import com.netease.nimlib.sdk.friend.constant.VerifyType;

public class AddFriendData {
    private final String account;

    /**
     * msg is the words sent with a request. With DIRECT_ADD (the only type) there is no request
     * for the other account to answer: the service adds the friend at once and the words go nowhere.
     */
    public AddFriendData(String account, VerifyType verifyType, String msg) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
