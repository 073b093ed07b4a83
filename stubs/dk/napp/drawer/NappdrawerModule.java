// Stand-in for the native module dk.napp.drawer (Napp Drawer), which the repo doesn't hold: only the
// application hook the app calls when it starts.
package dk.napp.drawer;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class NappdrawerModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("NappdrawerModule", "inside onAppCreate of " + app.getPackageName());
    }
}
