/*
 * Exercises the licence and key gate that each level of Titanium's activity chain adds over the
 * support library's. gated() walks one class through the whole life cycle. With the licence
 * refused, the window finishes. With grant(false), creation is held behind a single unlock prompt,
 * and after a RESULT_OK and resume the held create runs once. While the window is resumed,
 * KeyManager's static holds equals the number of gated levels, and it drops to 0 on pause. A
 * retire result finishes the window. The last two tests check that a new intent arriving while the
 * window waits is parked by the outermost level only and delivered after the unlock.
 */
package org.appcelerator.titanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.valmelix.locksmith.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.UnlockActivity;
import com.valmelix.testing.GrantedLicence;

import org.appcelerator.titanium.proxy.ActivityProxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ti.modules.titanium.ui.android.TiPreferencesActivity;

/** The licence and key gate of Titanium's windows, nested over the support chain's (Api16, Api14). */
@RunWith(RobolectricTestRunner.class)
public class TiActivityGatingTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /**
     * Reads KeyManager's private static field holds by reflection, so this must match the field's
     * name.
     */
    private static int holds() {
        return ReflectionHelpers.getStaticField(KeyManager.class, "holds");
    }

    /**
     * levels is the number of gated levels expected to hold at once while resumed: 3 for
     * TiActivity and 4 for its subclasses in the tests below.
     */
    private static void gated(Class<? extends TiBaseActivity> cls, int levels) {
        // the licence refused (as the start left it): the window finishes
        assertTrue(Robolectric.buildActivity(cls).setup().get().isFinishing());

        GrantedLicence.grant(false);
        ActivityController<? extends TiBaseActivity> c = Robolectric.buildActivity(cls).create().start().resume();
        TiBaseActivity a = c.get();
        // No proxy means Titanium's own create has not run yet.
        assertNull(cls.getSimpleName(), a.getActivityProxy());
        Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
        // Several levels gate, but only the outermost starts a prompt.
        assertNull("one prompt for all levels", shadowOf(a).getNextStartedActivityForResult());
        // Paused first, as Android pauses the window while the prompt is on top.
        c.pause();
        // Creating UnlockActivity from the prompt intent comes before the result is delivered, the
        // order the key check below relies on.
        Robolectric.buildActivity(UnlockActivity.class, prompt).create();
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, null);

        c.resume();
        ActivityProxy proxy = a.getActivityProxy();
        assertNotNull(proxy);
        // Each resumed level holds once, and pause releases them all.
        assertEquals(levels, holds());
        c.pause();
        assertEquals(0, holds());
        c.resume();
        // A second resume finds the same proxy, so the held create is not run again.
        assertSame("create replayed once", proxy, a.getActivityProxy());

        shadowOf(a).receiveResult(prompt, 4, new Intent().setData(Uri.parse("locksmith://retire")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tiActivityIsGatedWithTheSupportChain() {
        gated(TiActivity.class, 3);
    }

    @Test
    public void translucentWindowIsGatedOverTiActivity() {
        gated(TiTranslucentActivity.class, 4);
    }

    @Test
    public void preferencesWindowIsGatedOverTiActivity() {
        gated(TiPreferencesActivity.class, 4);
    }

    @Test
    public void anIntentWithoutKeyIsDeliveredOnceByTheOuterLevel() {
        GrantedLicence.grant(false);
        // Paused after resume, so the new intent arrives while the window waits on the prompt.
        ActivityController<TiActivity> c = Robolectric.buildActivity(TiActivity.class).create().start().resume().pause();
        Intent prompt = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.newIntent(new Intent("later"));
        // The outer level's pendingIntent keeps it.
        assertEquals("later", ((Intent) ReflectionHelpers.getField(c.get(), "pendingIntent")).getAction());
        // the inner levels have not seen it
        assertNull(ReflectionHelpers.getField(c.get(), "pendingNewIntent2"));
        assertNull(ReflectionHelpers.getField(c.get(), "pendingNewIntent"));

        Robolectric.buildActivity(UnlockActivity.class, prompt).create();
        c.resume();
        // Cleared after the unlock, which means it was delivered, and the window stays open with a
        // valid key.
        assertNull(ReflectionHelpers.getField(c.get(), "pendingIntent"));
        assertFalse(c.get().isFinishing());
        assertTrue(LockSmithWrapper.hasValidKey());
    }

    /** A window on the support chain alone. */
    public static class SupportWindow extends FragmentActivity {
    }

    @Test
    public void anIntentWithoutKeyIsHeldAndDeliveredOnceByTheSupportChain() {
        GrantedLicence.grant(false);
        ActivityController<SupportWindow> c = Robolectric.buildActivity(SupportWindow.class).create().start().resume().pause();
        Intent prompt = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        Intent later = new Intent("later");
        c.newIntent(later);
        // With the support chain alone, its own pendingNewIntent2 keeps the same intent object.
        assertSame(later, ReflectionHelpers.getField(c.get(), "pendingNewIntent2"));
        assertNull("not delivered yet", ReflectionHelpers.getField(c.get(), "pendingNewIntent"));

        Robolectric.buildActivity(UnlockActivity.class, prompt).create();
        c.resume();
        // After the unlock and resume, both support-chain fields are empty again.
        assertNull(ReflectionHelpers.getField(c.get(), "pendingNewIntent2"));
        assertNull(ReflectionHelpers.getField(c.get(), "pendingNewIntent"));
    }
}
