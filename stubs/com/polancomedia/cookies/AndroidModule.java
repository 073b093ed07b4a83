// Stand-in for the native module com.polancomedia.cookies (cookies), which the repo doesn't hold: only the
// application hook the app calls when it starts.
package com.polancomedia.cookies;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class AndroidModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("AndroidModule", "inside onAppCreate of " + app.getPackageName());
    }
}
