package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * Saves the page's base64 image {"name", "image"} to the gallery, as "notice.album" does, and shares
 * it to a WeChat chat.
 */
public class ShareImageHandler extends BaseHandler {

    /**
     * Longest side of the thumbnail; WeChat refuses thumbnails over 64 KB.
     */
    private static final int THUMB_SIZE = 150;

    public ShareImageHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();
        String name = json.get(NoticeAlbumHandler.NAME).getAsString();
        String image = json.get(NoticeAlbumHandler.IMAGE).getAsString();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            share(name, image, function);
            return;
        }
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            function.onCallBack(getResult(CODE_ERROR, "上下文错误"));
            return;
        }
        new RxPermissions(activity)
                .request(permission)
                .subscribe(granted -> {
                    if (granted) {
                        share(name, image, function);
                    } else {
                        function.onCallBack(getResult(CODE_NOT_PERMITTED, "需要存储权限"));
                    }
                });
    }

    private void share(String name, String image, CallBackFunction function) {
        // No function given, so storage replies nothing and the page gets the share's reply only.
        Bitmap bitmap = NoticeAlbumHandler.storage(name, image, null, this);
        if (bitmap == null) {
            function.onCallBack(getResult(CODE_ERROR, "图片保存失败"));
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        message.setThumbImage(thumb);
        function.onCallBack(ShareHandler.send(this, message, SendMessageToWX.Req.WXSceneSession));
    }
}
