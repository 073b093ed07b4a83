package org.appcelerator.titanium;

import com.valmelix.testing.GrantedLicence;
import com.valnovia.mobile.jira.MobileForJiraActivity;
import com.valnovia.mobile.jira.MobileForJiraApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the module tests meet it: started behind the licence gate with a key, so its own
 * start registers the modules, and the launcher activity running; require() is JavaScript's.
 * Call GrantedLicence.reset() in @After.
 */
public final class TiTestApp {
    private TiTestApp() {
    }

    public static MobileForJiraActivity start() {
        GrantedLicence.grant();
        ((MobileForJiraApplication) RuntimeEnvironment.getApplication()).onCreate();
        return Robolectric.buildActivity(MobileForJiraActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends KrollModule> T require(String id) throws ReflectiveOperationException {
        return (T) ((V8Runtime) KrollRuntime.getInstance()).require(id);
    }

    /** A JavaScript callback that records what it is called with. */
    public static final class Callback implements KrollFunction {
        public final List<HashMap> calls = new ArrayList<>();

        @Override
        public Object call(KrollObject krollObject, HashMap args) {
            calls.add(args);
            return null;
        }

        @Override
        public void callAsync(KrollObject krollObject, HashMap args) {
            calls.add(args);
        }

        public HashMap last() {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }
}
