// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemImageClipData
// (device SDK, not to be had): an image clip (only told apart by its type here).
package com.samsung.android.content.clipboard.data;

public class SemImageClipData extends SemClipData {

    public SemImageClipData() {
        super(3);
    }
}
