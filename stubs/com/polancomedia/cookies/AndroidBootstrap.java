// Stand-in for the bootstrap Titanium's build generates for the native module com.polancomedia.cookies (it binds the
// module's JavaScript names to AndroidModule).
package com.polancomedia.cookies;

import org.appcelerator.kroll.KrollExternalModule;

public final class AndroidBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "com.polancomedia.cookies.AndroidModule";
    }
}
