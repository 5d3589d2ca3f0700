/*
 * Collects device, OS, display and app version details into a map and returns it as a success
 * result through the bridge callback; the incoming data is not read. Values come from Build, the
 * context's display metrics, the Apps helper, and the push token map read through Sps.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Sps;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取系统信息
 */

public class SystemInfoHandler extends BaseHandler {

    public SystemInfoHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String osVersion = Build.VERSION.RELEASE;
        int sdkInt = Build.VERSION.SDK_INT;
        DisplayMetrics display = getContext().getResources().getDisplayMetrics();

        Map<String, Object> device = new HashMap<>();

        device.put("os", "android");
        device.put("brand", brand);
        device.put("model", model);
        device.put("osvers", osVersion);
        device.put("sdkIni", sdkInt);
        // Width and height are joined by an asterisk, so 1080 and 2340 give "1080*2340".
        device.put("display", display.widthPixels + "*" + display.heightPixels);
        device.put("appvercode", Apps.versionCode(getContext()));
        // The key appname holds the value of Apps.versionName, and sdkIni above holds SDK_INT.
        device.put("appname", Apps.versionName(getContext()));
        // deviceId is taken from the deviceToken entry of the map that Sps.getPushToken returns.
        device.put("deviceId", Sps.getPushToken(getContext()).get("deviceToken"));
        device.put("product", product);
        function.onCallBack(getResult(device));
    }
}
