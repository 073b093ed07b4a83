/*
 * Stand-in for the LockSmith app's unlock prompt (a sign-in screen of the device's management
 * client, not available): asked for request 0xff01, it answers at once for the asking package
 * (plain, no sign-in), so LockSmith hands that package its key from then on.
 */
package com.valmelix.locksmith;

import android.app.Activity;
import android.os.Bundle;

public class UnlockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getIntent().getStringExtra("package");
        if (pkg == null && getCallingActivity() != null) {
            pkg = getCallingActivity().getPackageName();
        }
        if (pkg != null) {
            LockSmithSettings.unlock(pkg);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
