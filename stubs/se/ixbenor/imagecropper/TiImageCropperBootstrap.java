// Stand-in for the bootstrap Titanium's build generates for the native module se.ixbenor.imagecropper (it binds the
// module's JavaScript names to TiImageCropperModule).
package se.ixbenor.imagecropper;

import org.appcelerator.kroll.KrollExternalModule;

public final class TiImageCropperBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "se.ixbenor.imagecropper.TiImageCropperModule";
    }
}
