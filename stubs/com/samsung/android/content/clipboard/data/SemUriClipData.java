// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemUriClipData
// (device SDK, not to be had): a URI clip.
package com.samsung.android.content.clipboard.data;

import android.net.Uri;

public class SemUriClipData extends SemClipData {
    private Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public SemUriClipData() {
        super(5);
    }
}
