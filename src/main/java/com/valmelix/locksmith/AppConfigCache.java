/*
 * Keeps a map of configuration strings read from a content provider and swaps it in atomically, so
 * readers see either the old map or the new one whole. refresh() builds the map in two queries:
 * first the keyboard keys returned for the locksmith package, then the rows returned for the app's
 * own package, which replace entries under the same exact key. Accessors read through getCache,
 * which gives an empty map before the first refresh. The enabled and configLoaded flags are
 * guarded by the class lock, not by the atomic reference.
 */
package com.valmelix.locksmith;

import android.database.Cursor;

import com.valmelix.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Retrieves and caches the app's configuration.
 */
public final class AppConfigCache
{
    public static final String LOG_TAG = "AppConfig";
    
    private static boolean enabled = true;
    private static boolean configLoaded = false;
    /**
     * Null until the first refresh.
     */
    private static final AtomicReference<HashMap<String, String>> cache = new AtomicReference<>();
    
    private static final String KEY_DISABLE_CUSTOM_KEYBOARD = "MI_DISABLE_CUSTOM_KEYBOARD";
    private static final String KEY_CUSTOM_KEYBOARD_WHITELIST = "MI_CUSTOM_KEYBOARD_WHITELIST";
    private static final String KEY_ENABLE_TLS_FALLBACK = "MI_AC_ENABLE_TLS_FALLBACK";
    
    private AppConfigCache()
    {
        /* this constructor will never be invoked */
    }
    
    /**
     * Refreshes the cache from the provider.
     */
    public static void refresh()
    {
        // The map is fully built before it is published, so no reader sees a partly filled map.
        cache.set(loadFromProvider());
    }
    
    /**
     * Gets the cached config.
     * 
     * @return                          the cached config, or an empty map if it
     *                                  hasn't been loaded yet
     */
    static HashMap<String, String> getCache()
    {
        final HashMap<String, String> cache = AppConfigCache.cache.get();
        // Once loaded, this is the shared cached map itself; before that, a new empty map on each
        // call.
        return (cache != null) ? cache : new HashMap<String, String>();
    }
    
    /**
     * Checks whether the keyboard has been disabled
     */
    public static boolean isCustomKeyboardDisabled()
    {
        final HashMap<String, String> config = getCache();
        for (final Map.Entry<String, String> entry : config.entrySet())
        {
            // Keys and values are compared ignoring case, so an entry under any casing with "TRUE"
            // or "True" disables the keyboard.
            if (entry.getKey().equalsIgnoreCase(KEY_DISABLE_CUSTOM_KEYBOARD) && entry.getValue().equalsIgnoreCase("true"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the entries of the custom keyboard whitelist.
     */
    public static HashSet<String> getCustomKeyboardWhitelist()
    {
        final HashMap<String, String> config = getCache();
        final HashSet<String> keyboardServiceList = new HashSet<String>();
        for (final Map.Entry<String, String> entry : config.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(KEY_CUSTOM_KEYBOARD_WHITELIST))
            {
                // Splits on runs of semicolons, commas and whitespace: "a.b, c.d;e.f" gives
                // {"a.b", "c.d", "e.f"}. A value starting with a separator also yields an empty
                // string.
                keyboardServiceList.addAll(Arrays.asList(entry.getValue().split("[;,\\s]+")));
                break;
            }
        }
        return keyboardServiceList;
    }

    /**
     * Returns whether the app supports TLS fallback.
     * 
     * @return          {@code true} if the app supports TLS fallback
     */
    public static boolean isTlsFallbackEnabled()
    {
        final HashMap<String, String> config = getCache();
        // Unlike the keyboard checks, this is an exact-key lookup; calling equalsIgnoreCase on the
        // literal makes a missing key give false.
        if ("yes".equalsIgnoreCase(config.get(KEY_ENABLE_TLS_FALLBACK)))
        {
            return true;
        }
        return false;
    }

    /**
     * Gets one cached config value (exact key), or null.
     */
    public static String getValue(String key)
    {
        // Case-sensitive lookup; also null before the first refresh.
        return getCache().get(key);
    }

    private static HashMap<String, String> loadFromProvider()
    {
        // The package name is passed as the selection argument; which rows come back is up to the
        // provider.
        Cursor cursor = LockSmithWrapper.appContext.getContentResolver().query(LockSmithWrapper.APP_CONFIG_URI, new String[] { LockSmithWrapper.appContext.getPackageName() }, null, null, null);
        final HashMap<String, String> providerCache = new HashMap<String, String>();
        // Loaded first so that the app's own rows under the same exact key overwrite these.
        loadKeyboardSettings(providerCache);
        if (cursor != null)
        {
            // The flags change only when the provider answered.
            setEnabled(true);
            // Set before any row is read, so an empty cursor still counts as loaded.
            setConfigLoaded(true);
            try
            {
                final int keyColumn = cursor.getColumnIndex("key");
                final int valueColumn = cursor.getColumnIndex("value");
                // moveToFirst returns false on an empty cursor, so the loop body never runs.
                for (boolean success = cursor.moveToFirst(); success; success = cursor.moveToNext())
                {
                    final String key = cursor.getString(keyColumn);
                    // Rows with a null key are dropped; null values are kept.
                    if (key != null)
                    {
                        providerCache.put(key, cursor.getString(valueColumn));
                    }
                }
            }
            finally
            {
                // Runs even if reading a row throws, so the cursor is always closed.
                cursor.close();
            }
        }
        else
        {
            Logger.w(LOG_TAG, "Did not receive app config from SAM.");
        }
        return providerCache;
    }
    
    private static void loadKeyboardSettings(final HashMap<String, String> providerCache)
    {
        Cursor cursor = LockSmithWrapper.appContext.getContentResolver().query(LockSmithWrapper.APP_CONFIG_URI, new String[] { "com.valmelix.locksmith" }, null, null, null);
        if (cursor != null)
        {
            try
            {
                final int keyColumn = cursor.getColumnIndex("key");
                final int valueColumn = cursor.getColumnIndex("value");
                for (boolean success = cursor.moveToFirst(); success; success = cursor.moveToNext())
                {
                    final String key = cursor.getString(keyColumn);
                    if (key == null)
                    {
                        continue;
                    }
                    // Only the two keyboard keys are taken from this query, matched ignoring case
                    // but stored under the provider's casing.
                    if (key.equalsIgnoreCase(KEY_DISABLE_CUSTOM_KEYBOARD) || key.equalsIgnoreCase(KEY_CUSTOM_KEYBOARD_WHITELIST))
                    {
                        providerCache.put(key, cursor.getString(valueColumn));
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            // No keyboard entries are added, and the flags are left as they were.
            Logger.w(LOG_TAG, "Did not receive SAM's app config from SAM.");
        }
    }

    /**
     * Checks whether the enabled flag is set.
     * 
     * @return                  the synchronized enabled flag
     */
    public static synchronized boolean isEnabled()
    {
        return enabled;
    }

    public static synchronized void setEnabled(boolean enabled)
    {
        AppConfigCache.enabled = enabled;
    }

    static synchronized boolean isConfigLoaded()
    {
        return configLoaded;
    }

    static synchronized void setConfigLoaded(boolean configLoaded)
    {
        AppConfigCache.configLoaded = configLoaded;
    }
}
