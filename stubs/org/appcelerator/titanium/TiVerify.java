// Stand-in for Titanium's org.appcelerator.titanium.TiVerify (its native, networked module check):
// checks each registered custom module against the external modules the runtime holds.
package org.appcelerator.titanium;

import android.app.Activity;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.runtime.v8.V8Runtime;

public class TiVerify {
    private static final String TAG = "TiVerify";
    private final Activity activity;
    private final TiApplication app;

    public TiVerify(Activity activity, TiApplication app) {
        this.activity = activity;
        this.app = app;
    }

    public void verify() {
        KrollRuntime runtime = KrollRuntime.getInstance();
        for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
            boolean known = runtime instanceof V8Runtime
                && ((V8Runtime) runtime).getExternalModules().containsKey(info.getId());
            if (known) {
                Log.d(TAG, "verified module " + info.getId() + " " + info.getVersion() + " for " + activity.getLocalClassName());
            } else {
                Log.e(TAG, "module " + info.getId() + " is not loaded by the runtime of " + app.getPackageName());
            }
        }
    }
}
