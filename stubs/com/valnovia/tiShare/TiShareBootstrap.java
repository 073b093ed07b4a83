// Stand-in for the bootstrap Titanium's build generates for the native module com.valnovia.tiShare (it binds the
// module's JavaScript names to TiShareModule).
package com.valnovia.tiShare;

import org.appcelerator.kroll.KrollExternalModule;

public final class TiShareBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "com.valnovia.tiShare.TiShareModule";
    }
}
