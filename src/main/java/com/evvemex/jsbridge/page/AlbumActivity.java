/*
 * Lets the user pick a limited number of JPEG or PNG images from shared storage in a four-column
 * grid. It uploads them one after another and hands the server reply back to the caller as a
 * result extra. onCreate checks storage permission, and a refusal is remembered in Sps. Once
 * permission is in place, fillData reads MediaStore on a worker thread and fills AlbumAdapter.
 * Tile taps keep mSelect in tap order and number each tile. The finish button starts upLoad, whose
 * UpCallback chain sends each file only after the previous reply, and the IMTextListener switches
 * to the UI thread to close the loading dialog and finish.
 */
package com.evvemex.jsbridge.page;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.im.IMTextListener;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Sps;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class AlbumActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int ALBUM_RESULT = 1;
    public static final String PICK = "count";
    public static final String TYPE = "type";
    public static final String AUTHORIZATION = "authorization";
    /**
     * Static, so the static nested UpCallback can read it. Each onCreate overwrites it. The value
     * 1 selects the single-upload endpoint and a raw reply, and any other value selects the
     * product-image endpoint and a JSON list of results.
     */
    private static int mType;
    /**
     * Holds one less than the picking limit, because a tile can be added only while mSelect.size()
     * is not greater than this value.
     */
    private int COUNT;
    private final AlbumAdapter mAdapter = new AlbumAdapter();
    /**
     * Selected items in tap order. Each selected item's mCount is its position in this list plus
     * one.
     */
    private final ArrayList<Data> mSelect = new ArrayList<>();
    private LoadDialog mLoad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        COUNT = getIntent().getIntExtra(PICK, 0);
        // Example: a count extra of 9 gives COUNT 8, so selection stops at 9 images. A missing
        // extra gives -1, so no tile can be picked.
        COUNT--;
        mType = getIntent().getIntExtra(TYPE, 0);
        mSelect.clear();
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        list.setAdapter(mAdapter);
        mLoad = new LoadDialog(this);
        // Stays true below API 23, where storage access is granted at install and the grid loads
        // directly.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            result = checkSelfPermission(permission[0]) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission[1]) == PackageManager.PERMISSION_GRANTED;
            if (!result) {
                // Sps defaults to true, so a permission never asked about still lets the prompt
                // appear. A stored false, left by an earlier cancel, only shows a toast and
                // returns, so the grid stays empty and no prompt is shown.
                for (String p : permission) {
                    if (!Sps.getBoolean(this, p, true)) {
                        Apps.longToast(this,"请开启拼上邮的存储空间权限");
                        return;
                    }
                }
                // An explanation dialog comes before the system prompt. Cancel stores false so
                // later opens stop at the loop above, and confirm stores true and asks the system.
                InfoDialog dialog = new InfoDialog(this);
                dialog.show("拼上邮申请存储空间权限，以便您通过上传本地文件来实现身份认证，发布商品需求，售后沟通，拒绝或取消授权不影响使用其他服务", new InfoListener() {
                    @Override
                    public void onCancel(Context context) {
                        for (String p : permission) {
                            Sps.setBoolean(context, p, false);
                        }
                    }

                    @Override
                    public void onConfirm(Context context) {
                        for (String p : permission) {
                            Sps.setBoolean(context, p, true);
                        }
                        requestPermissions(permission, ALBUM_RESULT);
                    }
                });
            }
        }
        // When the dialog was shown, result is false, so loading waits for
        // onRequestPermissionsResult.
        if (result) {
            fillData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ALBUM_RESULT) {
            boolean result = true;
            // A single denied entry is enough to treat the whole request as refused.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
            if (!result) {
                // After a denial, a false rationale usually means the system will not ask again,
                // so the user is pointed to system settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Apps.longToast(this,"请在手机设置中打开拼上邮的存储空间权限");
                } else {
                    Apps.longToast(this,"请开启拼上邮的存储空间权限");
                }
            } else {
                fillData();
            }
        }
    }
    /**
     * Short toast centred on the screen, used for selection and upload messages.
     */
    private static void toast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Cancel leaves without setting a result. Finish requires at least one selected image, shows
     * the loading dialog and uploads the selection in tap order.
     */
    public void click(View v) {
        if (v.getId() == R.id.cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.finish) {
            // 上传图片

            if (mSelect.size() < 1) {
                toast(this, "请选择图片");
                return;
            }
            mLoad.show();
            upLoad(mSelect, new IMTextListener() {
                @Override
                public void onSuccess(String msg) {
                    BaseLog.i("onSuccess", msg);
                    runOnUiThread(()-> {
                        mLoad.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra(AUTHORIZATION, msg);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    });
                }

                @Override
                public void onFailed(String msg) {
                    BaseLog.e("onFailed", msg);
                    runOnUiThread(()-> {
                        mLoad.dismiss();
                        toast(AlbumActivity.this, "图片上传失败");
                    });
                }
            });

        }
    }

    private void fillData() {
        // The MediaStore query runs off the main thread, and only the adapter update is posted
        // back to the UI thread.
        new Thread(() -> {
            List<Data> album = album();
            runOnUiThread(()-> mAdapter.update(album));
        }).start();
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        private final List<Data> mData = new ArrayList<>();

        /**
         * Appends instead of replacing, so each call adds the rows again after the existing ones.
         */
        void update(List<Data> data) {
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            return new AlbumHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
            Data data = mData.get(position);
            // Stores the adapter position so the click handler can refresh exactly this tile.
            data.mIndex = position;
            View view = holder.itemView;
            view.setTag(data);
            ImageView image = view.findViewById(R.id.image);
            Glide.with(holder.itemView).load(new File(data.mFile)).into(image);
            TextView count = view.findViewById(R.id.count);
            if (data.mCount == 0) {
                // Once the limit is reached, unselected tiles are dimmed to 0.6 alpha to show they
                // cannot be added.
                if (mSelect.size() > COUNT) {
                    image.setAlpha(0.6f);
                } else {
                    image.setAlpha(1f);
                }
                count.setBackgroundResource(R.drawable.album_defalut);
                count.setText("");
            } else {
                image.setAlpha(1f);
                count.setBackgroundResource(R.drawable.ic_lens_black_24dp);
                count.setText(String.valueOf(data.mCount));
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder {
        AlbumHolder(@NonNull View itemView) {
            super(itemView);
            // The tag is the Data set during binding, so a tile that was never bound has no tag
            // and its tap is ignored.
            itemView.setOnClickListener(v -> {
                Data data = (Data) v.getTag();
                if (data != null) {
                    if (data.mCount == 0) {
                        // With COUNT 8, a tenth tap finds size 9 greater than 8 and only shows the
                        // limit, formatted as COUNT + 1.
                        if (mSelect.size() > COUNT) {
                            toast(v.getContext(), String.format("最多选择%s张图片", COUNT + 1));
                        } else {
                            data.mCount = mSelect.size() + 1;
                            mSelect.add(data);
                            mAdapter.notifyItemChanged(data.mIndex, false);
                        }
                    } else {
                        // Removing an item shifts the later picks down by one. For example, with
                        // A=1, B=2, C=3, removing B leaves C at index 1 and renumbers it to 2.
                        int index = mSelect.indexOf(data);
                        mSelect.remove(data);
                        data.mCount = 0;
                        mAdapter.notifyItemChanged(data.mIndex, false);
                        while (index < mSelect.size()){
                            Data next = mSelect.get(index);
                            next.mCount--;
                            mAdapter.notifyItemChanged(next.mIndex, false);
                            index++;
                        }
                    }
                    // The finish label gets the selected count appended and the highlight colour
                    // while anything is picked.
                    TextView finish = findViewById(R.id.finish);
                    String text = finish.getResources().getString(R.string.album_text_2);
                    if (mSelect.size() > 0) {
                        finish.setText(String.format(text + "(%s)", mSelect.size()));
                        finish.setTextColor(finish.getResources().getColor(R.color.album_color_3));
                    } else {
                        finish.setText(text);
                        finish.setTextColor(finish.getResources().getColor(R.color.album_color_2));
                    }
                }
            });
        }
    }

    /**
     * One image row. mCount is 0 when unselected or the selection order starting at 1, and mIndex
     * is the last bound adapter position. Equality compares only the file path, which is what
     * indexOf and remove in the click handler rely on.
     */
    public static class Data {
        String mFile;
        int mCount = 0;
        int mIndex = 0;
        Data(String file) {
            mFile = file;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof Data) {
                Data data = (Data) obj;
                if (mFile == null) {
                    return data.mFile == null;
                }
                return mFile.equals(data.mFile);
            }
            return false;
        }
    }

    private List<Data> album() {
        String[] strings = new String[]{
               MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        // Two placeholders match the JPEG and PNG MIME types given below, and the results are
        // sorted newest-modified first.
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String strSort = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strings,
                selection, new String[]{"image/jpeg", "image/png"}, strSort);
        List<Data> photos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The DATA column holds a file path. Rows whose file is gone or is not a regular
                // file are dropped so the grid only shows loadable images.
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    photos.add(new Data(path));
                }
            }
            cursor.close();
        }
        return photos;
    }

    private void upLoad(ArrayList<Data> file, IMTextListener listener) {
        String token = getIntent().getStringExtra(AUTHORIZATION);
        // Without a token in the launching intent, the upload fails at once and no request is
        // sent.
        if (TextUtils.isEmpty(token)) {
            listener.onFailed("Token不能为空");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put(AUTHORIZATION, token);
        // Shared by every UpCallback in the chain, so each reply is appended in upload order.
        List<Object> result = new ArrayList<>();
        String url;
        // Type 1 posts to the single-upload endpoint, and every other type posts to the
        // product-image endpoint on the same host.
        if (mType == 1) {
            url = getString(R.string.app_host) + "business/product/singleUpload";
        } else {
            url = getString(R.string.app_host) + "business/product/upload_product_image";
        }
        // Only the first selected file is sent here. The callback carries the rest and sends the
        // next one after each reply.
        File f = new File(file.get(0).mFile);
        OKRequest.getInstance().upFile(url, map, f, new UpCallback(url, map, file, listener, result));
    }

    /**
     * Handles the reply for one file and holds the files still to send, plus the shared header
     * map, URL, listener and result list.
     */
    private static class  UpCallback implements Callback {
        private Map<String, String> mHeader;
        private String mUrl;
        private IMTextListener mListener;
        private List<Data> mFile = new ArrayList<>();
        private List<Object> mResult;

        UpCallback(String url, Map<String, String> header, List<Data> file, IMTextListener listener, List<Object> result) {
            mHeader = header;
            mUrl = url;
            mListener = listener;
            mResult = result;
            // Drops the file just sent. Example: with [a, b, c], this callback holds [b, c], the
            // next holds [c], and the last holds [], which ends the chain.
            mFile.addAll(file.subList(1, file.size()));
        }

        @Override
        public void onFailure(@NotNull Call call,@NotNull IOException e) {
            if (mListener != null) {
                mListener.onFailed(e.getMessage());
            }
        }

        @Override
        public void onResponse(@NotNull Call call,@NotNull Response response) throws IOException {
            // Only HTTP 200 is read. Any other code closes the response and reports the code.
            if (response.code() == 200) {
                ResponseBody res = response.body();
                if (res != null) {
                    String string = res.string();
                    BaseLog.e("onResponse", string);
                    try {
                        // For type 1, the first reply is passed on raw and the chain stops, so any
                        // further selected files are not sent.
                        if (mType == 1) {
                            if (mListener != null) {
                                mListener.onSuccess(string);
                            }
                        } else {
                            Map<String, Object> data = new HashMap<>();
                            // Each of the five keys must be present. A missing key throws
                            // JSONException, which the catch below reports with the body attached.
                            JSONObject jsonObject = new JSONObject(string);
                            data.put("source", jsonObject.getString("source"));
                            data.put("large", jsonObject.getString("large"));
                            data.put("medium", jsonObject.getString("medium"));
                            data.put("thumbnail", jsonObject.getString("thumbnail"));
                            data.put("order", jsonObject.getString("order"));
                            mResult.add(data);
                            // Chains the next file with a fresh callback holding the remaining
                            // list, so uploads run strictly one after another.
                            if (mFile.size() > 0) {
                                File f = new File(mFile.get(0).mFile);
                                OKRequest.getInstance().upFile(mUrl, mHeader, f, new UpCallback(mUrl, mHeader, mFile, mListener, mResult));
                            } else {
                                if (mListener != null) {
                                    // Gson turns the collected maps into a JSON array, one object
                                    // per image in upload order.
                                    mListener.onSuccess(new Gson().toJson(mResult));
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (mListener != null) {
                            mListener.onFailed(e.getMessage() + "\n" + string);
                        }
                    }
                }

            } else {
                // Closes the unread response before reporting the status code.
                response.close();
                if (mListener != null) {
                    mListener.onFailed("上传失败," + response.code());
                }
            }
        }
    }
}
