// Stand-in for Samsung's private framework class android.sec.clipboard.data.list.ClipboardDataHTMLFragment
// (device SDK, not to be had): the format-4 clip, holding its value.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataHTMLFragment extends ClipboardData {
    private CharSequence value;

    public ClipboardDataHTMLFragment() {
        super(4);
    }

    public void SetHTMLFragment(CharSequence value) {
        this.value = value;
    }

    public CharSequence GetHTMLFragment() {
        return value;
    }
}
