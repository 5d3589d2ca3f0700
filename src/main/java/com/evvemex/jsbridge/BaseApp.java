package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evvemex.jsbridge.im.IMPresenter;

import java.util.LinkedList;

/**
 * The application: keeps the stack of live activities, oldest first, and starts the IM layer.
 */
public class BaseApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static BaseApp app;

    private final LinkedList<Activity> stack = new LinkedList<>();

    public static BaseApp getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(this);
        IMPresenter.getInstance().init(this);
    }

    public LinkedList<Activity> getStack() {
        return stack;
    }

    public Activity getTopActivity() {
        return stack.isEmpty() ? null : stack.getLast();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
