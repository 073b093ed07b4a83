/*
 * Tests how AppConfigCache reads "appconfig." rows from LockSmith settings and the policy answers
 * it then gives, including the TCP idle timeout that JNIUtils reports. With the cache cleared by
 * reflection, every answer is its default before a refresh: keyboard allowed, empty whitelist, no
 * TLS fallback, timeout -1. Keyboard rows use the locksmith package in their key and tunnel rows
 * use the app's own package; tearDown clears the cache again so the next test starts unloaded.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import com.valmelix.testing.GrantedLicence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TunnelAppConfigTest {

    @After
    public void tearDown() throws Exception {
        GrantedLicence.reset();
        forget();
    }

    private static void forget() throws Exception {
        // The cache is a private static AtomicReference; setting it to null brings the defaults
        // back until the next refresh.
        Field f = AppConfigCache.class.getDeclaredField("cache");
        f.setAccessible(true);
        ((AtomicReference<?>) f.get(null)).set(null);
    }

    @Test
    public void refreshReadsLockSmithRowsAndAnswersThePolicy() throws Exception {
        // Cleared at the start too, since an earlier test in the same JVM may have loaded it.
        forget();
        assertFalse(AppConfigCache.isCustomKeyboardDisabled());
        assertTrue(AppConfigCache.getCustomKeyboardWhitelist().isEmpty());
        assertFalse(AppConfigCache.isTlsFallbackEnabled());
        assertEquals(-1, JNIUtils.queryTCPIdleTimeout());

        GrantedLicence.grant(false);
        String app = "appconfig." + LockSmithWrapper.appContext.getPackageName() + ".";
        LockSmithSettings.put("appconfig.com.valmelix.locksmith.MI_DISABLE_CUSTOM_KEYBOARD", "TRUE");
        // The whitelist is split on commas and semicolons with spaces trimmed: "a, b;c" gives {a,
        // b, c}.
        LockSmithSettings.put("appconfig.com.valmelix.locksmith.MI_CUSTOM_KEYBOARD_WHITELIST", "a, b;c");
        LockSmithSettings.put(app + "MI_AC_ENABLE_TLS_FALLBACK", "yes");
        // The surrounding spaces are trimmed, so " 30000 " gives 30000.
        LockSmithSettings.put(app + "MI_AC_TCP_IDLE_TIMEOUT_MS", " 30000 ");
        AppConfigCache.refresh();
        assertTrue(AppConfigCache.isConfigLoaded());
        assertTrue(AppConfigCache.isCustomKeyboardDisabled());
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), AppConfigCache.getCustomKeyboardWhitelist());
        assertTrue(AppConfigCache.isTlsFallbackEnabled());
        assertEquals(30000, JNIUtils.queryTCPIdleTimeout());

        // "true" does not allow TLS fallback; a malformed timeout gives 60 s
        LockSmithSettings.put(app + "MI_AC_ENABLE_TLS_FALLBACK", "true");
        LockSmithSettings.put(app + "MI_AC_TCP_IDLE_TIMEOUT_MS", "soon");
        // Each refresh reads the rows again, so the changed values replace the earlier answers.
        AppConfigCache.refresh();
        assertFalse(AppConfigCache.isTlsFallbackEnabled());
        assertEquals(60000, JNIUtils.queryTCPIdleTimeout());
    }
}
