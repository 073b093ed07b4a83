// Stand-in for Titanium's org.appcelerator.kroll.KrollDict: the dictionary JavaScript objects
// arrive in, with Titanium's converting getters.
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

public class KrollDict extends HashMap<String, Object> {
    public KrollDict() {
    }

    public KrollDict(Map<? extends String, ?> map) {
        super(map);
    }

    public boolean containsKeyAndNotNull(String key) {
        return get(key) != null;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** Numbers by their int value, strings parsed; null when absent. */
    public Integer getInt(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) Double.parseDouble(value.toString().trim());
    }
}
