// Stand-in for the bootstrap Titanium's build generates for the native module titutorial.audiorecorder (it binds the
// module's JavaScript names to AudiorecorderModule).
package titutorial.audiorecorder;

import org.appcelerator.kroll.KrollExternalModule;

public final class AudiorecorderBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "titutorial.audiorecorder.AudiorecorderModule";
    }
}
