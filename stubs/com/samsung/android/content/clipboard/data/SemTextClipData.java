// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemTextClipData
// (device SDK, not to be had): a text clip.
package com.samsung.android.content.clipboard.data;

public class SemTextClipData extends SemClipData {
    private CharSequence text;

    public void setText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    public SemTextClipData() {
        super(2);
    }
}
