// Stand-in for Titanium's org.appcelerator.kroll.common.TiConfig: the debug-log switch.
package org.appcelerator.kroll.common;

public final class TiConfig {
    public static boolean LOGD = android.util.Log.isLoggable("TiAPI", android.util.Log.DEBUG);

    private TiConfig() {
    }
}
