/*
 * Lets web content pick one image from the device gallery and returns it either as a base64 string
 * or as a file path. It first checks storage permission, honours a refusal flag stored in Sps, or
 * requests the permission through RxPermissions. Once allowed, openAlbum shows an explanation
 * dialog whose answer is recorded back into Sps. Confirming launches the system picker with a
 * callback registered in BaseHandler, and the picked Uri goes both to the optional WebView chooser
 * callback and to the bridge callback.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.InfoDialog;
import com.evvemex.jsbridge.page.InfoListener;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.evvemex.jsbridge.util.Sps;
import com.evvemex.jsbridge.util.Uri2PathUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.IOException;

public class AlbumHandler extends BaseHandler {

    /**
     * Optional WebView file chooser callback; when set, it receives the picked Uri, or null on
     * cancel or on dialog refusal.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * When true, the reply is the file path of the picked image; otherwise it is the image encoded
     * as base64.
     */
    private boolean iPath = false;

    public AlbumHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //有权限
            openAlbum(activity, function);
            return;
        }
        // The stored flag defaults to true, so only an earlier cancel in the explanation dialog,
        // which stores false, skips the system request and replies 403.
        if (!Sps.getBoolean(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
            //上次主动拒绝过而且已经不想再询问权限，主动去设置权限
            Apps.longToast(getContext(), "请在手机设置中打开拼上邮的相机、存储空间权限");
            if (function != null) {
                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的相机和存储权限"));
            }
            return;
        }
        //没有权限
        RxPermissions rxPermissions = new RxPermissions(activity);
        //申请权限
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(grant -> {
                    // On denial with no rationale to show, only a toast appears and the bridge
                    // callback gets no reply; otherwise a 403 is returned.
                    if (grant) {
                        //允许权限，
                        openAlbum(activity, function);
                    } else {
                        //禁止
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //勾选了（不再询问）
                            Apps.longToast(getContext(), "请在手机设置中打开拼上邮的相机、存储空间权限");
                        } else {
                            if (function != null) {
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的相机和存储权限"));
                            }
                        }
                    }
                });
    }

    private void openAlbum(final Activity activity, final CallBackFunction function) {
        // The explanation dialog appears on every call that reaches this point, including when
        // permission is already granted.
        new InfoDialog(activity).show("拼上邮申请存储空间权限，以便您通过上传本地文件来实现身份认证，发布商品需求，售后沟通，拒绝或取消授权不影响使用其他服务", new InfoListener() {
            final String per = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            @Override
            public void onCancel(Context context) {
                // Storing false makes later calls stop at the refusal branch in handler without
                // asking the system again.
                Sps.setBoolean(context, per, false);
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
            }

            @Override
            public void onConfirm(Context context) {
                Sps.setBoolean(context, per, true);
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                final int requestCode = pushCallback((intent1, code) -> {
                    if (code == Activity.RESULT_OK) {
                        // The picker returns the chosen image as the data Uri of the result
                        // intent.
                        final Uri uri = intent1.getData();
                        if (filePathCallback != null) {
                            //单图可以
                            filePathCallback.onReceiveValue(new Uri[]{uri});
                        }
                        if (function != null) {
                            // The path branch resolves on the result thread and posts its reply to
                            // the UI thread; the base64 branch decodes the bitmap on a new thread,
                            // since reading and encoding an image can take a while.
                            if (iPath) {
                                ((Activity) getContext()).runOnUiThread(() -> function.onCallBack(getResult(Uri2PathUtil.getRealPathFromUri(getContext(), uri))));
                            } else {
                                new Thread(() -> {
                                    Bitmap bitmap = null;
                                    try {
                                        bitmap = Bitmaps.getBitmapFromUri(getContext(), uri);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        ((Activity) getContext()).runOnUiThread(() -> function.onCallBack(getResult(CODE_ERROR, "图片读取失败")));
                                        return;
                                    }
                                    // Plain base64 with no data-URI prefix, unlike the camera
                                    // handler's reply.
                                    final String base64 = Bitmaps.bitmapToBase64(bitmap);
                                    ((Activity) getContext()).runOnUiThread(() -> function.onCallBack(getResult(base64)));
                                }).start();
                            }
                        }
                    } else {
                        if (filePathCallback != null) {
                            //单图可以
                            filePathCallback.onReceiveValue(null);
                        }
                        if (function != null) {
                            // A cancelled pick answers with a null result rather than an error
                            // JSON.
                            function.onCallBack(null);
                        }
                    }
                });
                // BaseHandler.onActivityResult removes the cache entry after the callback runs.
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Read when the dialog or picker finishes, so it must be set before then to receive the Uri.
     */
    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        this.filePathCallback = callback;
    }

    public void setPath(boolean path) {
        iPath = path;
    }
}
