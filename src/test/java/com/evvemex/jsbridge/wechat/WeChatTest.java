/*
 * Checks the WeChat login, payment and sharing calls made through the OpenSDK, and payment through
 * Alipay. Before each test a WeChat package is registered as installed and a page is opened. A
 * request counts as sent when the next started activity targets that package, and sentToWeChat
 * returns its extras so the test can rebuild the SDK request. answer plays WeChat's reply by
 * starting the app's entry activity with a response, after which the pending page call can be
 * read.
 */
package com.evvemex.jsbridge.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.PageDriver;
import com.evvemex.jsbridge.wxapi.WXEntryActivity;
import com.evvemex.jsbridge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a phone does: a broken one fails
public class WeChatTest {

    private static final String WX = "com.tencent.mm";
    /**
     * Sent with each answer as the _mmessage_sdkVersion extra, and passed into the checksum.
     */
    private static final int SDK = 638058496;
    private final Application app = RuntimeEnvironment.getApplication();
    private PageDriver page;

    @Before
    public void installWeChatAndOpenPage() {
        // The bare PackageInfo registers WeChat as installed; removing it, as the share test does,
        // makes calls fail with 404.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WX;
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = WX;
        // WeChat names its pay screen here; the SDK sends pay requests there.
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(wechat);
        page = PageDriver.open("http://127.0.0.1:8765/index.html");
    }

    /** The request the OpenSDK handed WeChat. */
    private Bundle sentToWeChat() {
        // Fails unless the next started activity belongs to WeChat. Its extras hold the request
        // the SDK wrote.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WX, intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat's answer, as its app starts our entry activity with it. */
    private void answer(Class<? extends Activity> entry, BaseResp resp) {
        // The response is written into the bundle, and the _mmessage_* extras are added to it. The
        // checksum is computed from the same content, SDK version and package given in the other
        // extras.
        String content = "weixin://sendresp?appid=" + JsBridge.WeChatAppKey;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent(app, entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", SDK)
                .putExtra("_mmessage_appPackage", WX)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, SDK, WX));
        // setup runs the entry activity's lifecycle, and idling lets its result reach the waiting
        // page call.
        Robolectric.buildActivity(entry, intent).setup();
        PageDriver.idle();
    }

    private static void assertReply(int code, String message, String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        assertEquals(code, json.getInt("code"));
        assertEquals(message, json.getString("message"));
    }

    @Test
    public void loginSendsScopeAndStateAndGivesThePageWeChatsCode() throws Exception {
        int id = page.send("login", "{\"platform\":\"Wechat\",\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}");
        PageDriver.idle();
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s1", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        // A denied answer leaves the call without a reply. The later successful answer, with code
        // "code-1", can still complete it.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        answer(WXEntryActivity.class, resp);
        assertNull(page.reply(id));
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-1";
        answer(WXEntryActivity.class, resp);
        assertEquals("code-1", new JSONObject(page.reply(id)).getJSONObject("data").getString("code"));

        // Any platform other than Wechat is refused with 400 "未知平台".
        assertReply(400, "未知平台", page.call("login", "{\"platform\":\"QQ\",\"scope\":\"a\",\"state\":\"s\"}"));
    }

    @Test
    public void paymentByWeChatRepliesWhatWeChatAnswers() throws Exception {
        String order = "{\"platformType\":0,\"partnerid\":\"p1\",\"prepayid\":\"wx01\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"S1\"}";
        int paid = page.send("payment", order);
        PageDriver.idle();
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        // The request's seven fields are compared as one joined string, in order. appId comes from
        // JsBridge.WeChatAppKey, and the rest come from the order's partnerid, prepayid, package,
        // noncestr, timestamp and sign.
        assertEquals(JsBridge.WeChatAppKey + "p1wx01Sign=WXPayn11700000000S1",
                req.appId + req.partnerId + req.prepayId + req.packageValue + req.nonceStr + req.timeStamp + req.sign);
        // A fresh PayResp has error code 0, which the page gets as code 200 with data platform 0
        // and code 0.
        answer(WXPayEntryActivity.class, new PayResp());
        JSONObject ok = new JSONObject(page.reply(paid));
        assertEquals(200, ok.getInt("code"));
        assertEquals(0, ok.getJSONObject("data").getInt("platform"));
        assertEquals(0, ok.getJSONObject("data").getInt("code"));

        int cancelled = page.send("payment", order);
        PageDriver.idle();
        sentToWeChat();
        PayResp resp = new PayResp();
        // A cancelled payment is reported as 500, with WeChat's errStr as the message.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "用户取消";
        answer(WXPayEntryActivity.class, resp);
        assertReply(500, "用户取消", page.reply(cancelled));
    }

    @Test
    public void paymentByAlipayGivesItsResultAndUnknownPlatformsAreRefused() throws Exception {
        // platformType 1 goes to Alipay. Its result arrives asynchronously, and the data string is
        // expected to hold resultStatus "6001".
        int id = page.send("payment", "{\"platformType\":1,\"orderInfo\":\"app_id=1&biz_content=x\"}");
        JSONObject reply = new JSONObject(page.awaitReply(id, 5000));
        assertEquals(200, reply.getInt("code"));
        assertEquals("6001", new JSONObject(reply.getString("data")).getString("resultStatus"));
        // platformType 3 matches neither known type and gets 400.
        assertReply(400, "未知平台", page.call("payment", "{\"platformType\":3}"));
    }

    @Test
    public void shareSnsSendsTheLinkToAChatOrTheTimeline() throws Exception {
        // Scenes 0 and 1 are copied unchanged into the request's scene, with the title,
        // description and URL set on a web page object.
        for (int scene = 0; scene <= 1; scene++) {
            assertReply(200, "success", page.call("shareSns", "{\"title\":\"T\",\"description\":\"D\","
                    + "\"url\":\"http://127.0.0.1:8765/a.html\",\"scene\":" + scene + "}"));
            SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
            assertEquals(scene, req.scene);
            assertEquals("T D", req.message.title + " " + req.message.description);
            assertEquals("http://127.0.0.1:8765/a.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        }
        // Once WeChat is uninstalled, sharing fails with 404 and no activity is started.
        shadowOf(app.getPackageManager()).removePackage(WX);
        assertReply(404, "未安装微信", page.call("shareSns", "{\"url\":\"http://127.0.0.1:8765/a.html\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noticeShareSavesThePictureAndSharesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // The picture is saved through the content resolver under the given name, then sent to
        // WeChat.
        assertReply(200, "success", page.call("notice.share", "{\"name\":\"n1\",\"image\":\"" + image + "\"}"));
        assertEquals("n1", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_display_name"));
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        byte[] shared = ((WXImageObject) req.message.mediaObject).imageData;
        // The shared image keeps its 300 px width, and the thumbnail is half that, 150 px.
        assertEquals(300, BitmapFactory.decodeByteArray(shared, 0, shared.length).getWidth());
        assertEquals(150, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

        // An image value that is not a valid picture fails with "图片保存失败", and nothing is sent to
        // WeChat.
        assertReply(500, "图片保存失败", page.call("notice.share", "{\"name\":\"n2\",\"image\":\"bm90IGFuIGltYWdl\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
