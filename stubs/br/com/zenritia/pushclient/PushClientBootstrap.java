// Stand-in for the bootstrap Titanium's build generates for the native module br.com.zenritia.pushclient (it binds the
// module's JavaScript names to PushClientModule).
package br.com.zenritia.pushclient;

import org.appcelerator.kroll.KrollExternalModule;

public final class PushClientBootstrap implements KrollExternalModule {
    @Override
    public String getModuleClassName() {
        return "br.com.zenritia.pushclient.PushClientModule";
    }
}
