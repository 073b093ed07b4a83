/*
 * Puts a Robolectric process into the state a granted LockSmith licence leaves. installLockSmith
 * registers LockSmithProvider under the wrapper's authority. Once an application exists, it also
 * installs a LockSmith package with provider, unlock activity and log service, and binds
 * LogService. grant() runs it, then sets LockSmithWrapper's static fields and optionally unlocks a
 * key. reset() shuts the wrapper down and clears those fields, the settings and the logger state.
 */
package com.valmelix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithProvider;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.UnlockActivity;
import com.valmelix.logger.LogService;
import com.valmelix.logger.Logger;
import com.valmelix.logger.RemoteLogger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests start behind the licence gate: grant() sets the state a granted licence leaves (LockSmith's
 * stand-in installed, licence valid, wrapper initialised, appContext, and with a key, the key the
 * stand-in hands after its unlock prompt); reset() (call it in @After) undoes it.
 */
public final class GrantedLicence {
    private GrantedLicence() {
    }

    /**
     * LockSmith's stand-in as the device has it installed: package, signer, provider, prompt, log
     * service. Before the application is created (@LazyApplication), only its provider is there.
     */
    public static void installLockSmith() {
        // Registered before the application check, so the provider is present in both the lazy and
        // the created case.
        ShadowContentResolver.registerProviderInternal(LockSmithWrapper.AUTHORITY, new LockSmithProvider());
        if (RuntimeEnvironment.application == null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        String pkg = LockSmithWrapper.LOCKSMITH_PACKAGE;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        // The signer comes from the "signature" property in LockSmithSettings, so a signature
        // check on this package sees the value the settings hold.
        pi.signatures = new Signature[] {new Signature(LockSmithSettings.get().getProperty("signature"))};
        ProviderInfo provider = new ProviderInfo();
        provider.authority = LockSmithWrapper.AUTHORITY;
        provider.name = LockSmithProvider.class.getName();
        ActivityInfo unlock = new ActivityInfo();
        unlock.name = UnlockActivity.class.getName();
        ServiceInfo log = new ServiceInfo();
        log.name = LogService.class.getName();
        // All three components share the package and ApplicationInfo and are exported, so the app
        // can reach them from its own package.
        for (android.content.pm.ComponentInfo ci : new android.content.pm.ComponentInfo[] {provider, unlock, log}) {
            ci.packageName = pkg;
            ci.applicationInfo = ai;
            ci.exported = true;
        }
        pi.providers = new ProviderInfo[] {provider};
        pi.activities = new ActivityInfo[] {unlock};
        pi.services = new ServiceInfo[] {log};
        shadowOf(context.getPackageManager()).installPackage(pi);
        // Robolectric builds the service, and a bindService to LockSmith's LogService component
        // then receives its onBind binder; the logger's native path depends on this bind.
        LogService service = Robolectric.setupService(LogService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, LogService.class.getName()), service.onBind(null));
    }

    /** Licence granted, wrapper initialised, with the stand-in's key. */
    public static Application grant() {
        return grant(true);
    }

    public static Application grant(boolean withKey) {
        Application app = RuntimeEnvironment.getApplication();
        installLockSmith();
        LockSmithWrapper.appContext = app;
        LockSmithWrapper.instance = app;
        LockSmithWrapper.licenseValid = true;
        LockSmithWrapper.initialized = true;
        if (withKey) {
            // Unlocking under the app's package makes a key available; hasKey records whether
            // KeyProvider.KeyManager.getKey(true) then returns one.
            LockSmithSettings.unlock(app.getPackageName());
            LockSmithWrapper.hasKey = KeyProvider.KeyManager.getKey(true) != null;
        }
        return app;
    }

    /** Back to the state of a process that has not started. */
    public static void reset() {
        // The wrapper is shut down and settings reset before the fields are cleared;
        // AppConfigCache is refreshed only while appContext is still set, which is why it comes
        // before appContext is nulled.
        LockSmithWrapper.shutdown();
        LockSmithWrapper.updatePromptState(true);
        LockSmithSettings.reset();
        if (LockSmithWrapper.appContext != null) {
            AppConfigCache.refresh();
        }
        LockSmithWrapper.appContext = null;
        LockSmithWrapper.instance = null;
        LockSmithWrapper.wrapperContext = null;
        LockSmithWrapper.packageInfo = null;
        LockSmithWrapper.licenseValid = false;
        LockSmithWrapper.initialized = false;
        LockSmithWrapper.multiDexInstalled = false;
        LockSmithWrapper.lastActivityName = "";
        // The same logger fields NativeLoggerTest clears, so a test that joined RemoteLogger
        // leaves the next one logging to logcat.
        ReflectionHelpers.setStaticField(Logger.class, "remote", null);
        ReflectionHelpers.setStaticField(RemoteLogger.class, "useNativeLog", false);
    }
}
