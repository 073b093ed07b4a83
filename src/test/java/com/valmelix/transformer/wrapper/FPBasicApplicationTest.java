/*
 * Robolectric tests for an application built on FPBasicApplication. They check that onCreate
 * initializes LockSmithWrapper, that the licence's key decides whether the key state starts, and
 * that a per-package settings row picks the clipboard mode. They also check that activity starts,
 * intent senders and system services pass through the wrapper. The licence state lives in statics,
 * so tearDown resets it after every test, and started() reads the wrapper's private key flag by
 * reflection.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.testing.GrantedLicence;
import com.valmelix.transformer.wrapper.clipboard.ClipboardHelper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FPBasicApplicationTest.App.class)
public class FPBasicApplicationTest {

    /** An app built on the wrapper's application base. */
    public static class App extends FPBasicApplication {
    }

    /**
     * Config makes the Robolectric application an App, so this cast holds.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // LockSmithWrapper keeps its state in static fields, and onCreate runs again in each test,
        // so without this reset one test's licence would leak into the next.
        GrantedLicence.reset();
    }

    /**
     * Throws NoSuchFieldException if the private static field keyState is renamed or removed.
     */
    private static boolean started() throws Exception {
        Field f = LockSmithWrapper.class.getDeclaredField("keyState");
        f.setAccessible(true);
        return (Boolean) f.get(null);
    }

    private void modeRow(String mode) {
        // Builds the key "appconfig.<package name>.MI_CLIPBOARD_MODE", the row the clipboard
        // configuration is read from.
        LockSmithSettings.put("appconfig." + app.getPackageName() + ".MI_CLIPBOARD_MODE", mode);
    }

    @Test
    public void refusedLicenceStartsAsAPlainApplication() throws Exception {
        // The reset plus installLockSmith leave the licence refused. Even though the row says
        // "allow", the expected clipboard mode below is inappconnect.
        GrantedLicence.reset();
        GrantedLicence.installLockSmith();
        modeRow("allow");
        app.onCreate();
        assertTrue(LockSmithWrapper.initialized);
        assertFalse(LockSmithWrapper.licenseValid);
        assertEquals(app, LockSmithWrapper.appContext);
        assertFalse(started());
        assertEquals(ClipboardHelper.ClipboardMode.inappconnect, ClipboardHelper.getConfig().mode);
    }

    @Test
    public void withLicenceTheKeyDecidesTheStart() throws Exception {
        // The boolean given to grant decides the outcome: false leaves the key state stopped, and
        // true starts it. onCreate runs twice on the same app, so the second call must re-evaluate
        // rather than keep the first result.
        GrantedLicence.grant(false);
        modeRow("allow");
        app.onCreate();
        assertFalse(started());

        GrantedLicence.grant(true);
        modeRow("appconnect");
        app.onCreate();
        assertTrue(started());
        assertEquals(ClipboardHelper.ClipboardMode.appconnect, ClipboardHelper.getConfig().mode);
    }

    @Test
    public void activityStartsAndServicesGoThroughTheWrapper() {
        // Names an activity class in the app's own package. NEW_TASK is set because the start
        // comes from the application context rather than an activity.
        Intent own = new Intent().setClassName(app, "org.appcelerator.titanium.TiActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(own);
        assertEquals(own.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        Intent nowhere = new Intent("no.such.ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertThrows(ActivityNotFoundException.class, () -> app.startActivity(nowhere));
        // One unresolvable intent fails the whole batch. The null check below shows none of the
        // batch was recorded; the earlier start was already consumed by getNextStartedActivity.
        assertThrows(ActivityNotFoundException.class, () -> app.startActivities(new Intent[] {own, nowhere}));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(app.getSystemService(Context.DOWNLOAD_SERVICE) instanceof FPDownloadManager);
        // With no service registered under this name, the wrapper hands back null rather than
        // wrapping anything.
        assertNull(app.getSystemService("clipboardEx")); // no Samsung service here: no wrapper
    }

    @Test
    public void intentSendersStartWithoutAFillInIntent() throws Exception {
        Intent own = new Intent().setClassName(app, "org.appcelerator.titanium.TiActivity");
        // An immutable PendingIntent is used. Below, the fill-in intent is null and the flag
        // arguments are 0.
        IntentSender sender = PendingIntent.getActivity(app, 0, own, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        app.startIntentSender(sender, null, 0, 0, 0);
        assertEquals(own.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        // This is the overload that takes a Bundle of options; it must reach the same component as
        // the one without options.
        app.startIntentSender(sender, null, 0, 0, 0, new Bundle());
        assertEquals(own.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }
}
