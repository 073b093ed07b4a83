package com.valmelix.locksmith;

import android.app.Activity;

import java.util.WeakHashMap;

/**
 * Brackets an activity's wrapped onCreate. The wrapped levels of one activity nest (a subclass's
 * gate calls its superclass's gate), so only the outermost level applies the window flags.
 */
public final class ActivityHooks {
    private static final WeakHashMap<Activity, Integer> depth = new WeakHashMap<>();

    private ActivityHooks() {
    }

    public static synchronized void enter(Activity activity) {
        Integer d = depth.get(activity);
        depth.put(activity, d == null ? 1 : d + 1);
    }

    public static synchronized void afterCreate(Activity activity) {
        Integer d = depth.get(activity);
        if (d == null || d <= 1) {
            depth.remove(activity);
        } else {
            depth.put(activity, d - 1);
        }
    }

    public static synchronized boolean shouldApplyWindowFlags(Activity activity) {
        Integer d = depth.get(activity);
        return d == null || d <= 1;
    }
}
