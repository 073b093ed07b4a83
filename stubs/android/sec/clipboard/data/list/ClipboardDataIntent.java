// Stand-in for Samsung's private framework class android.sec.clipboard.data.list.ClipboardDataIntent
// (device SDK, not to be had): the format-6 clip, holding its value.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataIntent extends ClipboardData {
    private android.content.Intent value;

    public ClipboardDataIntent() {
        super(6);
    }

    public void SetIntent(android.content.Intent value) {
        this.value = value;
    }

    public android.content.Intent GetIntent() {
        return value;
    }
}
