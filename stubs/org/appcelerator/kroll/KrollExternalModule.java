// Stand-in for Titanium's org.appcelerator.kroll.KrollExternalModule: the type of the bootstrap
// classes Titanium's build generates for each native module; a bootstrap names the module class
// its JavaScript names are bound to.
package org.appcelerator.kroll;

public interface KrollExternalModule {
    String getModuleClassName();
}
