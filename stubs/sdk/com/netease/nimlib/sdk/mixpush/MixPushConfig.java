// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.mixpush): the phone makers' push credentials.
package com.netease.nimlib.sdk.mixpush;

/**
 * Kept in SDKOptions. The stand-in has no vendor push channel to register with: a tapped
 * notification reaches the app through NIMPushClient.notificationClicked.
 */
public class MixPushConfig {
    public String xmAppId;
    public String xmAppKey;
    public String xmCertificateName;
    public String hwAppId;
    public String hwCertificateName;
    public String mzAppId;
    public String mzAppKey;
    public String mzCertificateName;
    public String vivoCertificateName;
    public String oppoAppId;
    public String oppoAppKey;
    public String oppoAppSercet;
    public String oppoCertificateName;
}
