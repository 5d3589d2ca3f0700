/*
 * Static helpers over a Context: the Activity behind it, a long toast, and the app's own version
 * code and name. Both version readers go through packageInfo, which asks the PackageManager about
 * the context's own package.
 */
package com.evvemex.jsbridge.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Facts about the app and its contexts.
 */
public class Apps {

    /**
     * The Activity behind a context, unwrapping ContextWrappers, or null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Each pass unwraps one layer: a ContextThemeWrapper around an Activity returns that
        // Activity on the second pass, and a context that is not a wrapper ends the loop with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void longToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static int versionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String versionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes null, which the version readers turn into 0 or an empty
            // name.
            return null;
        }
    }
}
