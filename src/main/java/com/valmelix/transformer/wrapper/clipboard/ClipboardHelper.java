package com.valmelix.transformer.wrapper.clipboard;

import android.content.ClipData;

import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.logger.Logger;

/**
 * The clipboard policy and the app's protected clips. The policy comes from LockSmith's app config
 * (as AppConfigCache last loaded it) and is read again on every call; a missing or unknown mode
 * gives the safe default, inappconnect with the marker.
 */
public final class ClipboardHelper {

    public enum ClipboardMode { allow, inappconnect, appconnect }

    public static final class ClipboardConfig {
        public final ClipboardMode mode;
        /** Whether the system clipboard gets MARKER_TEXT in place of a protected clip. */
        public final boolean markerEnabled;

        public ClipboardConfig(ClipboardMode mode, boolean markerEnabled) {
            this.mode = mode;
            this.markerEnabled = markerEnabled;
        }

        @Override
        public String toString() {
            return "ClipboardConfig{mode=" + mode + ", markerEnabled=" + markerEnabled + "}";
        }
    }

    /** App config keys LockSmith sends the policy under. */
    static final String KEY_MODE = "MI_CLIPBOARD_MODE";
    static final String KEY_MARKER = "MI_CLIPBOARD_MARKER";

    /** What other apps find on the system clipboard in place of a protected clip. */
    public static final String MARKER_TEXT = "This content was copied in a protected app and can only be pasted in one.";

    private static final String TAG = "FPClipboardHelper";
    private static final ClipboardHelper INSTANCE = new ClipboardHelper();

    private volatile ClipData inAppClip;
    private volatile ClipData appClip;

    private ClipboardHelper() {
    }

    public static ClipboardHelper getInstance() {
        return INSTANCE;
    }

    public static ClipboardConfig getConfig() {
        String mode = AppConfigCache.getValue(KEY_MODE);
        String marker = AppConfigCache.getValue(KEY_MARKER);
        ClipboardMode parsed = ClipboardMode.inappconnect;
        if (mode != null) {
            try {
                parsed = ClipboardMode.valueOf(mode.trim().toLowerCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "Unknown clipboard mode " + mode + ", using " + parsed);
            }
        }
        return new ClipboardConfig(parsed, marker == null || !"false".equalsIgnoreCase(marker.trim()));
    }

    public static void log(String tag, String msg) {
        Logger.d(tag, msg);
    }

    /** The clip kept in inappconnect mode. */
    public ClipData getInAppClipData() {
        return inAppClip;
    }

    public void setInAppClipData(ClipData clip) {
        inAppClip = clip;
    }

    /** The clip kept in appconnect mode. */
    public ClipData getAppClipData() {
        return appClip;
    }

    public void setAppClipData(ClipData clip) {
        appClip = clip;
    }

    public void clearAppClipData() {
        appClip = null;
    }
}
