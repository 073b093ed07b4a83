// Stand-in for Samsung's SEM SDK interface com.samsung.android.content.clipboard.SemClipboardEventListener
// (device SDK, not to be had): told of each clip the clipboard takes.
package com.samsung.android.content.clipboard;

import com.samsung.android.content.clipboard.data.SemClipData;

public interface SemClipboardEventListener {
    void onClipboardUpdated(int format, SemClipData data);
}
