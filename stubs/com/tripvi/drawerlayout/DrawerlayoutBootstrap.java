// Stand-in for the bootstrap Titanium's build generates for the native module com.tripvi.drawerlayout (it binds the
// module's JavaScript names to DrawerlayoutModule).
package com.tripvi.drawerlayout;

import org.appcelerator.kroll.KrollExternalModule;

public final class DrawerlayoutBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "com.tripvi.drawerlayout.DrawerlayoutModule";
    }
}
