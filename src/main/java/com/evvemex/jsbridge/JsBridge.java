package com.evvemex.jsbridge;

/**
 * App-wide settings of the bridge.
 */
public class JsBridge {

    /**
     * The WeChat app id, as registered with WeChat's open platform.
     */
    public static final String WeChatAppKey = "wx0a1b2c3d4e5f6a7b";
}
