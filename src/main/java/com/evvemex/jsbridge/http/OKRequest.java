package com.evvemex.jsbridge.http;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Uploads and downloads through one OkHttp client. Callbacks and listeners run on OkHttp's thread.
 */
public class OKRequest {

    /**
     * The failure code when no HTTP status came back or the file could not be written.
     */
    public static final String CODE_IO = "-1";
    private static OKRequest sInstance;
    private final OkHttpClient mClient = new OkHttpClient();

    public static synchronized OKRequest getInstance() {
        if (sInstance == null) {
            sInstance = new OKRequest();
        }
        return sInstance;
    }

    /**
     * Posts file as the multipart form part "file".
     */
    public void upFile(String url, Map<String, String> headers, File file, Callback callback) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse(type != null ? type : "application/octet-stream")))
                .build();
        mClient.newCall(request(url, headers).post(body).build()).enqueue(callback);
    }

    /**
     * Saves the reply's body to target; onSuccess gets target's path. A failed download leaves no
     * target behind.
     */
    public void downFile(String url, Map<String, String> headers, File target, RequestListener<String> listener) {
        Request request;
        try {
            request = request(url, headers).build();
        } catch (IllegalArgumentException e) {
            // Not an http(s) URL.
            listener.onFailure(CODE_IO, e.getMessage());
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onFailure(CODE_IO, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        listener.onFailure(String.valueOf(response.code()), response.message());
                        return;
                    }
                    File dir = target.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    float total = body.contentLength();
                    float done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // An unknown length (-1) gives no progress.
                            if (total > 0) {
                                listener.onProgress(done, total);
                            }
                        }
                    }
                    listener.onSuccess(target.getAbsolutePath());
                } catch (IOException e) {
                    target.delete();
                    listener.onFailure(CODE_IO, e.getMessage());
                }
            }
        });
    }

    private static Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder;
    }
}
