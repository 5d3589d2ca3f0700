/*
 * Gets a one-shot device location with the AMap location SDK and returns coordinates plus address
 * parts to the page. handler first secures fine-location permission: if it is already granted,
 * control goes straight to location(). Otherwise an explanation dialog leads to a runtime request
 * through RxPermissions. Once the user has cancelled that dialog, later calls get a toast and a
 * CODE_NOT_PERMITTED reply instead. location() builds a fresh client on each call, and its
 * listener sends either a JSON string of the position or an error payload, then destroys the
 * client.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.InfoDialog;
import com.evvemex.jsbridge.page.InfoListener;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LocationHandler extends BaseHandler {

    public LocationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        // Without an Activity neither the dialog nor the permission request can run, so the call
        // ends with no reply to the page.
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location(function);
        } else {
            // The stored flag defaults to true, so the dialog appears until the user cancels it.
            // Cancelling records false and sends no reply, and later calls take the else branch.
            if (Sps.getBoolean(activity, Manifest.permission.ACCESS_FINE_LOCATION, true)) {
                new InfoDialog(activity).show("拼上邮需要获取您的位置信息，用于您下单时短暂基于定位快速选择收获地址，拒绝或取消授权不影响使用其他服务", new InfoListener() {
                    @Override
                    public void onCancel(Context context) {
                        Sps.setBoolean(context, Manifest.permission.ACCESS_FINE_LOCATION, false);
                    }

                    @Override
                    public void onConfirm(Context context) {
                        Sps.setBoolean(context, Manifest.permission.ACCESS_FINE_LOCATION, true);
                        new RxPermissions(activity).request(Manifest.permission.ACCESS_FINE_LOCATION)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean granted) {
                                        if (granted) {
                                            location(function);
                                        } else {
                                            // When no rationale would be shown, the user has
                                            // usually chosen not to be asked again, so only a
                                            // settings toast is given and the page gets no reply;
                                            // otherwise the page receives CODE_NOT_PERMITTED.
                                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                                Apps.longToast(getContext(), "请在手机设置中打开拼上邮的位置定位权限");
                                            } else {
                                                if (function != null) {
                                                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的位置定位权限"));
                                                }
                                            }

                                        }
                                    }
                                });
                    }
                });
            } else {
                Apps.longToast(getContext(), "请在手机设置中打开拼上邮的位置定位权限");
                if (function != null) {
                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启拼上邮的位置定位权限"));
                }
            }
        }
    }

    private void location(CallBackFunction function) {
        AMapLocationClient client = new AMapLocationClient(getContext().getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setNeedAddress(true);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One-shot mode, with the latest fix and no cache, means the listener fires once with a
        // fresh result, which is why the client can be destroyed inside the listener.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setLocationCacheEnable(false);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                Map<String, Object> map = new HashMap<>();
                // Error code 0 is the success case: the position map is serialized with Gson and
                // passed as a string. A failure instead sends CODE_ERROR, with the error info as
                // the message and a JSON string of error_code and error_info as extra data.
                if (amapLocation.getErrorCode() == 0) {
                    map.put("longitude", amapLocation.getLongitude());
                    map.put("latitude", amapLocation.getLatitude());
                    map.put("address", amapLocation.getAddress());
                    map.put("country", amapLocation.getCountry());
                    map.put("province", amapLocation.getProvince());
                    map.put("city", amapLocation.getCity());
                    map.put("district", amapLocation.getDistrict());
                    map.put("street", amapLocation.getStreet());
                    map.put("streetNum", amapLocation.getStreetNum());
                    map.put("cityCode", amapLocation.getCityCode());
                    map.put("adCode", amapLocation.getAdCode());
                    function.onCallBack(getResult(new Gson().toJson(map)));
                } else {
                    map.put("error_code", amapLocation.getErrorCode());
                    map.put("error_info", amapLocation.getErrorInfo());
                    function.onCallBack(getResult(CODE_ERROR, amapLocation.getErrorInfo(), new Gson().toJson(map)));
                }
                // Releases the client after its single result; each location() call creates its
                // own client, so no state is shared between requests.
                client.onDestroy();
            }
        });
        client.stopLocation();
        client.startLocation();
    }
}
