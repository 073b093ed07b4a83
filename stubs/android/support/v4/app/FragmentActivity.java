// Stand-in for the support library's android.support.v4.app.FragmentActivity (support-fragment
// 26.0.x), standing on the repo's BaseFragmentActivityApi16/14. It hosts no support fragments, so
// none of them creates a view.
package android.support.v4.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FragmentActivity extends BaseFragmentActivityApi16 {
    @Override
    View dispatchFragmentsOnCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return null;
    }
}
