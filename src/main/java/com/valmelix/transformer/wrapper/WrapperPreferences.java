/*
 * SharedPreferences that hold every entry in an in-memory map, filled once by the constructor from
 * a file read through FPFileInputStream. Each commit rewrites the whole file as one JSON object in
 * which every key maps to a two-element array of type tag and value. Editors collect changes
 * privately; commit merges them into the map under the preferences lock, saves, and only then
 * calls the listeners outside that lock.
 */
package com.valmelix.transformer.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * SharedPreferences kept in a file of the wrapper's file layer (so encrypted when the Java
 * encryption path is on): one JSON object, each value stored as [type, value].
 */
public class WrapperPreferences implements SharedPreferences {
    private static final String TAG = "WrapperPreferences";
    private final FPFile file;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();

    public WrapperPreferences(Context ctx, String name, int mode) {
        // The mode argument is not used. For the name "settings" the file is
        // "<dataDir>/shared_prefs/settings.wp".
        file = new FPFile(new File(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"), name + ".wp"));
        load();
    }

    /** The platform's name for the app's default preferences. */
    public static String getPrefsName(Context ctx) {
        return ctx.getPackageName() + "_preferences";
    }

    public static int getPrefsMode() {
        return Context.MODE_PRIVATE;
    }

    private synchronized void load() {
        if (!file.exists()) {
            return;
        }
        // Read and parse failures are logged, not thrown, so the preferences still open; entries
        // put into the map before a failure stay there.
        try (InputStream in = new FPFileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reading stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String key = it.next();
                JSONArray entry = json.getJSONArray(key);
                values.put(key, fromJson(entry.getString(0), entry.get(1)));
            }
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "Can't read preferences " + file, e);
        }
    }

    /**
     * JSON parsing may give an Integer for a stored long, so numbers are converted by tag: ["l",
     * 5] parses 5 as an Integer and longValue() gives 5L. Any unknown tag, including "s", is read
     * as a String.
     */
    private static Object fromJson(String type, Object v) throws JSONException {
        switch (type) {
            case "i": return ((Number) v).intValue();
            case "l": return ((Number) v).longValue();
            case "f": return ((Number) v).floatValue();
            case "b": return (Boolean) v;
            case "set":
                Set<String> set = new HashSet<>();
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) {
                    set.add(a.getString(i));
                }
                return set;
            default: return (String) v;
        }
    }

    private synchronized boolean save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                // The tag comes from the runtime class of the value, and any other class is tagged
                // "s". For example 3L is written as ["l",3] and true as ["b",true].
                String type = v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Float ? "f"
                        : v instanceof Boolean ? "b" : v instanceof Set ? "set" : "s";
                // A set is written as a JSON array of its strings, which fromJson turns back into
                // a new HashSet.
                json.put(e.getKey(), new JSONArray().put(type).put(v instanceof Set ? new JSONArray((Set<?>) v) : v));
            }
            // The parent directory must exist before the output stream can create the file.
            StaticWrappers.ensureDirectory(file.getParentFile());
            try (OutputStream out = new RandomFileOutputStream(file, false)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "Can't write preferences " + file, e);
            return false;
        }
    }

    /**
     * Returns a copy of the map, so later commits do not change it; the sets inside are the same
     * objects.
     */
    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    /**
     * No null is ever stored, since null puts and removals delete the key, so containsKey alone
     * decides between the stored value and the default.
     */
    private synchronized Object get(String key, Object defValue) { return values.containsKey(key) ? values.get(key) : defValue; }
    @Override public String getString(String key, String defValue) { return (String) get(key, defValue); }
    @SuppressWarnings("unchecked")
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return (Set<String>) get(key, defValues); }
    /**
     * A key stored under another type throws ClassCastException here, because the stored object is
     * cast before unboxing.
     */
    @Override public int getInt(String key, int defValue) { return (Integer) get(key, defValue); }
    @Override public long getLong(String key, long defValue) { return (Long) get(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return (Float) get(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return (Boolean) get(key, defValue); }
    @Override public synchronized boolean contains(String key) { return values.containsKey(key); }
    @Override public Editor edit() { return new WrapperEditor(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.add(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.remove(l); }

    private class WrapperEditor implements Editor {
        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear;

        @Override public Editor putString(String key, String value) { return put(key, value); }
        /**
         * The set is copied so that changes the caller makes after the put do not reach the stored
         * value.
         */
        @Override public Editor putStringSet(String key, Set<String> values) { return put(key, values == null ? null : new HashSet<>(values)); }
        @Override public Editor putInt(String key, int value) { return put(key, value); }
        @Override public Editor putLong(String key, long value) { return put(key, value); }
        @Override public Editor putFloat(String key, float value) { return put(key, value); }
        @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
        /**
         * Removal is recorded by putting the editor itself as a marker value; put does the same
         * for a null value, which commit treats as a removal.
         */
        @Override public Editor remove(String key) { return put(key, this); }
        @Override public synchronized Editor clear() { clear = true; return this; }
        private synchronized Editor put(String key, Object value) { changes.put(key, value == null ? this : value); return this; }

        @Override
        public boolean commit() {
            boolean saved;
            // The lock order is always preferences then editor. Saving inside the preferences lock
            // keeps the file in step with the map when two editors commit at once.
            synchronized (WrapperPreferences.this) {
                synchronized (this) {
                    // The clear is applied before the puts, so puts made on the same editor
                    // survive it.
                    if (clear) {
                        values.clear();
                    }
                    for (Map.Entry<String, Object> e : changes.entrySet()) {
                        if (e.getValue() == this) {
                            values.remove(e.getKey());
                        } else {
                            values.put(e.getKey(), e.getValue());
                        }
                    }
                }
                saved = save();
            }
            // Listeners run after the lock is released, once per changed or removed key. They run
            // even when save failed, and a clear with no other changes calls none of them.
            for (String key : changes.keySet()) {
                for (OnSharedPreferenceChangeListener l : listeners) {
                    l.onSharedPreferenceChanged(WrapperPreferences.this, key);
                }
            }
            return saved;
        }

        /**
         * The file is written on the calling thread, as in commit, and the result is dropped.
         */
        @Override public void apply() { commit(); }
    }
}
