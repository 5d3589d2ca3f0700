/*
 * Downloads a file named by the page into the public Downloads directory and reports the outcome
 * through the bridge callback. On Android M and later, a missing storage permission is handled
 * first, and the call then returns without downloading. The first time, an explanation dialog is
 * shown; once the user has declined it, a toast and an error are given instead. Otherwise the JSON
 * data supplies url and name, and the target path is checked to stay inside Downloads. OKRequest
 * then performs the download, and its listener posts success or failure back to the main thread.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.http.RequestListener;
import com.evvemex.jsbridge.page.InfoDialog;
import com.evvemex.jsbridge.page.InfoListener;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Sps;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class FileHandler extends BaseHandler {

    public FileHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = (Activity) getContext();
            if (activity != null) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The flag stored under the permission name defaults to true, so the dialog
                    // shows until the user cancels it once; cancelling stores false, and later
                    // calls skip straight to the toast and error below.
                    if (Sps.getBoolean(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
                        new InfoDialog(activity).show("拼上邮申请存储空间权限，以便您通过上传本地文件来实现身份认证，发布商品需求，售后沟通，拒绝或取消授权不影响使用其他服务", new InfoListener() {
                            @Override
                            public void onCancel(Context context) {
                                Sps.setBoolean(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                            }

                            @Override
                            public void onConfirm(Context context) {
                                Sps.setBoolean(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 90);
                            }
                        });
                        // The dialog does not block, so this call ends here without downloading;
                        // the page gets an error only when the system would show a rationale,
                        // otherwise just a toast.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Apps.longToast(getContext(), "请在手机设置中打开拼上邮的存储空间权限");
                        } else {
                            if (function != null) {
                                function.onCallBack(getResult(CODE_ERROR, "请开启拼上邮的存储空间权限"));
                            }
                        }
                        return;
                    }
                    Apps.longToast(getContext(), "请在手机设置中打开拼上邮的存储空间权限");
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, "请开启拼上邮的存储空间权限"));
                    }
                    return;
                }
            }
        }

        String url = null;
        String name = null;
        // Malformed JSON is swallowed and leaves url null, and optString yields an empty string
        // for a missing key, so both cases fall into the empty checks below.
        try {
            JSONObject jsonObject = new JSONObject(data);
            url = jsonObject.optString("url");
            name = jsonObject.optString("name");
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(url)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "url不能为空"));
            }
            return;
        }
        if (TextUtils.isEmpty(name)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "name不能为空"));
            }
            return;
        }

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File fileDir = new File(downloadDir, name);
        // Rejects names that leave Downloads once the path is resolved, such as names containing
        // parent-directory segments.
        if (!isInsideDir(downloadDir, fileDir)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "name不合法"));
            }
            return;
        }
        fileDir.deleteOnExit();
        OKRequest.getInstance().downFile(url, null, fileDir, new RequestListener<String>() {
            // Replies are posted to the main looper so the bridge function runs on the UI thread,
            // whatever thread the listener is called on.
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void onSuccess(String data) {
                handler.post(() -> {
                    if (function != null) {
                        function.onCallBack(getResult(null));
                    }
                });
            }

            @Override
            public void onFailure(String code, String msg) {
                handler.post(() -> {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, code + ":" + msg));
                    }
                });
            }

            @Override
            public void onProgress(float value, float total) {
            }
        });
    }

    /**
     * Compares canonical paths, so links and '..' segments are resolved first. Example: base
     * /sdcard/Download with name a.pdf gives /sdcard/Download/a.pdf, which starts with
     * '/sdcard/Download/' and passes, while '../a.pdf' resolves to /sdcard/a.pdf and fails. The
     * trailing separator also rejects the base itself (name '.') and siblings such as
     * /sdcard/Downloads2. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
