// Stand-in for the native module br.com.zenritia.pushclient (Push Client Module), which the repo doesn't hold: only the
// application hook the app calls when it starts.
package br.com.zenritia.pushclient;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class PushClientModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("PushClientModule", "inside onAppCreate of " + app.getPackageName());
    }
}
