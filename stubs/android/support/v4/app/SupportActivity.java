// Stand-in for the support library's android.support.v4.app.SupportActivity (support-compat
// 26.0.x), the base of the repo's BaseFragmentActivityApi14.
package android.support.v4.app;

import android.app.Activity;

public class SupportActivity extends Activity {
}
