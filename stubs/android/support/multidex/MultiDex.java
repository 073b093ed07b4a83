// Stand-in for the support library's android.support.multidex.MultiDex: on the JVM (and any
// platform with native multidex) every class is already reachable, so install only checks its input.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        android.util.Log.i("MultiDex", "install: nothing to extract, classes are loaded directly");
    }
}
