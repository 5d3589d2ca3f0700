/*
 * Saves an image string supplied by the page, decoded by Bitmaps.bitmapFromBase64, into the system
 * gallery under the given name. handler checks storage permission and requests it at runtime
 * through RxPermissions when it is missing. It then calls the static storage method, which decodes
 * the image, inserts it via MediaStore and reports success or failure. storage takes any
 * BaseHandler for its context and result building, so other handlers can reuse it.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class NoticeAlbumHandler extends BaseHandler {

    public static final String NAME = "name";
    public static final String IMAGE = "image";

    public NoticeAlbumHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonElement jsonElement = new JsonParser().parse(data);
        String name = jsonElement.getAsJsonObject().get(NAME).getAsString();
        String imagePath = jsonElement.getAsJsonObject().get(IMAGE).getAsString();//专门保存到相册的图片
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The runtime request needs an Activity; without one, the page is told about a context
            // error rather than left waiting.
            Activity activity = Apps.getActivity(getContext());
            if (activity == null) {
                function.onCallBack(getResult(CODE_ERROR, "上下文错误"));
                return;
            }
            new RxPermissions(activity)
                    .request(permissions[0])
                    .subscribe(granted -> {
                        if (granted) {
                            // Inside this lambda, this is still the handler itself, which storage
                            // uses for getContext and getResult.
                            storage(name, imagePath, function, this);
                        } else {
                            if (function != null) {
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "需要存储权限"));
                            }
                        }
                    });
        } else {
            storage(name, imagePath, function, this);
        }
    }

    /**
     * Returns the decoded bitmap, or null when decoding fails. The bitmap is returned even if the
     * gallery insert fails, so a non-null return alone does not prove the image was saved. A null
     * function still saves the image but sends no reply.
     */
    public static Bitmap storage(String name, String imagePath, CallBackFunction function, BaseHandler handler) {
        Bitmap bitmap = Bitmaps.bitmapFromBase64(imagePath);
        if (bitmap == null) {
            if (function != null) {
                function.onCallBack(handler.getResult(CODE_ERROR, "图片保存失败"));
            }
            return null;
        }
        // insertImage returns the new entry's URI string, or null when the insert fails, and the
        // empty check below treats null as failure.
        String path = MediaStore.Images.Media.insertImage(handler.getContext().getContentResolver(), bitmap, name, null);
        if (function != null) {
            if (TextUtils.isEmpty(path)) {
                function.onCallBack(handler.getResult(CODE_ERROR, "通知相册失败"));
            } else {
                function.onCallBack(handler.getResult(CODE_OK, "成功保存到相册"));
            }
        }
        return bitmap;
    }
}
