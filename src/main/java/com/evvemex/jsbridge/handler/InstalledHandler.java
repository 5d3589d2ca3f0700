/*
 * Tells the page whether an app for the requested platform is installed, by scanning the installed
 * package list for known package names. platformType 0, 1 and 2 each map to one or two package
 * names. The first matching package ends the scan with installed=1, and a scan that finds no match
 * replies installed=0.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledHandler extends BaseHandler {

    public InstalledHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        if (jsonObject != null) {
            // A platformType other than 0, 1 or 2 matches no branch below, so the reply is then
            // always installed=0.
            int platformType = jsonObject.get("platformType").getAsInt();//	支持的平台：0微信，1PSY，2JSY
            Map<String, Object> map = new HashMap<>();
            PackageManager pm = getContext().getPackageManager();
            // Flags 0 asks for no extra package details; only packageName is read from each entry.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (int i = 0; i < packages.size(); ++i) {
                String packageName = packages.get(i).packageName;
                if (packageName.equals("com.tencent.mm") && platformType == 0) {
                    map.put("installed", 1);
                    if (function != null) {
                        function.onCallBack(getResult(map));
                    }
                    return;
                } else if ((packageName.equals("com.shscce.psy") || packageName.equals("com.shscce.psystg")) && platformType == 1) {
                    map.put("installed", 1);
                    if (function != null) {
                        function.onCallBack(getResult(map));
                    }
                    return;
                } else if ((packageName.equals("com.shscce.jsy") || packageName.equals("com.shscce.jsystg")) && platformType == 2) {
                    map.put("installed", 1);
                    if (function != null) {
                        function.onCallBack(getResult(map));
                    }
                    return;
                }
            }
            // Reached only when no package in the list matched the requested platform.
            map.put("installed", 0);
            if (function != null) {
                function.onCallBack(getResult(map));
            }
        } else {
            if (function != null) {
                function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
            }
        }
    }
}
