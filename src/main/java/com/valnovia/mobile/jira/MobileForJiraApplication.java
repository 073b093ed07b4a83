/*
 * Starts a Titanium-based Android application whose startup is gated by static state on
 * LockSmithWrapper. attachBaseContext wraps the platform context in one shared WrapperContext and
 * installs MultiDex once. When the license is valid and a key exists, it also runs the
 * key-dependent setup. The platform base is forwarded into the wrapper only when LockSmithWrapper
 * reports initialized. onCreate then returns at once, runs the plain Titanium onCreate, or runs
 * delayed onCreates and registers the bundled native modules with a V8 runtime. Configuration
 * changes and termination are routed through the same flags, and termination ends with
 * LockSmithWrapper.shutdown.
 */
package com.valnovia.mobile.jira;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.valmelix.FPMethodReflect;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.WrapperContext;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.logger.Logger;

import java.lang.reflect.InvocationTargetException;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.appcelerator.titanium.TiVerify;

/**
 * The lifecycle overrides share their state through static fields on LockSmithWrapper, not
 * instance fields, so a later instance in the same process sees the flags and wrapper that an
 * earlier one set.
 */
public final class MobileForJiraApplication extends TiApplication {
    /**
     * Log tag used for module registration and onAppCreate failures; the LockSmith paths log under
     * their own literal tags instead.
     */
    private static final String TAG = "MobileForJiraApplication";

    /**
     * Runs the full Titanium start in a fixed order: superclass onCreate, app info, ten bootstrap
     * classes added to one V8Runtime, KrollRuntime.init and postOnCreate. After that, each module
     * gets an optional onAppCreate call followed by its module info. Any failure logs and
     * rethrows, which ends startup at that point, so no later module is registered. It is reached
     * from onCreate only when LockSmithWrapper is initialized, and it makes the superclass
     * onCreate call itself.
     */
    private void initExternalModules() {
        // The superclass onCreate runs first, before appInfo is assigned and before any runtime
        // exists.
        super.onCreate();

        appInfo = new MobileForJiraAppInfo(this);
        postAppInfo();

        //START of adding external modules
        V8Runtime runtime = new V8Runtime();
        {
            // Each block resolves a bootstrap class by name and registers it under its module id,
            // which is the class's package. The variable stays null if lookup throws, but the
            // catch always rethrows, so a null class never reaches addExternalModule.
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("dk.napp.drawer.NappdrawerBootstrap");
                runtime.addExternalModule("dk.napp.drawer", (Class) externalModule);
            } catch (Throwable t) {
                // Catching Throwable means Errors are logged too. A RuntimeException is rethrown
                // unchanged, and any other Throwable, checked exception or Error alike, is wrapped
                // in a new RuntimeException. Either way, the remaining registrations and
                // KrollRuntime.init do not run.
                Logger.e(TAG, "Failed to add external module: " + "dk.napp.drawer.NappdrawerBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            // Same pattern as above; the id passed here also appears as the second field of this
            // module's KrollModuleInfo further down.
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("com.lansanor.reqstorageperm.TiAndroidRequeststoragepermissionBootstrap");
                runtime.addExternalModule("com.lansanor.reqstorageperm", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "com.lansanor.reqstorageperm.TiAndroidRequeststoragepermissionBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("se.ixbenor.imagecropper.TiImageCropperBootstrap");
                runtime.addExternalModule("se.ixbenor.imagecropper", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "se.ixbenor.imagecropper.TiImageCropperBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("titutorial.audiorecorder.AudiorecorderBootstrap");
                runtime.addExternalModule("titutorial.audiorecorder", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "titutorial.audiorecorder.AudiorecorderBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("br.com.zenritia.pushclient.PushClientBootstrap");
                runtime.addExternalModule("br.com.zenritia.pushclient", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "br.com.zenritia.pushclient.PushClientBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("com.polancomedia.cookies.AndroidBootstrap");
                runtime.addExternalModule("com.polancomedia.cookies", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "com.polancomedia.cookies.AndroidBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                // TiShare is added to the runtime here, but it gets no onAppCreate call later;
                // only its module info is registered.
                externalModule = FPReflect.forName("com.valnovia.tiShare.TiShareBootstrap");
                runtime.addExternalModule("com.valnovia.tiShare", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "com.valnovia.tiShare.TiShareBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("com.tripvi.drawerlayout.DrawerlayoutBootstrap");
                runtime.addExternalModule("com.tripvi.drawerlayout", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "com.tripvi.drawerlayout.DrawerlayoutBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                externalModule = FPReflect.forName("in.prashant.imagepicker.ImagepickerBootstrap");
                runtime.addExternalModule("in.prashant.imagepicker", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "in.prashant.imagepicker.ImagepickerBootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }
        {
            Class<?> externalModule = null;
            try {
                // Base64 is the tenth and last bootstrap; like TiShare, it later gets module info
                // but no onAppCreate call.
                externalModule = FPReflect.forName("com.valnovia.base64.Base64Bootstrap");
                runtime.addExternalModule("com.valnovia.base64", (Class) externalModule);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to add external module: " + "com.valnovia.base64.Base64Bootstrap");
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        // All ten addExternalModule calls are made before the runtime is handed to
        // KrollRuntime.init, and every onAppCreate call below comes after postOnCreate.
        KrollRuntime.init(this, runtime);
        postOnCreate();
        // END of adding external modules
        {
            try {
                // Looks up an onAppCreate method that takes a TiApplication on the module class,
                // then invokes it with a null target, as for a static method, and this as the
                // argument.
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("dk.napp.drawer.NappdrawerModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "dk.napp.drawer.NappdrawerModule" + "." + "onAppCreate" + "()");
                // A throw from inside onAppCreate arrives wrapped in InvocationTargetException,
                // and unwrapping it surfaces the module's own exception. Example: onAppCreate
                // throws IllegalStateException; the caught exception's cause is that
                // IllegalStateException, which is a RuntimeException and is rethrown as is. A
                // lookup failure has no such wrapper and is rethrown or wrapped directly.
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        // Module info is registered right after that module's onAppCreate succeeds; if onAppCreate
        // throws, this registration and all later ones are skipped.
        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "nappslide",
            "dk.napp.drawer",
            "0f157d47-db5c-4891-8197-c851e8d329e0",
            "2.0.2",
            "Napp Drawer",
            "Sam Carter",
            "MIT",
            "Napp ApS"
        ));
        {
            try {
                // Same lookup, invoke and unwrap sequence, repeated for each module that has an
                // onAppCreate step.
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("com.lansanor.reqstorageperm.TiAndroidRequeststoragepermissionModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "com.lansanor.reqstorageperm.TiAndroidRequeststoragepermissionModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "ti-android-requeststoragepermission",
            "com.lansanor.reqstorageperm",
            "ce7a80a6-c6c4-47c4-bc5a-9057dc4bfa35",
            "1.0.0",
            "ti-android-requeststoragepermission",
            "Lee Morgan",
            "MIT License",
            "2015 BOXOUT THINKERS"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("se.ixbenor.imagecropper.TiImageCropperModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "se.ixbenor.imagecropper.TiImageCropperModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "TiImageCropper",
            "se.ixbenor.imagecropper",
            "3f9278fb-c443-430a-8b6c-e7ee932b746c",
            "2.0.0",
            "TiImageCropper",
            "Chris Avery",
            "MIT",
            "Copyright (c) 2015 by Ixbenor AB"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("titutorial.audiorecorder.AudiorecorderModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "titutorial.audiorecorder.AudiorecorderModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "audiorecorder",
            "titutorial.audiorecorder",
            "d69ff376-8e98-4f9f-876c-f807e5f50933",
            "1.0.0",
            "AudioRecorder",
            "Robin Hale",
            "Specify your license",
            "Copyright (c) 2013 by Your Company"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("br.com.zenritia.pushclient.PushClientModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "br.com.zenritia.pushclient.PushClientModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "PushClient",
            "br.com.zenritia.pushclient",
            "12345678-52ae-4c19-89e5-655a44dd0483",
            "2.0.0",
            "Push Client Module",
            "Jordan Blake",
            "Private",
            "ZenriTia Tecnologia"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("com.polancomedia.cookies.AndroidModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "com.polancomedia.cookies.AndroidModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "android",
            "com.polancomedia.cookies",
            "14f282f0-e7c7-4085-bbff-ed4e686acea4",
            "2.0",
            "Me want cookies. OM NOM NOM.",
            "Taylor Quinn",
            "MIT",
            "2014 Polanco Media, LLC"
        ));
        // TiShare's info follows the cookies module's directly, because TiShare has no onAppCreate
        // step between them.
        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "TiShare",
            "com.valnovia.tiShare",
            "5825dacc-f6d1-41d5-96dc-3a8506074a57",
            "1.0.5",
            "TiShare",
            "Example Vendor",
            "Specify your license",
            "Copyright (c) 2018 by Example Vendor"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("com.tripvi.drawerlayout.DrawerlayoutModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "com.tripvi.drawerlayout.DrawerlayoutModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "drawerlayout",
            "com.tripvi.drawerlayout",
            "f0a61bb9-3c4d-457f-84c7-3980a13e3dd2",
            "3.0.1",
            "Native Android DrawerLayout for Titanium",
            "nightowl, codewren",
            "MIT license",
            "Copyright (c) 2013 - 2014 by Tripvi Inc., 2015 - 2016 by Casey Ward"
        ));
        {
            try {
                FPMethodReflect.invoke(FPReflect.getMethod(FPReflect.forName("in.prashant.imagepicker.ImagepickerModule"), "onAppCreate",  TiApplication.class), null, this);
            } catch (Throwable th) {
                Throwable t = th;
                Logger.e(TAG, "Error invoking: " + "in.prashant.imagepicker.ImagepickerModule" + "." + "onAppCreate" + "()");
                if ((t instanceof InvocationTargetException) && (t.getCause() != null)) {
                    t = t.getCause();
                }
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "imagepicker",
            "in.prashant.imagepicker",
            "0e233245-8692-4e70-bcec-00f3f1bb9014",
            "2.0.1",
            "Titanium Multi-Imagepicker module lets you select multiple images from its inbuilt gallery with lots of customization options",
            "Drew Ellis",
            "Apache 2.0",
            "Copyright (c) 2017 by Drew Ellis"
        ));
        // Final registration. Base64 also has no onAppCreate, so once the imagepicker module's
        // onAppCreate succeeds, no reflective call remains that could abort startup.
        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "Base64",
            "com.valnovia.base64",
            "4b188b2b-7ea2-4016-93a6-7d9795735028",
            "1.0.1",
            "Base64",
            "Example Vendor",
            "Specify your license",
            "Copyright (c) 2018 by"
        ));
    }

    /**
     * Builds a TiVerify for the given root activity and this application and runs its check;
     * nothing is kept between calls.
     */
    @Override
    public void verifyCustomModules(TiRootActivity rootActivity) {
        TiVerify verify = new TiVerify(rootActivity, this);
        verify.verify();
    }

    /**
     * Second half of attachBaseContext, reached only when LockSmithWrapper is initialized.
     */
    private void doAttachBaseContext(Context base) {
        attachUserContext(base);
    }

    /**
     * Returns the superclass's base context, which attachBaseContext set to the shared wrapper
     * rather than to the platform base passed in.
     */
    private Context superGetBaseContext() {
        return super.getBaseContext();
    }

    private void doOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The termination step wrapped by onTerminate's try/finally, so a throw here still leads to
     * shutdown.
     */
    private void doOnTerminate() {
        super.onTerminate();
    }

    /**
     * Hands the platform base to the shared wrapper unless it is the wrapper itself, which keeps
     * the wrapper from being attached to itself. Example: a fresh platform context differs by
     * identity, so it is logged as a warning and attached; passing wrapperContext only produces
     * the info line. Requires wrapperContext to be non-null, which attachBaseContext ensures
     * before calling.
     */
    private void attachUserContext(Context base) {
        if (base != LockSmithWrapper.wrapperContext) {
            Logger.w("StaticWrappers", "User wanted to call attachBaseContext with wrapped context users = " + base + ", our = " + LockSmithWrapper.wrapperContext);
            LockSmithWrapper.wrapperContext.attachContext(base);
        }
        Logger.i("StaticWrappers", "attachBaseContext user call");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapper is created once per process from the first base seen, and later calls reuse
        // it rather than replace it.
        if (LockSmithWrapper.wrapperContext == null)
            LockSmithWrapper.wrapperContext = new WrapperContext(base);
        // The superclass is given the wrapper, not the platform base, so inherited ContextWrapper
        // calls go through the wrapper.
        super.attachBaseContext(LockSmithWrapper.wrapperContext);
        // This static flag lets the whole setup block run at most once per process, even if
        // attachBaseContext is called again. MultiDex.install comes first so that classes in
        // secondary dex files can load during the calls below.
        if (!LockSmithWrapper.multiDexInstalled) {
            MultiDex.install(LockSmithWrapper.wrapperContext);
            LockSmithWrapper.multiDexInstalled = true;
            // appContext is set only if nothing set it earlier, and only in that case does
            // initialize run with this instance.
            if (LockSmithWrapper.appContext == null) {
                LockSmithWrapper.appContext = this;
                LockSmithWrapper.initialize(this);
            }
            // Without a valid license the key work is skipped, and onCreate later returns early as
            // well.
            if (LockSmithWrapper.licenseValid) {
                // If getKey(true) returns null, hasKey stays false, every step below is skipped
                // and the key state is left untouched.
                LockSmithWrapper.hasKey = KeyProvider.KeyManager.getKey(true) != null;
                Logger.d("LockSmithWrapper", "attachBaseContext init called, has key: " + LockSmithWrapper.hasKey);
                if (LockSmithWrapper.hasKey) {
                    Logger.d("LockSmithWrapper", "We have a key!");
                    // The key-dependent steps run in this order: self-clear, logger init with
                    // appContext, tunnel and app config refresh, background work started with
                    // this, and key state set to true last.
                    LockSmithWrapper.selfClearOnce();
                    Logger.init(true, LockSmithWrapper.appContext);
                    TunnelManager.refreshConfig();
                    AppConfigCache.refresh();
                    LockSmithWrapper.startBackgroundWork(this);
                    LockSmithWrapper.setKeyState(true);
                }
            }
        }
        // This is checked after the setup block, so it reflects anything that block changed; when
        // it is false, the platform base is not forwarded to the wrapper here.
        if (LockSmithWrapper.initialized) {
            doAttachBaseContext(base);
        }
    }

    @Override
    public Context getBaseContext() {
        return LockSmithWrapper.wrapperContext.getBaseContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass handler runs once either way: directly before initialization, where
        // only the forwarded call is suppressed, and through the forwarded call after it.
        if (!LockSmithWrapper.initialized) {
            super.onConfigurationChanged(newConfig);
            Logger.e("LockSmithWrapper", "App not initialized yet. So suppressing onConfigurationChanged");
            return;
        }
        doOnConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // Without a valid license nothing runs, not even the superclass onCreate, so the Titanium
        // runtime and modules stay uninitialized.
        if (!LockSmithWrapper.licenseValid)
            return;
        // On the initialized path, delayed onCreates run before initExternalModules, which calls
        // super.onCreate itself. The else branch is the only other place super.onCreate runs, so
        // it runs once on either path.
        if (LockSmithWrapper.initialized) {
            LockSmithWrapper.runDelayedOnCreates();
            initExternalModules();
        } else {
            super.onCreate();
        }
    }

    @Override
    public void onTerminate() {
        // finally makes shutdown run even when the superclass onTerminate throws; the exception
        // still propagates after shutdown returns.
        try {
            doOnTerminate();
        } finally {
            LockSmithWrapper.shutdown();
        }
    }


}
