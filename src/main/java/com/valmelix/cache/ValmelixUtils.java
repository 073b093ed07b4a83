package com.valmelix.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.StaticWrappers;
import com.valmelix.transformer.wrapper.WrapperPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** Preference plumbing through the platform's hidden PreferenceManager members, and caller checks. */
public final class ValmelixUtils {
    private static final String TAG = "ValmelixUtils";

    private ValmelixUtils() {
    }

    /** A PreferenceManager for the context through its hidden constructor; null if it can't be made. */
    public static PreferenceManager createPreferenceManager(Context context) {
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Context.class);
            c.setAccessible(true);
            return c.newInstance(context);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.e(TAG, "Can't create PreferenceManager", e);
            return null;
        }
    }

    /**
     * Points the manager at the app's default preferences as the wrapper hands them out (renamed,
     * and encrypted where the wrapper encrypts them).
     */
    public static void injectPreferences(PreferenceManager pm, Context context) {
        if (pm == null) {
            return;
        }
        String name = WrapperPreferences.getPrefsName(context);
        pm.setSharedPreferencesName(name);
        pm.setSharedPreferencesMode(WrapperPreferences.getPrefsMode());
        SharedPreferences sp = StaticWrappers.getSharedPreferencesWrapped(context, name, WrapperPreferences.getPrefsMode());
        try {
            Field f = PreferenceManager.class.getDeclaredField("mSharedPreferences");
            f.setAccessible(true);
            f.set(pm, sp);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.w(TAG, "Can't inject preferences: " + e);
        }
    }

    /** Whether a class whose name starts with classPrefix is on the calling thread's stack. */
    public static boolean isCallerFrom(String classPrefix) {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().startsWith(classPrefix)) {
                return true;
            }
        }
        return false;
    }
}
