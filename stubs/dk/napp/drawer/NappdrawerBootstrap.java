// Stand-in for the bootstrap Titanium's build generates for the native module dk.napp.drawer (it binds the
// module's JavaScript names to NappdrawerModule).
package dk.napp.drawer;

import org.appcelerator.kroll.KrollExternalModule;

public final class NappdrawerBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "dk.napp.drawer.NappdrawerModule";
    }
}
