// Stand-in for Titanium's org.appcelerator.titanium.TiBaseActivity: the base of Titanium's
// activities on the support chain; runs activity results and permission results back to the
// handlers and JavaScript callbacks the modules registered.
package org.appcelerator.titanium;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.proxy.ActivityProxy;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public abstract class TiBaseActivity extends AppCompatActivity implements TiActivitySupport {
    private static final Map<Integer, Object[]> permissionCallbacks = new HashMap<>();
    private final Map<Integer, TiActivityResultHandler> resultHandlers = new HashMap<>();
    private ActivityProxy activityProxy;

    public TiApplication getTiApp() {
        return (TiApplication) getApplication();
    }

    public ActivityProxy getActivityProxy() {
        return activityProxy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityProxy = new ActivityProxy(this);
        getTiApp().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getTiApp().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Titanium's onDestroy also calls fireOnDestroy, which tells the JavaScript side, but this
        // one does not.
        super.onDestroy();
        getTiApp().clearCurrentActivity(this);
    }

    /** Tells the JavaScript side the activity goes away. */
    protected void fireOnDestroy() {
        if (activityProxy != null) {
            activityProxy.fireSyncEvent("destroy", null);
        }
    }

    public static void registerPermissionRequestCallback(Integer requestCode, KrollFunction callback, KrollObject context) {
        synchronized (permissionCallbacks) {
            if (callback == null) {
                permissionCallbacks.remove(requestCode);
            } else {
                permissionCallbacks.put(requestCode, new Object[]{callback, context});
            }
        }
    }

    /** Answers the callback registered for the request with {success, code, requestCode[, error]}. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object[] entry;
        synchronized (permissionCallbacks) {
            entry = permissionCallbacks.remove(requestCode);
        }
        if (entry == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        KrollDict response = new KrollDict();
        response.put("success", granted);
        response.put("code", granted ? 0 : -1);
        response.put("requestCode", requestCode);
        if (!granted) {
            response.put("error", "One or more permissions were denied");
        }
        ((KrollFunction) entry[0]).callAsync((KrollObject) entry[1], response);
    }

    @Override
    public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
        resultHandlers.put(code, handler);
        try {
            startActivityForResult(intent, code);
        } catch (RuntimeException e) {
            resultHandlers.remove(code);
            handler.onError(this, code, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TiActivityResultHandler handler = resultHandlers.remove(requestCode);
        if (handler != null) {
            handler.onResult(this, requestCode, resultCode, data);
        }
    }
}
