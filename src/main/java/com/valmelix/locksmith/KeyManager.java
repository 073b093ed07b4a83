package com.valmelix.locksmith;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.valmelix.logger.Logger;

/**
 * The app's key from LockSmith, and the holds on it. An activity holds the key while it works
 * with it: holds are counted, so nested wrapped levels each take and drop their own; an extra
 * release is harmless. Without a key, an acquire that may prompt starts LockSmith's unlock prompt
 * (request 0xff01); the key comes from LockSmith once the prompt has been answered.
 */
public class KeyManager {
    public static final KeyManager instance = new KeyManager();
    static final String TAG = "KeyManager";

    private static byte[] key;
    private static int holds;
    private static boolean promptPending;
    private static long lastActivity = SystemClock.elapsedRealtime();

    protected KeyManager() {
    }

    /** The app's key, asking LockSmith for it when none is cached and ask is set; null if none. */
    public static synchronized byte[] getKey(boolean ask) {
        if (key == null && ask) {
            key = queryKey();
        }
        return key;
    }

    public static boolean acquireKey(Activity activity) {
        return acquireKey(activity, false);
    }

    /** Takes a hold when the key is there; else, asked to prompt, starts the unlock prompt once. */
    public static boolean acquireKey(Activity activity, boolean prompt) {
        synchronized (KeyManager.class) {
            if (getKey(true) != null) {
                holds++;
                lastActivity = SystemClock.elapsedRealtime();
                return true;
            }
            if (!prompt || activity == null || promptPending) {
                return false;
            }
            promptPending = true;
        }
        Intent intent = new Intent().setClassName(LockSmithWrapper.LOCKSMITH_PACKAGE, LockSmithWrapper.LOCKSMITH_PACKAGE + ".UnlockActivity")
                .putExtra("package", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, LockSmithWrapper.PROMPT_REQUEST);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "LockSmith's unlock prompt is not there");
            promptDone();
        }
        return false;
    }

    public static synchronized void release() {
        if (holds > 0) {
            holds--;
        }
    }

    /** Records user activity: the key is kept while the user works. */
    public static synchronized void notifyUserInteraction() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public static void onKeepScreenOnChanged() {
        notifyUserInteraction();
    }

    static synchronized void promptDone() {
        promptPending = false;
    }

    static synchronized void forgetKey() {
        key = null;
        holds = 0;
    }

    /** No hold is taken and the user has been idle for at least timeoutMs. */
    static synchronized boolean isIdle(long timeoutMs) {
        return holds == 0 && SystemClock.elapsedRealtime() - lastActivity >= timeoutMs;
    }

    private static byte[] queryKey() {
        Context context = LockSmithWrapper.appContext;
        if (context == null) {
            return null;
        }
        try (Cursor c = context.getContentResolver().query(LockSmithWrapper.KEY_URI, new String[] {context.getPackageName()}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getBlob(0);
            }
        } catch (RuntimeException e) {
            Logger.w(TAG, "LockSmith gave no key: " + e);
        }
        return null;
    }
}
