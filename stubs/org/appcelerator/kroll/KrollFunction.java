// Stand-in for Titanium's org.appcelerator.kroll.KrollFunction (a JavaScript function handed to
// native code); the JavaScript side implements it.
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction {
    Object call(KrollObject krollObject, HashMap args);

    void callAsync(KrollObject krollObject, HashMap args);
}
