// Stand-in for Titanium's org.appcelerator.titanium.proxy.IntentProxy: an Intent as JavaScript
// sees it.
package org.appcelerator.titanium.proxy;

import android.content.Intent;
import android.os.Bundle;

import org.appcelerator.kroll.KrollProxy;

public class IntentProxy extends KrollProxy {
    private final Intent intent;

    public IntentProxy(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    /** A string extra, or the text of another single extra (a shared stream's Uri). */
    public String getStringExtra(String name) {
        if (intent == null || !intent.hasExtra(name)) {
            return null;
        }
        String value = intent.getStringExtra(name);
        if (value == null) {
            Bundle extras = intent.getExtras();
            Object extra = extras == null ? null : extras.get(name);
            if (extra != null && !(extra instanceof java.util.Collection) && !extra.getClass().isArray()) {
                value = extra.toString();
            }
        }
        return value;
    }
}
