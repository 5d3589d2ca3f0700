// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), a library no registry serves: it asks
// Android for runtime permissions and hands Android's answer on as RxJava Observables.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

/**
 * Asks through the activity's ActivityResultRegistry, so the answer comes back with the activity's
 * onRequestPermissionsResult. Permissions already held are not asked again. Once Android has
 * answered, each permission is reported as Android now holds it.
 */
public class RxPermissions {

    private static final AtomicInteger KEYS = new AtomicInteger();
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits once: true only when every permission is granted.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /**
     * Emits one Permission for all the names, then completes: granted only when every one is, and
     * a rationale to show when any refused one has it.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.create(emitter -> ask(permissions, () -> {
            boolean granted = true;
            boolean rationale = false;
            for (String name : permissions) {
                boolean held = granted(name);
                granted &= held;
                rationale |= !held && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, name);
            }
            emitter.onNext(new Permission(TextUtils.join(", ", permissions), granted, rationale));
            emitter.onComplete();
        }));
    }

    private boolean granted(String name) {
        return ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED;
    }

    private void ask(String[] permissions, Runnable answered) {
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            if (!granted(name)) {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            answered.run();
            return;
        }
        if (!(mActivity instanceof ComponentActivity)) {
            throw new IllegalStateException("RxPermissions needs a ComponentActivity to hear Android's answer");
        }
        List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
        launcher.add(((ComponentActivity) mActivity).getActivityResultRegistry().register(
                "rxpermissions_" + KEYS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.get(0).unregister();
                    answered.run();
                }));
        launcher.get(0).launch(missing.toArray(new String[0]));
    }
}
