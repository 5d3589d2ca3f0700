/*
 * Reports whether the device has a usable network: handler replies CODE_OK or CODE_ERROR according
 * to netStatus, which is public and static so other code can call it directly.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvemex.jsbridge.CallBackFunction;

public class NetworkStatusHandler extends BaseHandler {

    public NetworkStatusHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        if (netStatus(getContext())) {
            function.onCallBack(getResult(CODE_OK, "网络已连接"));
        } else {
            function.onCallBack(getResult(CODE_ERROR, "网络未连接"));
        }
    }

    /**
     * True only when the connectivity service exists, an active network is present and that
     * network reports available; a null service or no active network gives false.
     */
    public static boolean netStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            //查找当前net连接
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
