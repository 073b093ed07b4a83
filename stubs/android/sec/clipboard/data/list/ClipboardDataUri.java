// Stand-in for Samsung's private framework class android.sec.clipboard.data.list.ClipboardDataUri
// (device SDK, not to be had): the format-5 clip, holding its value.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataUri extends ClipboardData {
    private android.net.Uri value;

    public ClipboardDataUri() {
        super(5);
    }

    public void SetUri(android.net.Uri value) {
        this.value = value;
    }

    public android.net.Uri GetUri() {
        return value;
    }
}
