/*
 * Stands in for the platform ClipboardManager as one shared instance and sends every read, write
 * and clear through the mode returned by ClipboardHelper.getConfig(). In allow mode, calls pass
 * straight to the delegate. In inappconnect and appconnect, the real content is kept in
 * ClipboardHelper's in-app or app store. If the marker is enabled, the delegate's clipboard only
 * receives MARKER_TEXT, and later reads use it to tell whether the stored data or the delegate's
 * own clip is current. The config is fetched on each call, so a mode change applies from the next
 * call. Writes and clears notify the registered listeners, and so does each broadcast caught by
 * the receiver registered with the first listener.
 */
package com.valmelix.transformer.wrapper.clipboard;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;

import com.valmelix.locksmith.LockSmithWrapper;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClipboardManagerWrapper extends ClipboardManager {

    public static final String SERVICE_NAME = Context.CLIPBOARD_SERVICE;

    /**
     * Built lazily by getInstance and left null if construction throws, so getInstance can return
     * null and will try again on its next call.
     */
    private static ClipboardManagerWrapper instance;
    /**
     * Read and written only while holding the listeners lock; it becomes true once the broadcast
     * receiver has been registered.
     */
    private static boolean receiverRegistered = false;
    /**
     * Static, so every caller in the process shares one list; it is also the lock that guards
     * receiverRegistered.
     */
    private static final ArrayList<OnPrimaryClipChangedListener> listeners = new ArrayList<>();
    private static final String TAG = "FPClipboardManager";

    /**
     * Target of every allow-mode call, and of the marker reads and writes in the two connect
     * modes.
     */
    private ClipboardManager delegate;

    /**
     * Later calls return the first instance and ignore their own context and delegate.
     */
    public static ClipboardManagerWrapper getInstance(Context context, ClipboardManager delegate) {
        if(instance == null) {
            // ClipboardManager's only constructor takes a context and a handler, and throws where
            // the system has no clipboard service; then there is no wrapper either.
            try {
                instance = new ClipboardManagerWrapper(context, new Handler(Looper.getMainLooper()), delegate);
            }
            catch (ServiceManager.ServiceNotFoundException e) {
                ClipboardHelper.log(TAG, "No clipboard service: " + e);
            }
        }
        return instance;
    }

    /**
     * Passes context and handler to the platform constructor, while the overridden clipboard calls
     * below go to delegate instead.
     */
    public ClipboardManagerWrapper(Context context, Handler handler, ClipboardManager delegate) throws ServiceManager.ServiceNotFoundException {
        super(context, handler);
        this.delegate = delegate;
    }

    /**
     * Example: in appconnect with the marker on, if the delegate's first item text equals
     * MARKER_TEXT, the app store's clip is returned. If another app has copied text since, that
     * text comes back instead. With the marker off, the delegate is not read at all.
     */
    private ClipData getClipboardData() {
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();
        ClipboardHelper.log(TAG, "getClipboardData() config=" + config);
        ClipData result;
        switch (config.mode) {
            case allow:
                /**
                 * Allow the integrated app to read/write to the Android Clipboard
                 */
                result = delegate.getPrimaryClip();
                break;

            case inappconnect:
                /**
                 * When the marker is enabled and found on the Android clipboard, the last write
                 * came from this wrapper, so the stored data is returned. Anything else found on
                 * the Android clipboard is returned as it is.
                 */
                if(config.markerEnabled) {
                    ClipData curClip = delegate.getPrimaryClip();
                    if(isMarkerClip(curClip)) {
                        result = ClipboardHelper.getInstance().getInAppClipData();
                    }
                    else {
                        result = curClip;
                    }
                }
                else {
                    result = ClipboardHelper.getInstance().getInAppClipData();
                }
                break;

            case appconnect:
                /**
                 * Same as above, using the app clip data.
                 */
                if(config.markerEnabled) {
                    ClipData curClip = delegate.getPrimaryClip();
                    if(isMarkerClip(curClip)) {
                        result = ClipboardHelper.getInstance().getAppClipData();
                    }
                    else {
                        result = curClip;
                    }
                }
                else {
                    result = ClipboardHelper.getInstance().getAppClipData();
                }
                break;

            default:
                // Any mode other than the three above fails the read with an exception rather than
                // returning null.
                throw new IllegalArgumentException("getClipboardData(): Unknown clipData mode: " + config.mode);
        }
        ClipboardHelper.log(TAG, "getClipboardData() " + result);
        return result;
    }

    /**
     * A null clip, an empty clip, or one whose first item has no text is never treated as a
     * marker.
     */
    private boolean isMarkerClip(ClipData clip) {
        if(clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item.getText();
            if(text != null && text.toString().equals(ClipboardHelper.MARKER_TEXT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the marker on, the marker is written to the delegate before the data is stored,
     * replacing whatever another app had placed there; in the connect modes clipData is stored as
     * given.
     */
    private void setClipboardData(ClipData clipData) {
        ClipboardHelper.log(TAG, "setClipboardData() " + clipData);
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();

        switch (config.mode) {
            case allow:
                delegate.setPrimaryClip(clipData);
                break;

            case inappconnect:
                if(config.markerEnabled) {
                    delegate.setPrimaryClip(ClipData.newPlainText(null, ClipboardHelper.MARKER_TEXT));
                }
                ClipboardHelper.getInstance().setInAppClipData(clipData);
                break;

            case appconnect:
                if(config.markerEnabled) {
                    delegate.setPrimaryClip(ClipData.newPlainText(null, ClipboardHelper.MARKER_TEXT));
                }
                ClipboardHelper.getInstance().setAppClipData(clipData);
                break;

            default:
                throw new IllegalArgumentException("setClipboardData(): Unknown clipData mode: " + config.mode);
        }
        // Listeners are notified once per write, whichever mode kept it.
        notifyListeners();
    }

    /**
     * In the connect modes a clear leaves the delegate uncleared. With the marker on, it writes
     * the marker instead, so the next read sees the marker and returns the emptied store rather
     * than an older clip from another app.
     */
    private void clearClipboardData() {
        ClipboardHelper.log(TAG, "clearClipboardData()");
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();

        switch (config.mode) {
            case allow:
                delegate.clearPrimaryClip();
                break;

            case inappconnect:
                if(config.markerEnabled) {
                    delegate.setPrimaryClip(ClipData.newPlainText(null, ClipboardHelper.MARKER_TEXT));
                }
                ClipboardHelper.getInstance().setInAppClipData(null);
                break;

            case appconnect:
                if(config.markerEnabled) {
                    delegate.setPrimaryClip(ClipData.newPlainText(null, ClipboardHelper.MARKER_TEXT));
                }
                ClipboardHelper.getInstance().clearAppClipData();
                break;

            default:
                throw new IllegalArgumentException("clearClipboardData(): Unknown clipData mode: " + config.mode);
        }
        notifyListeners();
    }

    @Override
    public ClipData getPrimaryClip() {
        ClipboardHelper.log(TAG, "Entering getPrimaryClip()");
        return getClipboardData();
    }

    @Override
    public void setPrimaryClip(ClipData clip) {
        ClipboardHelper.log(TAG, "Entering setPrimaryClip()");
        setClipboardData(clip);
    }

    @Override
    public void clearPrimaryClip() {
        ClipboardHelper.log(TAG, "Entering clearPrimaryClip()");
        clearClipboardData();
    }

    @Override
    public boolean hasPrimaryClip() {
        boolean result = getClipboardData() != null;
        ClipboardHelper.log(TAG, "hasPrimaryClip() returning " + result);
        return result;
    }

    @Override
    public ClipDescription getPrimaryClipDescription() {
        ClipboardHelper.log(TAG, "Entering getPrimaryClipDescription()");
        if(getClipboardData() != null) {
            return getClipboardData().getDescription();
        }
        return null;
    }

    @Deprecated
    @Override
    public CharSequence getText() {
        ClipboardHelper.log(TAG, "Entering getText()");
        // Only the first item is used; coerceToText turns a URI or intent item into text, using
        // the context held in LockSmithWrapper.appContext.
        ClipData clip = getClipboardData();
        if(clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            CharSequence result = item.coerceToText(LockSmithWrapper.appContext);
            ClipboardHelper.log(TAG, "getText(): returning: " + result);
            return result;
        }
        return null;
    }

    @Deprecated
    @Override
    public void setText(CharSequence text) {
        ClipboardHelper.log(TAG, "Entering setText()");
        // Wrapped as an unlabelled plain-text clip, so it follows the same mode rules and listener
        // notification as setPrimaryClip.
        ClipData data = ClipData.newPlainText(null, text);
        setClipboardData(data);
    }

    @Deprecated
    @Override
    public boolean hasText() {
        ClipboardHelper.log(TAG, "Entering hasText()");
        // Unlike getText, which coerces, this counts only a first item with non-empty plain text,
        // so a clip holding only a URI gives false.
        boolean result = false;
        ClipData clip = getClipboardData();
        if(clip!=null) {
            if(clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                CharSequence text = item.getText();
                result = text != null && text.length() > 0;
            }
        }
        ClipboardHelper.log(TAG, "hasText(): Returning: " + result);
        return result;
    }

    @Override
    public void addPrimaryClipChangedListener(OnPrimaryClipChangedListener what) {
        synchronized(listeners) {
            // The receiver is registered once per process on the first listener and never
            // unregistered. Only senders holding the given permission can reach it; it is exported,
            // as the sender is the LockSmith app.
            if (!receiverRegistered) {
                ClipChangedReceiver clipChangedReceiver = new ClipChangedReceiver();
                LockSmithWrapper.appContext.registerReceiver(clipChangedReceiver,
                        new IntentFilter("com.valmelix.locksmith.CLIPBOARD_CHANGED"),
                        "com.valmelix.locksmith.permission.ACCESS_KEY", null, Context.RECEIVER_EXPORTED);
                receiverRegistered = true;
            }
            // The same listener added twice is kept twice and called twice per change, while
            // remove drops only one occurrence.
            listeners.add(what);
        }
    }

    @Override
    public void removePrimaryClipChangedListener(OnPrimaryClipChangedListener what) {
        synchronized (listeners) {
            listeners.remove(what);
        }
    }

    @Deprecated
    protected static void notifyListeners() {
        // Static, so local writes and received broadcasts share it; callbacks run on whichever
        // thread called, which is the main thread when the receiver triggers them.
        synchronized (listeners) {
            // Callbacks run while the lock is held, over a copy of the list, so a listener may add
            // or remove listeners from inside its callback.
            Iterator<OnPrimaryClipChangedListener> it = new ArrayList<>(listeners).iterator();
            while (it.hasNext()) {
                it.next().onPrimaryClipChanged();
            }
        }
    }

    @Deprecated
    private static class ClipChangedReceiver extends BroadcastReceiver {
        public ClipChangedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored: every broadcast that matches notifies all current
            // listeners.
            ClipboardManagerWrapper.notifyListeners();
        }
    }
}
