// Stand-in for Titanium's org.appcelerator.kroll.KrollRuntime: keeps the one runtime the
// application starts (no JavaScript engine).
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {
    private static KrollRuntime instance;
    private Context context;

    /** Keeps the runtime, with the external modules it was given, as the process's runtime. */
    public static synchronized void init(Context context, KrollRuntime runtime) {
        runtime.context = context;
        instance = runtime;
        runtime.doInit();
    }

    public static synchronized KrollRuntime getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    protected abstract void doInit();
}
