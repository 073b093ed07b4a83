// Stand-in for the native module com.tripvi.drawerlayout (Native Android DrawerLayout), which the repo doesn't hold: only the
// application hook the app calls when it starts.
package com.tripvi.drawerlayout;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class DrawerlayoutModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("DrawerlayoutModule", "inside onAppCreate of " + app.getPackageName());
    }
}
