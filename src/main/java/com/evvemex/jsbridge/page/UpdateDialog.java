/*
 * Offers an app update described by an Update, downloads the package to a fixed file in the
 * external cache directory, checks it against the expected MD5 and passes it to InstallUtil. The
 * confirm button's label holds the state: update_text_1 means "download", and any other label
 * means "install". reset() puts the views back into the download state, and install() switches
 * them to the install state. Download callbacks are posted through mHandler before they touch
 * views. A forced update hides cancel and turns off back and outside dismissal.
 */
package com.evvemex.jsbridge.page;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.bean.Update;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.http.RequestListener;
import com.evvemex.jsbridge.util.InstallUtil;
import com.evvemex.jsbridge.util.MD5Util;

import java.io.File;

public class UpdateDialog extends Dialog {
    /**
     * Bound to the thread that builds the dialog, so posted callbacks run there and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    private boolean iForce;
    private String mText, mUrl, mMd5;
    /**
     * The path is the same for every update, so a package already downloaded and still matching
     * the MD5 is reused instead of downloaded again.
     */
    private File mFile;

    public UpdateDialog(Context context) {
        super(context, R.style.DialogTheme);
        mFile = new File(context.getExternalCacheDir(), "拼上邮.apk");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        findViewById(R.id.cancel).setOnClickListener(mClick);
        findViewById(R.id.confirm).setOnClickListener(mClick);
    }

    public void show(Update update) {
        setCanceledOnTouchOutside(!update.isCoerce());
        setCancelable(!update.isCoerce());
        // show() comes before reset() because the first show triggers onCreate, which sets the
        // content view that reset's findViewById calls need.
        show();
        iForce = update.isCoerce();
        mText = update.getDesc();
        mUrl = update.getUrl();
        mMd5 = update.getMd5();
        reset();
        // A file already on disk that matches the MD5 skips straight to the install state.
        if (isPackageIntact()) {
            //md5吻合
            install();
        }
    }

    private boolean isPackageIntact() {
        // True only when the file exists, the expected MD5 is non-empty and it equals the MD5
        // computed from the file.
        return mFile.exists() && !TextUtils.isEmpty(mMd5)
                && TextUtils.equals(mMd5, MD5Util.getMd5ForFile(mFile));
    }

    /**
     * Restores the download state: text is centred for the default prompt and top-start for a real
     * description, cancel shows unless the update is forced, and progress is hidden and set to 0.
     */
    private void reset() {
        TextView text = findViewById(R.id.text);

        if (TextUtils.isEmpty(mText)) {
            text.setText("发现新版本，是否更新？");
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else {
            text.setText(mText);
            text.setGravity(Gravity.START | Gravity.TOP);
        }
        //强制升级
        findViewById(R.id.cancel).setVisibility(iForce ? View.GONE : View.VISIBLE);
        TextView confirm = findViewById(R.id.confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(R.string.update_text_1);
        findViewById(R.id.progress_text).setVisibility(View.GONE);
        ProgressBar progress = findViewById(R.id.progress);
        progress.setProgress(0);
        progress.setVisibility(View.GONE);
    }

    /**
     * Only the confirm label and the text change here; callers run reset() first so cancel
     * visibility and progress are already set.
     */
    private void install() {
        TextView confirm = findViewById(R.id.confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(R.string.update_text_2);
        TextView text = findViewById(R.id.text);
        text.setVisibility(View.VISIBLE);
        text.setText("下载已完成");
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    private View.OnClickListener mClick = v -> {
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.confirm) {
            TextView confirm = findViewById(R.id.confirm);
            // Comparing against the resource string picks the action: a match starts the download,
            // and anything else means install() set the label, so the package is installed.
            if (getContext().getResources().getString(R.string.update_text_1).equals(confirm.getText().toString())) {
                // INVISIBLE rather than GONE keeps the buttons' layout space while the progress
                // views are shown.
                findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
                confirm.setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                TextView text = findViewById(R.id.text);
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setText("正在下载，请稍后");
                // Any earlier or partial file is removed so the download starts from an empty
                // file.
                if (mFile.exists()) {
                    mFile.delete();
                }
                OKRequest.getInstance().downFile(mUrl, null, mFile, new RequestListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        mHandler.post(() -> {
                            // The MD5 is checked again after the download; a mismatch deletes the
                            // file, shows the failure toast and returns to the download state.
                            if (isPackageIntact()) {
                                reset();
                                install();
                            } else {
                                if (mFile.exists()) {
                                    mFile.delete();
                                }
                                Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                                reset();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        mHandler.post(() -> {
                            Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                            reset();
                        });
                    }

                    @Override
                    public void onProgress(float progress, float all) {
                        mHandler.post(() -> {
                            // Percent of bytes received, e.g. progress 512 of all 2048 gives
                            // 512/2048*100 = 25; when all is 0 the float division gives NaN or
                            // Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                            int p = (int) (progress / all * 100);
                            ((TextView) findViewById(R.id.progress_text)).setText(p + "%");
                            ((ProgressBar) findViewById(R.id.progress)).setProgress(p);
                        });
                    }
                });
            } else {
                // The file is checked once more before install, since it may have changed after
                // the install state was entered.
                if (isPackageIntact()) {
                    InstallUtil.install(getContext(), mFile);
                } else {
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                    Toast.makeText(getContext(), "安装包不存在", Toast.LENGTH_SHORT).show();
                    reset();
                }
            }
        }
    };
}
