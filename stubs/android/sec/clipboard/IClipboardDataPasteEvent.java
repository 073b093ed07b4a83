// Stand-in for Samsung's private framework interface android.sec.clipboard.IClipboardDataPasteEvent
// (device SDK, not to be had): told the clip a paste hands over.
package android.sec.clipboard;

import android.sec.clipboard.data.ClipboardData;

public interface IClipboardDataPasteEvent {
    void onClipboardDataPaste(ClipboardData data);
}
