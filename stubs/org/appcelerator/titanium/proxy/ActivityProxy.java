// Stand-in for Titanium's org.appcelerator.titanium.proxy.ActivityProxy: the JavaScript side's
// handle on an activity, firing events to its listeners.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.appcelerator.kroll.KrollProxy;

public class ActivityProxy extends KrollProxy {
    private final WeakReference<Activity> activity;

    public ActivityProxy(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
