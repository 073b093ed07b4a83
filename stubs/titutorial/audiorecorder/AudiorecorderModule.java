// Stand-in for the native module titutorial.audiorecorder (AudioRecorder), which the repo doesn't hold: only the
// application hook the app calls when it starts.
package titutorial.audiorecorder;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class AudiorecorderModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("AudiorecorderModule", "inside onAppCreate of " + app.getPackageName());
    }
}
