// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemClipData
// (device SDK, not to be had): a clip of one type with the id the clipboard gives it.
package com.samsung.android.content.clipboard.data;

public class SemClipData {
    private final int type;
    private String clipId;

    protected SemClipData(int type) {
        this.type = type;
    }

    public int getClipType() {
        return type;
    }

    public String getClipId() {
        return clipId;
    }

    public void setClipId(String clipId) {
        this.clipId = clipId;
    }
}
