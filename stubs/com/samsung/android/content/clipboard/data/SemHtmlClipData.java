// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemHtmlClipData
// (device SDK, not to be had): an HTML clip, with the ClipData it came from.
package com.samsung.android.content.clipboard.data;

import android.content.ClipData;

public class SemHtmlClipData extends SemClipData {
    private String html;
    private ClipData clipData;

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setClipData(ClipData clipData) {
        this.clipData = clipData;
    }

    public SemHtmlClipData() {
        super(4);
    }
}
