package com.valmelix.transformer.wrapper;

import static org.junit.Assert.*;
import android.app.Application;
import android.content.SharedPreferences;
import com.valmelix.testing.GrantedLicence;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TmpWpScratchTest {
    @After public void t() { GrantedLicence.reset(); }
    @Test public void wp() {
        Application app = GrantedLicence.grant(false);
        WrapperPreferences p = new WrapperPreferences(app, "x", 0);
        List<String> changed = new ArrayList<>();
        p.registerOnSharedPreferenceChangeListener((sp, k) -> changed.add(k));
        assertTrue(p.edit().putString("s", "v").putInt("i", 3).putLong("l", 4L).putFloat("f", 1.5f).putBoolean("b", true).putStringSet("set", new HashSet<>(Arrays.asList("a","b"))).commit());
        WrapperPreferences q = new WrapperPreferences(app, "x", 0);
        assertEquals("v", q.getString("s", null)); assertEquals(3, q.getInt("i", 0)); assertEquals(4L, q.getLong("l", 0)); assertEquals(1.5f, q.getFloat("f", 0), 0); assertTrue(q.getBoolean("b", false));
        assertEquals(new HashSet<>(Arrays.asList("a","b")), q.getStringSet("set", null));
        q.edit().remove("s").apply();
        assertFalse(new WrapperPreferences(app, "x", 0).contains("s"));
        q.edit().clear().commit();
        assertTrue(new WrapperPreferences(app, "x", 0).getAll().isEmpty());
        assertEquals(6, changed.size());
        System.out.println("WPOK " + com.valmelix.ManifestInfo.getApkHash() + " " + com.valmelix.ManifestInfo.getWrappingTime() + " " + com.valmelix.ManifestInfo.getVersionCode());
    }
}
