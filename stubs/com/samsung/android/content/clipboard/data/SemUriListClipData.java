// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemUriListClipData
// (device SDK, not to be had): a URI-list clip (only told apart by its type here).
package com.samsung.android.content.clipboard.data;

public class SemUriListClipData extends SemClipData {

    public SemUriListClipData() {
        super(7);
    }
}
