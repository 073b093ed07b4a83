// Stand-in for the bootstrap Titanium's build generates for the native module com.lansanor.reqstorageperm (it binds the
// module's JavaScript names to TiAndroidRequeststoragepermissionModule).
package com.lansanor.reqstorageperm;

import org.appcelerator.kroll.KrollExternalModule;

public final class TiAndroidRequeststoragepermissionBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "com.lansanor.reqstorageperm.TiAndroidRequeststoragepermissionModule";
    }
}
