// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the options NIMClient.init takes.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

/**
 * The in-memory service keeps its files (sent images) under sdkStorageRootPath. The other options
 * tune the real service's network, cache and manifest checks, which have no counterpart here.
 */
public class SDKOptions {
    public String appKey;
    public String sdkStorageRootPath;
    public MixPushConfig mixPushConfig;
    public boolean preloadAttach;
    public boolean sessionReadAck;
    public boolean animatedImageThumbnailEnabled;
    public boolean reducedIM;
    public boolean checkManifestConfig;
    public boolean enableTeamMsgAck;
}
