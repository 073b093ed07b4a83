// Stand-in for Samsung's SEM SDK class com.samsung.android.content.clipboard.data.SemIntentClipData
// (device SDK, not to be had): an intent clip.
package com.samsung.android.content.clipboard.data;

import android.content.Intent;

public class SemIntentClipData extends SemClipData {
    private Intent intent;

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public SemIntentClipData() {
        super(6);
    }
}
