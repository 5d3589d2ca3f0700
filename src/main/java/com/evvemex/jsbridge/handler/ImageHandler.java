/*
 * Sends an image request to the camera or the album handler according to the numeric type field,
 * after reading the optional imageType and authorization strings, which default to "0". A parse
 * failure, or a type other than 0 or 1, ends in a CODE_BAD_REQUEST reply.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class ImageHandler extends BaseHandler {

    /**
     * Both delegates are built once per ImageHandler and reused across calls; each branch sets
     * their options again before delegating.
     */
    private CameraHandler cameraHandler;

    private AlbumHandler albumHandler;

    public ImageHandler(Context context) {
        super(context);
        cameraHandler = new CameraHandler(context);
        albumHandler = new AlbumHandler(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JsonElement jsonElement = new JsonParser().parse(data);
            int type = jsonElement.getAsJsonObject().get("type").getAsInt();
            String imageType = "0";
            String authorization = "0";
            try {
                imageType = jsonElement.getAsJsonObject().get("imageType").getAsString();
            } catch (Exception e) {
            }
            try {
                authorization = jsonElement.getAsJsonObject().get("authorization").getAsString();
            } catch (Exception e) {
            }
            if (type == 0) {//拍照
                // Only imageType "2" needs an authorization. A missing or null key keeps the
                // default "0", so only an explicitly empty value is rejected.
                if ("2".equals(imageType) && TextUtils.isEmpty(authorization)) {
                    function.onCallBack(getResult(CODE_ERROR, "authorization不能为空"));
                } else {
                    cameraHandler.setPath(imageType);
                    cameraHandler.setCookie(authorization);
                    cameraHandler.handler(data, function);
                }
                return;
            } else if (type == 1) {//相册
                // The album handler gets only a boolean, which is true when imageType is "1".
                albumHandler.setPath("1".equals(imageType));
                albumHandler.handler(data, function);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
    }
}
