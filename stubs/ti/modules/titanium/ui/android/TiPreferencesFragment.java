// Stand-in for Titanium's ti.modules.titanium.ui.android.TiPreferencesFragment: shows the
// preferences XML resource named by the "prefsName" argument, kept in the "titanium" preferences.
package ti.modules.titanium.ui.android;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import org.appcelerator.kroll.common.Log;

public class TiPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String prefsName = args == null ? null : args.getString("prefsName");
        if (prefsName == null || prefsName.isEmpty()) {
            prefsName = "preferences";
        }
        getPreferenceManager().setSharedPreferencesName("titanium");
        int resId = getResources().getIdentifier(prefsName, "xml", getActivity().getPackageName());
        if (resId != 0) {
            addPreferencesFromResource(resId);
        } else {
            Log.e("TiPreferencesFragment", "xml." + prefsName + " not found");
        }
    }
}
