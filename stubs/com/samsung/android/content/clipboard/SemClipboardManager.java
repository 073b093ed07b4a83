// Stand-in for Samsung's SEM SDK service com.samsung.android.content.clipboard.SemClipboardManager
// ("semclipboard"; device SDK, not to be had): an in-memory clipboard, newest clip first, with its
// event listeners, a paste filter and the clipboard dialog's showing state.
package com.samsung.android.content.clipboard;

import android.content.ClipData;
import android.content.Context;
import android.os.Process;
import android.os.RemoteException;
import android.sec.clipboard.IClipboardWorkingFormUiInterface;

import com.samsung.android.content.clipboard.data.SemClipData;
import com.samsung.android.content.clipboard.data.SemHtmlClipData;
import com.samsung.android.content.clipboard.data.SemIntentClipData;
import com.samsung.android.content.clipboard.data.SemTextClipData;
import com.samsung.android.content.clipboard.data.SemUriClipData;

import java.util.ArrayList;
import java.util.List;

public class SemClipboardManager {

    public interface OnPasteListener {
        void onPaste(SemClipData data);
    }

    public interface OnAddClipResultListener {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * Clips and listeners live in this one object, so two SemClipboardManager instances made with
     * new see separate clipboards, unlike the device's clipboard service, which every caller
     * reaches through the system and shares.
     */
    private final ArrayList<SemClipData> clips = new ArrayList<>();
    private final ArrayList<SemClipboardEventListener> listeners = new ArrayList<>();
    private int nextId;
    private int filterFormat;
    private OnPasteListener filter;
    private boolean showing;
    private IClipboardWorkingFormUiInterface workingFormUi;

    public SemClipboardManager() {
    }

    private static boolean matches(SemClipData clip, int format) {
        return clip != null && (format == 0 || clip.getClipType() == format);
    }

    /** Keeps the clip as the newest one and tells the listeners, unless silent. */
    private int store(SemClipData data, boolean notify) {
        if (data == null) {
            return 1;
        }
        ArrayList<SemClipboardEventListener> targets;
        synchronized (clips) {
            data.setClipId(String.valueOf(++nextId));
            clips.add(0, data);
            targets = new ArrayList<>(listeners);
        }
        if (notify) {
            for (SemClipboardEventListener listener : targets) {
                listener.onClipboardUpdated(data.getClipType(), data);
            }
        }
        return 0;
    }

    public SemClipData getClip(String id) throws RemoteException {
        synchronized (clips) {
            for (SemClipData clip : clips) {
                if (clip.getClipId().equals(id)) {
                    return clip;
                }
            }
        }
        return null;
    }

    public List getClips() throws RemoteException {
        synchronized (clips) {
            return new ArrayList<>(clips);
        }
    }

    /** The newest clip when it has the format (0: any), else null. */
    public SemClipData getLatestClip(int format) {
        synchronized (clips) {
            SemClipData latest = clips.isEmpty() ? null : clips.get(0);
            return matches(latest, format) ? latest : null;
        }
    }

    public int getCount() {
        synchronized (clips) {
            return clips.size();
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public void addClip(Context context, SemClipData data, OnAddClipResultListener listener) {
        int result = store(data, true);
        if (listener != null) {
            if (result == 0) {
                listener.onSuccess();
            } else {
                listener.onFailure(result);
            }
        }
    }

    /** Converts the first item of the ClipData; isRich keeps HTML as HTML, else it goes as text. */
    public int setData(Context context, ClipData data, boolean isRich) {
        SemClipData clip = null;
        if (data != null && data.getItemCount() > 0) {
            ClipData.Item item = data.getItemAt(0);
            if (isRich && item.getHtmlText() != null) {
                SemHtmlClipData html = new SemHtmlClipData();
                html.setHtml(item.getHtmlText());
                html.setClipData(data);
                clip = html;
            } else if (item.getText() != null) {
                SemTextClipData text = new SemTextClipData();
                text.setText(item.getText());
                clip = text;
            } else if (item.getIntent() != null) {
                SemIntentClipData intent = new SemIntentClipData();
                intent.setIntent(item.getIntent());
                clip = intent;
            } else if (item.getUri() != null) {
                SemUriClipData uri = new SemUriClipData();
                uri.setUri(item.getUri());
                clip = uri;
            }
        }
        return store(clip, true);
    }

    public int setDataWithoutNoti(Context context, SemClipData data) {
        return store(data, false);
    }

    /** There is no original (system) clipboard behind this one: kept as addClip keeps it. */
    public int setDataWithoutSendingOrginalClipboard(Context context, SemClipData data) {
        return store(data, true);
    }

    public boolean removeClip(String id) throws RemoteException {
        synchronized (clips) {
            return clips.remove(getClip(id));
        }
    }

    public boolean removeAll() throws RemoteException {
        synchronized (clips) {
            boolean had = !clips.isEmpty();
            clips.clear();
            return had;
        }
    }

    public boolean updateClip(String id, SemClipData data) throws RemoteException {
        synchronized (clips) {
            int index = clips.indexOf(getClip(id));
            if (index < 0 || data == null) {
                return false;
            }
            data.setClipId(id);
            clips.set(index, data);
            return true;
        }
    }

    public void registerClipboardEventListener(SemClipboardEventListener listener) {
        synchronized (clips) {
            listeners.add(listener);
        }
    }

    public void unregisterClipboardEventListener(SemClipboardEventListener listener) {
        synchronized (clips) {
            listeners.remove(listener);
        }
    }

    /** A paste of the clip with this id goes to the filter's listener. */
    public void pasteClip(String id) throws RemoteException {
        requestPaste(getClip(id));
    }

    public void requestPaste(SemClipData data) {
        OnPasteListener target = filter;
        if (target != null && data != null && matches(data, filterFormat)) {
            target.onPaste(data);
        }
    }

    public void filterClip(int format, OnPasteListener listener) {
        filterFormat = format;
        filter = listener;
    }

    public void updateFilter(int format, OnPasteListener listener) {
        filterClip(format, listener);
    }

    public boolean clearFilter(int format, OnPasteListener listener) {
        if (filter != listener) {
            return false;
        }
        filter = null;
        return true;
    }

    public boolean isFiltered() {
        return filter != null;
    }

    public boolean isFilterRequired() {
        return filter != null;
    }

    /**
     * This stub opens no clipboard panel; it only sets the flag that isShowing returns, whereas on
     * a device this call brings up Samsung's clipboard UI.
     */
    public void showDialog() {
        showing = true;
    }

    public boolean showDialog(int format, OnPasteListener listener) {
        filterClip(format, listener);
        showing = true;
        return true;
    }

    public void dismissDialog() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateDialogShowingState(boolean state) throws RemoteException {
        showing = state;
    }

    /** The clipboard's user: the user id of this process. */
    public int getPersonaId() {
        return Process.myUid() / 100000;
    }

    public boolean isClipboardAllowedToUse(int personaId) {
        return personaId == getPersonaId();
    }

    public boolean registClipboardWorkingFormUiInterface(IClipboardWorkingFormUiInterface ui) {
        workingFormUi = ui;
        return ui != null;
    }

    public void unRegistClipboardWorkingFormUiInterface() {
        workingFormUi = null;
    }
}
