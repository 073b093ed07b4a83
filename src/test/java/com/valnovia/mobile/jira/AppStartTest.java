/*
 * Robolectric tests of the Jira app's start-up behind the LockSmith licence and key gate. They
 * cover a refused licence, attaching the application behind the gate, registering its Kroll
 * modules, and aborting when a module class cannot load. Launcher tests check that create and
 * start callbacks are held back until the unlock prompt succeeds and are then replayed once. They
 * also cover how prompt results finish or forward to LockSmith, and how custom keyboard policy,
 * log flushing on stop and user-interaction timestamps behave. The tests read LockSmithWrapper and
 * KeyManager static state directly, and tearDown resets the licence after each one.
 */
package com.valnovia.mobile.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyManager;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.UnlockActivity;
import com.valmelix.logger.Logger;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /**
     * Reads KeyManager's private static holds counter; the launcher test expects 3 while a keyed
     * activity is resumed and 0 after pause.
     */
    private static int holds() {
        return ReflectionHelpers.getStaticField(KeyManager.class, "holds");
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void refusedLicenceStartsNothingAndTheLauncherFinishes() {
        GrantedLicence.installLockSmith();
        MobileForJiraApplication app = (MobileForJiraApplication) RuntimeEnvironment.getApplication();
        assertTrue(LockSmithWrapper.initialized);
        assertFalse(LockSmithWrapper.licenseValid);
        assertNull(app.getAppInfo());
        assertFalse(app.isStarted());
        Activity a = Robolectric.buildActivity(MobileForJiraActivity.class).setup().get();
        assertTrue(a.isFinishing());
    }

    /**
     * Builds the application by hand and attaches the host's base context, as the system would, so
     * the gate's handling of attachBaseContext can be checked.
     */
    private static MobileForJiraApplication startBehindTheGate(Application host) {
        MobileForJiraApplication app = new MobileForJiraApplication();
        app.attachBaseContext(host.getBaseContext());
        return app;
    }

    @Test
    @Config(application = Application.class)
    public void startBehindTheGateRegistersTheModules() {
        Application host = GrantedLicence.grant();
        // Set before the start, so AppConfigCache reading "yes" below shows that app config was
        // loaded during attachBaseContext.
        LockSmithSettings.put("appconfig." + host.getPackageName() + ".MI_AC_ENABLE_TLS_FALLBACK", "yes");
        ShadowLog.clear();
        MobileForJiraApplication app = startBehindTheGate(host);
        assertSame(LockSmithWrapper.wrapperContext, ReflectionHelpers.getField(app, "mBase"));
        assertSame(host.getBaseContext(), app.getBaseContext());
        // the keyed services started: app config read, key state set
        assertTrue(LockSmithWrapper.hasKey);
        assertTrue(AppConfigCache.isTlsFallbackEnabled());
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(LockSmithWrapper.class, "keyState"));
        // Runs work posted to the main looper during attach before onCreate.
        shadowOf(Looper.getMainLooper()).idle();

        app.onCreate();
        assertNotNull(app.getAppInfo());
        // Both the V8 runtime and the custom module list must hold the same 10 modules after
        // onCreate.
        assertEquals(10, ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().size());
        assertEquals(10, KrollModule.getCustomModuleInfoList().size());
        long hooks = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("inside onAppCreate")).count();
        assertEquals(7, hooks); // the eighth, ImagepickerModule's, is empty
    }

    /** Stands in for a build without the napp drawer module. */
    @Implements(FPReflect.class)
    public static class ShadowNoDrawer {
        @Implementation
        protected static Class<?> forName(String name) throws ClassNotFoundException {
            // Any class under dk.napp.drawer. fails to load; every other name loads and is
            // initialised through FPReflect's class loader.
            if (name.startsWith("dk.napp.drawer.")) {
                throw new ClassNotFoundException(name);
            }
            return Class.forName(name, true, FPReflect.class.getClassLoader());
        }
    }

    @Test
    @Config(application = Application.class, instrumentedPackages = "com.valmelix.FPReflect", shadows = ShadowNoDrawer.class)
    public void aMissingModuleClassAbortsTheStart() {
        MobileForJiraApplication app = startBehindTheGate(GrantedLicence.grant(false));
        // onCreate wraps the missing class's ClassNotFoundException in a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, app::onCreate);
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }

    @Test
    public void launcherDefersWithoutKeyPromptsAndReplaysOnce() {
        // grant(false) leaves no key here, as the unlock prompt requested below shows.
        Application app = GrantedLicence.grant(false);
        AtomicInteger created = new AtomicInteger();
        AtomicInteger started = new AtomicInteger();
        app.registerActivityLifecycleCallbacks(new Callbacks(created, started));
        ActivityController<MobileForJiraActivity> c = Robolectric.buildActivity(MobileForJiraActivity.class).create().start();
        MobileForJiraActivity a = c.get();
        // The keyed create callback is held back while no key is present.
        assertEquals(0, created.get());
        // LockSmith's unlock prompt was asked for, once
        Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UnlockActivity.class.getName(), prompt.getComponent().getClassName());
        // Exactly one prompt was started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        c.resume();
        assertEquals(0, created.get());
        c.pause();
        assertEquals(0, holds());

        // the prompt is answered: the next keyed callback replays create and start once
        Robolectric.buildActivity(UnlockActivity.class, prompt).create();
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        c.resume();
        assertEquals(1, created.get());
        int startsAfterReplay = started.get();
        assertEquals(3, holds()); // one per wrapped level: MobileForJiraActivity, Api16, Api14
        c.pause();
        assertEquals(0, holds());
        // A second resume replays nothing: created stays at 1 and the start count is unchanged.
        c.resume();
        assertEquals(1, created.get());
        assertEquals(startsAfterReplay, started.get());
        assertNotNull(a.getActivityProxy());
    }

    @Test
    public void promptResultsFinishOrGoToLockSmith() {
        Application app = GrantedLicence.grant(false);
        MobileForJiraActivity a = Robolectric.buildActivity(MobileForJiraActivity.class).create().get();
        Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
        // Result code 1 finishes the launcher without forwarding anywhere.
        shadowOf(a).receiveResult(prompt, 1, null);
        assertTrue(a.isFinishing());

        LockSmithWrapper.updatePromptState(true);
        MobileForJiraActivity b = Robolectric.buildActivity(MobileForJiraActivity.class).create().get();
        prompt = shadowOf(b).getNextStartedActivityForResult().intent;
        // With the prompt state set, result 3 with data finishes the launcher and starts the
        // LockSmith package with that data and the code in the resultCode extra.
        shadowOf(b).receiveResult(prompt, 3, new Intent().setData(Uri.parse("locksmith://enroll")));
        assertTrue(b.isFinishing());
        Intent toLockSmith = shadowOf(app).getNextStartedActivity();
        assertEquals(LockSmithWrapper.LOCKSMITH_PACKAGE, toLockSmith.getPackage());
        assertEquals("locksmith://enroll", toLockSmith.getDataString());
        assertEquals(3, toLockSmith.getIntExtra("resultCode", 0));
    }

    @Test
    public void customKeyboardPolicyFinishesANewActivity() {
        Application app = GrantedLicence.grant();
        // A third-party default input method is allowed while no keyboard policy is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keys/.Ime");
        assertFalse(Robolectric.buildActivity(MobileForJiraActivity.class).setup().get().isFinishing());

        LockSmithSettings.put("appconfig.com.valmelix.locksmith.MI_DISABLE_CUSTOM_KEYBOARD", "TRUE");
        AppConfigCache.refresh();
        // lastActivityName is cleared before each new launch so each build starts from the same
        // LockSmith state.
        LockSmithWrapper.lastActivityName = "";
        assertTrue(Robolectric.buildActivity(MobileForJiraActivity.class).setup().get().isFinishing());

        // The IME's package is the second entry, after a comma and a space, and still counts as
        // listed, so the activity stays open.
        LockSmithSettings.put("appconfig.com.valmelix.locksmith.MI_CUSTOM_KEYBOARD_WHITELIST", "org.other, com.example.keys");
        AppConfigCache.refresh();
        LockSmithWrapper.lastActivityName = "";
        assertFalse(Robolectric.buildActivity(MobileForJiraActivity.class).setup().get().isFinishing());
    }

    @Test
    public void stopsFlushTheLogAndInteractionsAreRecorded() throws Exception {
        // Pointing log.dir at a fresh directory before the grant lets the test read the log file
        // the logger creates there.
        File dir = Files.createTempDirectory("locksmith-log").toFile();
        LockSmithSettings.put("log.dir", dir.getPath());
        Application app = GrantedLicence.grant();
        ActivityController<MobileForJiraActivity> c = Robolectric.buildActivity(MobileForJiraActivity.class).setup();
        File log = new File(dir, app.getPackageName() + ".log");
        Logger.d("AppStartTest", "queued line");
        // A logged line stays buffered and is not yet in the file while the activity runs.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("queued line"));
        c.pause().stop();
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("queued line"));

        // After three minutes of simulated time, a user interaction must set
        // KeyManager.lastActivity to the current elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        c.get().onUserInteraction();
        assertEquals(SystemClock.elapsedRealtime(), (long) ReflectionHelpers.<Long>getStaticField(KeyManager.class, "lastActivity"));
    }

    /**
     * Counts create and start callbacks only for MobileForJiraActivity, so the UnlockActivity
     * built during the test does not add to the counts.
     */
    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        private final AtomicInteger created;
        private final AtomicInteger started;

        Callbacks(AtomicInteger created, AtomicInteger started) {
            this.created = created;
            this.started = started;
        }

        @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof MobileForJiraActivity) created.incrementAndGet(); }
        @Override public void onActivityStarted(Activity a) { if (a instanceof MobileForJiraActivity) started.incrementAndGet(); }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
