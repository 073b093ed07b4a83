// Stand-in for Titanium's org.appcelerator.kroll.KrollProxy: a native object the JavaScript side
// holds, with its peer object and the event listeners the JavaScript side added.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KrollProxy {
    private final KrollObject krollObject = new KrollObject(this);
    private final Map<String, List<KrollFunction>> listeners = new HashMap<>();

    public KrollObject getKrollObject() {
        return krollObject;
    }

    public void addEventListener(String event, KrollFunction listener) {
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    /** Calls the event's listeners at once; true when one was there. */
    public boolean fireSyncEvent(String event, Object data) {
        List<KrollFunction> list = listeners.get(event);
        if (list == null || list.isEmpty()) {
            return false;
        }
        HashMap<String, Object> args = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                args.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        args.put("type", event);
        args.put("source", this);
        for (KrollFunction f : new ArrayList<>(list)) {
            f.call(krollObject, args);
        }
        return true;
    }
}
