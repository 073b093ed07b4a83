// Stand-in for Titanium's org.appcelerator.titanium.TiRootActivity: the launcher activity that
// becomes the application's root and has it verify the custom modules when created.
package org.appcelerator.titanium;

import android.os.Bundle;

public class TiRootActivity extends TiBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TiApplication app = getTiApp();
        app.setRootActivity(this);
        app.verifyCustomModules(this);
    }
}
