// Stand-in for Samsung's private framework class android.sec.clipboard.data.list.ClipboardDataText
// (device SDK, not to be had): the format-2 clip, holding its value.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataText extends ClipboardData {
    private CharSequence value;

    public ClipboardDataText() {
        super(2);
    }

    public void SetText(CharSequence value) {
        this.value = value;
    }

    public CharSequence GetText() {
        return value;
    }
}
