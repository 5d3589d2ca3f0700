// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): which way a history query reads from its anchor.
package com.netease.nimlib.sdk.msg.model;

public enum QueryDirectionEnum {
    /** The messages before the anchor. */
    QUERY_OLD
}
