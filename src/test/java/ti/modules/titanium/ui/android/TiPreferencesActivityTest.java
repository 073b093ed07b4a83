/*
 * Opens TiPreferencesActivity with an empty prefsName extra and checks that its content view is a
 * TiPreferencesFragment. The fragment is given prefsName "preferences", so an empty name is
 * replaced by that default, and it has a "notifications" preference.
 */
package ti.modules.titanium.ui.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.valmelix.testing.GrantedLicence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiPreferencesActivityTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    @Test
    public void opensThePreferencesScreenWithItsFragment() {
        // Granted with a key, so creation is not held behind an unlock prompt.
        GrantedLicence.grant();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiPreferencesActivity.class).putExtra("prefsName", "");
        TiPreferencesActivity a = Robolectric.buildActivity(TiPreferencesActivity.class, intent).setup().get();
        Fragment f = a.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(f instanceof TiPreferencesFragment);
        // The empty extra arrives at the fragment as "preferences".
        assertEquals("preferences", f.getArguments().getString("prefsName"));
        assertNotNull(((PreferenceFragment) f).findPreference("notifications"));
    }
}
