// Stand-in for the bootstrap Titanium's build generates for the native module com.valnovia.base64 (it binds the
// module's JavaScript names to Base64Module).
package com.valnovia.base64;

import org.appcelerator.kroll.KrollExternalModule;

public final class Base64Bootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "com.valnovia.base64.Base64Module";
    }
}
