// Stand-in for Titanium's org.appcelerator.titanium.TiApplication: the Application that keeps the
// app info, the instance, the root activity and the current Titanium activity (no JavaScript).
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.Log;

public abstract class TiApplication extends Application {
    private static final String TAG = "TiApplication";
    private static WeakReference<TiApplication> instance = new WeakReference<>(null);

    protected ITiAppInfo appInfo;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private WeakReference<TiRootActivity> rootActivity = new WeakReference<>(null);
    private boolean restartPending;
    private boolean started;

    public TiApplication() {
        instance = new WeakReference<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<>(this);
    }

    /** Publishes the app info the subclass set in appInfo. */
    public void postAppInfo() {
        if (appInfo == null) {
            throw new IllegalStateException("appInfo not set");
        }
        Log.i(TAG, "Titanium app " + appInfo.getId() + " " + appInfo.getVersion() + " (" + appInfo.getDeployType() + ")");
    }

    /** Ends the start; the runtime must have been initialised before. */
    public void postOnCreate() {
        if (KrollRuntime.getInstance() == null) {
            throw new IllegalStateException("KrollRuntime not initialised");
        }
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public ITiAppInfo getAppInfo() {
        return appInfo;
    }

    /** Called by the root activity when it is created. */
    public abstract void verifyCustomModules(TiRootActivity rootActivity);

    public static TiApplication getInstance() {
        return instance.get();
    }

    public static Activity getAppCurrentActivity() {
        TiApplication app = getInstance();
        return app == null ? null : app.getCurrentActivity();
    }

    public static Activity getAppRootOrCurrentActivity() {
        TiApplication app = getInstance();
        if (app == null) {
            return null;
        }
        Activity root = app.getRootActivity();
        return root != null ? root : app.getCurrentActivity();
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    void clearCurrentActivity(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    public TiRootActivity getRootActivity() {
        return rootActivity.get();
    }

    void setRootActivity(TiRootActivity activity) {
        rootActivity = new WeakReference<>(activity);
    }

    /**
     * This stub always returns false, because nothing in it sets restartPending; in Titanium the
     * flag turns true once a restart of the application has been scheduled.
     */
    public boolean isRestartPending() {
        return restartPending;
    }
}
