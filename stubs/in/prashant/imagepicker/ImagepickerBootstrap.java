// Stand-in for the bootstrap Titanium's build generates for the native module in.prashant.imagepicker (it binds the
// module's JavaScript names to ImagepickerModule).
package in.prashant.imagepicker;

import org.appcelerator.kroll.KrollExternalModule;

public final class ImagepickerBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "in.prashant.imagepicker.ImagepickerModule";
    }
}
