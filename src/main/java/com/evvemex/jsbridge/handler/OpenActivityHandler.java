/*
 * Launches another installed app chosen by the numeric platformType in the request JSON. The
 * constructor sets a flag from this app's own package name. handler combines that flag with
 * platformType to pick one of four fixed package names, scans the installed packages for that
 * name, and starts its launch intent in a new task. When a callback is given, it receives one of
 * four replies: an empty success, launch failure, not installed, or bad parameters.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * 启动第三方应用
 */
public class OpenActivityHandler extends BaseHandler {
    /**
     * True when this app's package name contains "stg". It is computed once per instance and
     * selects which pair of target package names handler compares against.
     */
    private final boolean stg;

    public OpenActivityHandler(Context context) {
        super(context);
        stg = context.getPackageName().contains("stg");
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();

        if (json != null) {
            // Only 1 and 2 map to a target, so any other value leaves pName null and ends in the
            // not-installed reply. A missing platformType key makes get return null, and getAsInt
            // then throws.
            int platformType = json.get("platformType").getAsInt();

            PackageManager packageManager = getContext().getPackageManager();// 获取packagemanager
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
            String pName = null;
            // Each pass compares one installed package with the single name picked by platformType
            // and stg. The break below ends the scan at the first match.
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (platformType == 1) {
                    if (stg) {
                        if (pn.equals("com.shscce.psystg")) {
                            pName = pn;
                        }
                    } else {
                        if (pn.equals("com.shscce.psy")) {
                            pName = pn;
                        }
                    }
                } else if (platformType == 2) {
                    if (stg) {
                        if (pn.equals("com.shscce.jsystg")) {
                            pName = pn;
                        }
                    } else {
                        if (pn.equals("com.shscce.jsy")) {
                            pName = pn;
                        }
                    }
                }
                if (pName != null) {
                    break;
                }
            }
            if (pName != null) {
                // A package can be installed and still have no launcher activity. In that case
                // this returns null and the launch-failure reply is sent instead.
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(pName);
                if (intent != null) {
                    // NEW_TASK is needed because startActivity is called on a Context that need
                    // not be an Activity.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    if (function != null)
                        function.onCallBack(getResult(null));
                } else {
                    if (function != null)
                        function.onCallBack(getResult(CODE_BAD_REQUEST, "指定应用启动失败"));
                }
            } else {
                if (function != null)
                    function.onCallBack(getResult(CODE_BAD_REQUEST, "指定应用未安装"));
            }
        } else {
            if (function != null)
                function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }
}
