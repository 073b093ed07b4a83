/*
 * Robolectric tests for three activities: AliasLauncherActivity, ShortcutActivity and
 * FPTrampolineActivity. Each test builds one activity from a crafted intent, then reads what it
 * launched from the application shadow's queue of started intents. A refusal shows up as a plain
 * RuntimeException thrown while the activity is created. Tests that need the shortcut or
 * trampoline checks to pass first set the app's signer, LockSmith's presence and the trampoline
 * permission through installLockSmith. tearDown resets GrantedLicence so this state does not carry
 * over to the next test.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.valmelix.FPIntent;
import com.valmelix.FPIntent.IntentKey;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.testing.GrantedLicence;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The launcher alias, the shortcut and the trampoline activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiActivitiesTest {
    /**
     * Class names in the app's own package, used as explicit targets; the alias component is MAIN
     * followed by AliasLauncherActivity.ALIAS_SUFFIX.
     */
    private static final String MAIN = "com.valnovia.mobile.jira.MobileForJiraActivity";
    private static final String TI = "org.appcelerator.titanium.TiActivity";

    private Application app;
    private String pkg;
    /**
     * getNextStartedActivity pops started intents in start order and returns null once the queue
     * is empty, which the tests use to prove that nothing was started.
     */
    private ShadowApplication started;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        started = shadowOf(app);
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /** The app signed with signer; LockSmith installed, owning the trampoline permission. */
    private void installLockSmith(String signer, boolean lockSmith, boolean permission) {
        // Overwrites the signing certificates the shadow package manager reports for this app, so
        // any read of the app's signature sees signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature(signer)};
        if (lockSmith) {
            GrantedLicence.installLockSmith();
        }
        if (permission) {
            PermissionInfo perm = new PermissionInfo();
            // The permission is registered as declared by com.valmelix.locksmith; passing
            // permission=false leaves it undeclared.
            perm.name = "com.valmelix.locksmith.permission.TRAMPOLINE";
            perm.packageName = "com.valmelix.locksmith";
            shadowOf(app.getPackageManager()).addPermissionInfo(perm);
        }
    }

    private void signedAsLockSmith() {
        // Takes the signer from the "signature" property of LockSmithSettings, so the app's
        // signature matches it exactly, with LockSmith installed and the permission declared.
        installLockSmith(LockSmithSettings.get().getProperty("signature"), true, true);
    }

    /** Refused by the activity itself (not an error such as a NullPointerException). */
    private static void refused(org.junit.function.ThrowingRunnable start) {
        // assertThrows also accepts subclasses, so comparing the exact class separates a
        // deliberate RuntimeException from, for example, a NullPointerException, which would fail
        // here.
        assertSame(RuntimeException.class, assertThrows(RuntimeException.class, start).getClass());
    }

    private Intent own(String cls) {
        // Explicit intent with no action, data or extras, aimed at a class in this app's package.
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    @Test
    public void aliasStartsItsTargetAndItsStartsAreResolved() throws Exception {
        // Built as a launcher would send it: MAIN action, LAUNCHER category, alias component.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, MAIN + AliasLauncherActivity.ALIAS_SUFFIX));
        // setup() runs create, start and resume, so the forward and the finish must have happened
        // by the time it returns.
        ActivityController<AliasLauncherActivity> c = Robolectric.buildActivity(AliasLauncherActivity.class, launch).setup();
        AliasLauncherActivity alias = c.get();
        Intent target = started.getNextStartedActivity();
        assertEquals(new ComponentName(pkg, MAIN), target.getComponent());
        // The forwarded intent must carry the alias's own ACTION_MAIN constant, keep the launcher
        // category and have FLAG_ACTIVITY_NEW_TASK set, while the alias itself is finishing.
        assertEquals(AliasLauncherActivity.ACTION_MAIN, target.getAction());
        assertTrue(target.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(alias.isFinishing());

        // An FPIntent handed to startActivity must reach the system as an instance of exactly
        // Intent, still naming the same component.
        alias.startActivity(new FPIntent(own(TI)));
        Intent out = started.getNextStartedActivity();
        assertEquals(TI, out.getComponent().getClassName());
        assertSame(Intent.class, out.getClass());

        // An action nothing resolves. Each start variant must report the failure in its own way:
        // ActivityNotFoundException from startActivity and from startActivities (even when the
        // array's first entry is valid), false from startActivityIfNeeded, and SendIntentException
        // from startIntentSender.
        Intent nowhere = new Intent("no.such.ACTION");
        assertThrows(ActivityNotFoundException.class, () -> alias.startActivity(nowhere));
        assertThrows(ActivityNotFoundException.class, () -> alias.startActivities(new Intent[] {own(TI), nowhere}));
        assertFalse(alias.startActivityIfNeeded(nowhere, 1));
        IntentSender sender = PendingIntent.getActivity(app, 0, own(TI), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        assertThrows(IntentSender.SendIntentException.class, () -> alias.startIntentSender(sender, nowhere, 0, 0, 0));
        // Nothing may be queued after the failures, not even the valid own(TI) that preceded the
        // bad entry in the startActivities array.
        assertNull(started.getNextStartedActivity());
    }

    /**
     * One shortcut entry: only the component package and class, under their IntentKey keys; all
     * other keys are optional.
     */
    private static PersistableBundle shortcut(String pkg, String cls) {
        PersistableBundle b = new PersistableBundle();
        b.putString(IntentKey.COMPONENT_PACKAGE.getKey(), pkg);
        b.putString(IntentKey.COMPONENT_CLASS.getKey(), cls);
        return b;
    }

    @Test
    public void shortcutStartsEachIntentOfItsBundle() {
        signedAsLockSmith();
        PersistableBundle first = shortcut(pkg, MAIN);
        // The first entry fills every IntentKey field so each copy can be checked; the second
        // names only its component.
        first.putString(IntentKey.ACTION.getKey(), "a.b.OPEN");
        first.putStringArray(IntentKey.CATEGORIES.getKey(), new String[] {"a.b.CAT"});
        first.putInt(IntentKey.FLAGS.getKey(), Intent.FLAG_ACTIVITY_CLEAR_TOP);
        first.putString(IntentKey.DATA.getKey(), "HTTP://Host/p");
        first.putString(IntentKey.TYPE.getKey(), "Text/Plain");
        PersistableBundle extras = new PersistableBundle();
        extras.putString("issue", "J-1");
        first.putPersistableBundle(IntentKey.EXTRAS.getKey(), extras);
        // The outer keys ("first", "second") are only labels; each value describes one intent to
        // start.
        PersistableBundle all = new PersistableBundle();
        all.putPersistableBundle("first", first);
        all.putPersistableBundle("second", shortcut(pkg, TI));

        ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent().putExtra(Intent.EXTRA_INTENT, all)).create().get();
        assertTrue(a.isFinishing());
        // Started intents are keyed by class name, so the test does not depend on the order in
        // which the two entries are started.
        Map<String, Intent> byClass = new HashMap<>();
        for (Intent i; (i = started.getNextStartedActivity()) != null; ) {
            byClass.put(i.getComponent().getClassName(), i);
        }
        assertEquals(2, byClass.size());
        Intent i = byClass.get(MAIN);
        assertEquals("a.b.OPEN", i.getAction());
        assertTrue(i.hasCategory("a.b.CAT"));
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly; any extra flag would fail this.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertEquals("http://Host/p", i.getDataString());
        assertEquals("text/plain", i.getType());
        assertEquals("J-1", i.getStringExtra("issue"));
        assertTrue(byClass.containsKey(TI));
    }

    @Test
    public void shortcutRefusesABadSignatureOrAMissingExtra() {
        // LockSmith is installed and the permission declared, so only the differing signer can
        // cause this refusal.
        installLockSmith("0badc0de", true, true);
        PersistableBundle all = new PersistableBundle();
        all.putPersistableBundle("0", shortcut(pkg, MAIN));
        Intent withBundle = new Intent().putExtra(Intent.EXTRA_INTENT, all);
        refused(() -> Robolectric.buildActivity(ShortcutActivity.class, withBundle).create());
        // With the correct signer, an intent without EXTRA_INTENT must also be refused as a
        // RuntimeException rather than failing some other way.
        signedAsLockSmith();
        refused(() -> Robolectric.buildActivity(ShortcutActivity.class, new Intent()).create());
        // Neither refused attempt may have started anything.
        assertNull(started.getNextStartedActivity());
    }

    private FPTrampolineActivity trampoline(Intent in, boolean taskRoot) {
        ActivityController<FPTrampolineActivity> c = Robolectric.buildActivity(FPTrampolineActivity.class, in);
        // isTaskRoot is set on the shadow before create(), because the launcher case below depends
        // on it during onCreate.
        shadowOf(c.get()).setIsTaskRoot(taskRoot);
        return c.create().get();
    }

    @Test
    public void trampolineStartsOnlyTheAppsOwnExplicitIntents() {
        signedAsLockSmith();
        // A single target passed in EXTRA_INTENT.
        FPTrampolineActivity t = trampoline(new Intent().putExtra(Intent.EXTRA_INTENT, own(TI)), true);
        assertTrue(t.isFinishing());
        assertEquals(TI, started.getNextStartedActivity().getComponent().getClassName());

        // Several targets passed in EXTRA_INITIAL_INTENTS, with an options bundle under
        // OPTIONS_EXTRA. Both targets are compared as a set, so their start order is free.
        Bundle options = new Bundle();
        options.putString("k", "v");
        trampoline(new Intent().putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {own(MAIN), own(TI)})
                .putExtra(FPTrampolineActivity.OPTIONS_EXTRA, options), true);
        assertEquals(java.util.Set.of(MAIN, TI), java.util.Set.of(started.getNextStartedActivity().getComponent().getClassName(),
                started.getNextStartedActivity().getComponent().getClassName()));

        // Refused: a component in another package, and an array in which a single implicit intent
        // (ACTION_VIEW, no component) sits beside a valid one.
        Intent foreign = new Intent().setComponent(new ComponentName("com.other", "com.other.Main"));
        refused(() -> trampoline(new Intent().putExtra(Intent.EXTRA_INTENT, foreign), true));
        refused(() -> trampoline(new Intent().putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[] {own(MAIN), new Intent(Intent.ACTION_VIEW)}), true));

        // A launcher intent above an existing task root only finishes; as the task's root it starts.
        Intent launcher = own(MAIN).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // When the activity is not the task root, it finishes without queuing anything.
        assertTrue(trampoline(new Intent().putExtra(Intent.EXTRA_INTENT, launcher), false).isFinishing());
        assertNull(started.getNextStartedActivity());
        trampoline(new Intent().putExtra(Intent.EXTRA_INTENT, launcher), true);
        assertEquals(MAIN, started.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trampolineRefusesWithoutLockSmithsSignatureOrPermission() {
        // Each step adds one more condition: first LockSmith is absent, then it is installed with
        // the permission undeclared, then everything is present except a matching signature. Every
        // step must be refused and start nothing.
        Intent in = new Intent().putExtra(Intent.EXTRA_INTENT, own(TI));
        String lockSmithSigner = LockSmithSettings.get().getProperty("signature");
        installLockSmith(lockSmithSigner, false, false);
        refused(() -> trampoline(in, true)); // LockSmith not installed
        installLockSmith(lockSmithSigner, true, false);
        refused(() -> trampoline(in, true)); // nobody declares the trampoline permission
        installLockSmith("0badc0de", true, true);
        refused(() -> trampoline(in, true));
        assertNull(started.getNextStartedActivity());
    }
}
