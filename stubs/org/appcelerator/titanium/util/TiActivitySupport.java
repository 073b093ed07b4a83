// Stand-in for Titanium's org.appcelerator.titanium.util.TiActivitySupport: an activity that
// starts activities for result on a module's behalf.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
    void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
