/*
 * Wraps Window.addFlags, clearFlags and setFlags. On API levels from HONEYCOMB upward, while
 * LockSmithWrapper.isAccessAllowed() is true, FLAG_SECURE is forced on by add and set and left out
 * of any clear. KeyManager is told whenever the change touches FLAG_KEEP_SCREEN_ON.
 */
package com.valmelix.transformer.wrapper;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.valmelix.locksmith.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;

public final class WindowFlags {

    private WindowFlags() {
    }

    public static void addWindowFlags(Window window, int flags) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE is added to whatever the caller asked for, so the window stays secure.
            flags = LockSmithWrapper.isAccessAllowed() ? flags | WindowManager.LayoutParams.FLAG_SECURE : flags;
            window.addFlags(flags);
        } else {
            window.addFlags(flags);
        }

        if ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            KeyManager.instance.onKeepScreenOnChanged();
        }
    }

    public static void clearWindowFlags(Window window, int flags) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE is removed from the request, so a clear cannot turn it off. Example:
            // clearing FLAG_SECURE|FLAG_KEEP_SCREEN_ON clears only FLAG_KEEP_SCREEN_ON, and
            // KeyManager is notified.
            flags = LockSmithWrapper.isAccessAllowed() ? flags & ~WindowManager.LayoutParams.FLAG_SECURE : flags;
            window.clearFlags(flags);
        } else {
            window.clearFlags(flags);
        }

        if ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            KeyManager.instance.onKeepScreenOnChanged();
        }
    }

    public static void setWindowFlags(Window window, int flags, int mask) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flags = LockSmithWrapper.isAccessAllowed() ? flags | WindowManager.LayoutParams.FLAG_SECURE : flags;
            // The mask must also include FLAG_SECURE, or Window.setFlags would ignore that bit.
            // Example: setWindowFlags(w, 0, FLAG_FULLSCREEN) clears fullscreen and sets
            // FLAG_SECURE.
            mask = LockSmithWrapper.isAccessAllowed() ? mask | WindowManager.LayoutParams.FLAG_SECURE : mask;
            window.setFlags(flags, mask);
        } else {
            window.setFlags(flags, mask);
        }

        // The mask tells which bits change, so a cleared FLAG_KEEP_SCREEN_ON counts too.
        if ((mask & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            KeyManager.instance.onKeepScreenOnChanged();
        }
    }

}
