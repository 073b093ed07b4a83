// Stand-in for Titanium's org.appcelerator.kroll.runtime.v8.V8Runtime: no V8 engine; keeps the
// external modules (module id -> bootstrap class) handed to it before init.
package org.appcelerator.kroll.runtime.v8;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;

public final class V8Runtime extends KrollRuntime {
    private final Map<String, Class<? extends KrollExternalModule>> externalModules = new LinkedHashMap<>();
    private final Map<String, KrollModule> modules = new HashMap<>();
    private boolean initialized;

    public void addExternalModule(String libName, Class<? extends KrollExternalModule> moduleClass) {
        if (initialized) {
            throw new IllegalStateException("external modules must be added before init");
        }
        if (!KrollExternalModule.class.isAssignableFrom(moduleClass)) {
            throw new IllegalArgumentException(moduleClass + " is no external module");
        }
        externalModules.put(libName, moduleClass);
    }

    public Map<String, Class<? extends KrollExternalModule>> getExternalModules() {
        return Collections.unmodifiableMap(externalModules);
    }

    /**
     * What JavaScript's require(id) gives: the module its bootstrap names, made once per runtime.
     */
    public synchronized KrollModule require(String id) throws ReflectiveOperationException {
        if (!initialized) {
            throw new IllegalStateException("runtime not initialised");
        }
        KrollModule module = modules.get(id);
        if (module == null) {
            Class<? extends KrollExternalModule> bootstrap = externalModules.get(id);
            if (bootstrap == null) {
                throw new ClassNotFoundException("no external module " + id);
            }
            // This stub makes the module by reflection, building the bootstrap and then the named
            // class through their no-argument constructors, whereas Titanium's V8 runtime binds
            // external modules through their compiled native bootstraps.
            String name = bootstrap.getDeclaredConstructor().newInstance().getModuleClassName();
            module = (KrollModule) Class.forName(name).getDeclaredConstructor().newInstance();
            modules.put(id, module);
        }
        return module;
    }

    @Override
    protected void doInit() {
        initialized = true;
    }
}
