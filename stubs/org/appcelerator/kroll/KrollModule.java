// Stand-in for Titanium's org.appcelerator.kroll.KrollModule: the base of native modules, keeping
// the custom module infos the application registers (one per module id).
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KrollModule extends KrollProxy {
    private static final Map<String, KrollModuleInfo> customModuleInfos = new LinkedHashMap<>();

    public KrollModule() {
    }

    public static void addCustomModuleInfo(KrollModuleInfo info) {
        synchronized (customModuleInfos) {
            customModuleInfos.put(info.getId(), info);
        }
    }

    public static List<KrollModuleInfo> getCustomModuleInfoList() {
        synchronized (customModuleInfos) {
            return new ArrayList<>(customModuleInfos.values());
        }
    }
}
