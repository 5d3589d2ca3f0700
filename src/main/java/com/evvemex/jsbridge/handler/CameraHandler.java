/*
 * Takes a photo with the system camera for web content and replies with an upload result, the file
 * path or a base64 data URI, chosen by the mode set through setPath. handler drops the camera and
 * storage permissions already granted and refuses at once if any remaining one was stored as
 * refused in Sps. Otherwise it shows an explanation dialog before asking the system. openCamera
 * writes the photo to a new file in the public DCIM folder, registers a result callback with
 * BaseHandler and launches the camera; the resulting Uri also goes to an optional WebView chooser
 * callback.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.page.InfoDialog;
import com.evvemex.jsbridge.page.InfoListener;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Bitmaps;
import com.evvemex.jsbridge.util.Sps;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CameraHandler extends BaseHandler {

    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Reply mode: "2" uploads the photo, "1" returns its path, and anything else, including null,
     * returns base64.
     */
    private String mPath;
    /**
     * Sent as the authorization parameter of the upload in mode "2".
     */
    private String mCookie;

    public CameraHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            return;
        }
        // 申请的权限集合
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 去掉已有的权限
        Iterator<String> iterator = permissions.iterator();
        // When both permissions are granted the list empties and the camera opens at once; only
        // the missing ones are asked for and recorded below.
        while (iterator.hasNext()) {
            String per = iterator.next();
            if (ContextCompat.checkSelfPermission(getContext(), per) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        // 有权限直接打开相机
        if (permissions.isEmpty()) {
            openCamera(activity, function);
            return;
        }
        // 循环判断权限
        for (String per : permissions) {
            // The first permission whose stored flag is false ends the request with a toast and a
            // 403, even if the other could still be asked.
            if (!Sps.getBoolean(activity, per, true)) {
                // 不需要询问默认拒绝
                Apps.longToast(getContext(), "请在手机设置中打开拼上邮的相机、存储空间权限");
                if (function != null) {
                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的相机、存储空间权限"));
                }
                return;
            }
        }
        // 展示询问弹窗
        new InfoDialog(activity).show("拼上邮申请摄像头拍摄及存储空间权限，以便您通过上传照片或视频实现身份认证，发布商品需求，售后沟通，拒绝或取消授权不影响使用其他服务", new InfoListener() {

            @Override
            public void onCancel(Context context) {
                // 用户选择拒绝权限，记录至 sp
                for (String per : permissions) {
                    // Only the permissions still missing are marked refused, so a granted one
                    // keeps its flag.
                    Sps.setBoolean(context, per, false);
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
            }

            @Override
            public void onConfirm(Context context) {
                // 用户选择允许权限，记录至 sp
                for (String per : permissions) {
                    Sps.setBoolean(context, per, true);
                }
                // requestEachCombined emits one combined result, which is granted only when every
                // requested permission is granted.
                RxPermissions rxPermissions = new RxPermissions(activity);
                // 申请权限
                rxPermissions.requestEachCombined(permissions.toArray(new String[]{}))
                        .subscribe(permission -> {
                            if (permission.granted) {
                                openCamera(activity, function);
                            } else {
                                // When the system will no longer ask, only a toast appears and the
                                // bridge callback gets no reply.
                                if (!permission.shouldShowRequestPermissionRationale) {
                                    // 勾选了（不再询问）
                                    Apps.longToast(getContext(), "请在手机设置中打开拼上邮的相机、存储空间权限");
                                    return;
                                }
                                if (function != null) {
                                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的相机、存储空间权限"));
                                }
                            }
                        });
            }
        });
    }

    private void openCamera(Activity activity, final CallBackFunction function) {
        // The file is named by the current time in milliseconds, so each shot gets a new file in
        // DCIM that the later branches read back.
        final File cameraSavePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + System.currentTimeMillis() + ".jpg");
        final Uri uri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 a file Uri cannot be handed to another app, so a content Uri from the app's
        // FileProvider is used, with read permission granted. Its authority is the package name
        // plus ".fileprovider" and must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraSavePath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        //设置拍照保存位置
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The callback captures uri and cameraSavePath, so each result refers to the file made for
        // this launch.
        final int requestCode = pushCallback(new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent intent, Integer code) throws Exception {
                if (code == Activity.RESULT_OK) {
                    if (filePathCallback != null) {
                        //单图可以
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    }
                    if (function != null) {
                        // The mode is read when the result arrives, not when the camera was
                        // opened.
                        if ("2".equals(mPath)) {
                            //上传文件获取图片地址
                            Map<String, String> params = new HashMap<>();
                            params.put("authorization", mCookie);
                            // The upload address is the app_host string resource followed by a
                            // fixed path.
                            String url = getContext().getString(R.string.app_host) + "business/product/upload_product_image";
                            OKRequest.getInstance().upFile(url, params, cameraSavePath, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    callback(function, getResult(CODE_ERROR, "上传失败"));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Only HTTP 200 counts as success, and the raw response body
                                    // is passed as data; a 200 with no body sends no reply.
                                    if (response.code() == 200) {
                                        ResponseBody body = response.body();
                                        if (body != null) {
                                            String str = body.string();
                                            BaseLog.e("onResponse", str);
                                            callback(function, getResult(str));
                                        }
                                    } else {
                                        response.close();
                                        // Failure replies include the status code; for a 502 the
                                        // message ends in ":502".
                                        callback(function, getResult(CODE_ERROR, "上传失败:" + response.code()));
                                    }
                                }
                            });
                        } else if ("1".equals(mPath)) {
                            callback(function, getResult(cameraSavePath.getAbsolutePath()));
                        } else {
                            // Decoding and encoding run on a new thread; callback posts each reply
                            // back to the UI thread.
                            new Thread(() -> {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Bitmaps.getBitmapFromUri(getContext(), uri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback(function, getResult(CODE_ERROR, "图片读取失败"));
                                    return;
                                }
                                // The data-URI prefix lets the web page use the string directly as
                                // an image source.
                                final String base64 = "data:image/jpeg;base64," + Bitmaps.bitmapToBase64(bitmap);
                                callback(function, getResult(base64));
                            }).start();
                        }
                    }
                } else {
                    if (filePathCallback != null) {
                        //单图可以
                        filePathCallback.onReceiveValue(null);
                    }
                    if (function != null) {
                        // A cancel replies with a null result and gives the chooser null, as the
                        // album handler does.
                        function.onCallBack(null);
                    }
                }
            }
        });
        // Without an app able to take pictures, the reply is 404 instead of a launch.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            if (function != null) {
                function.onCallBack(getResult(CODE_NOT_FOUND, "开启相机发生异常"));
            }
        }
    }

    /**
     * Casts the context to Activity, so this handler needs an Activity context; replies from
     * OkHttp and worker threads move to the UI thread here.
     */
    private void callback(CallBackFunction function, String result) {
        ((Activity) getContext()).runOnUiThread(() -> function.onCallBack(result));
    }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        this.filePathCallback = callback;
    }

    /**
     * Read when the camera result arrives; see mPath for the modes.
     */
    public void setPath(String path) {
        mPath = path;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

}
