package com.valmelix.locksmith;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.logger.Logger;

import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide state of the wrapper and its link to the LockSmith app: the licence, the
 * start-up steps that need the key, the unlock prompt's results, the window and keyboard policy.
 */
public final class LockSmithWrapper {
    private static final String TAG = "LockSmithWrapper";
    public static final String LOCKSMITH_PACKAGE = "com.valmelix.locksmith";
    /** The authority of LockSmith's provider. */
    public static final String AUTHORITY = LOCKSMITH_PACKAGE + ".provider";
    public static final Uri APP_CONFIG_URI = Uri.parse("content://" + AUTHORITY + "/appconfig");
    public static final Uri TUNNELING_URI = Uri.parse("content://" + AUTHORITY + "/tunneling");
    public static final Uri INNER_TUNNEL_CERT_URI = Uri.parse("content://" + AUTHORITY + "/innertunnelcert");
    public static final Uri ES_CERT_AUTH_URI = Uri.parse("content://" + AUTHORITY + "/escertauth");
    public static final Uri LICENSE_URI = Uri.parse("content://" + AUTHORITY + "/license");
    public static final Uri KEY_URI = Uri.parse("content://" + AUTHORITY + "/key");
    /** The request code of LockSmith's unlock prompt. */
    public static final int PROMPT_REQUEST = 0xff01;
    /** Without user activity and holds for this long, the key is dropped. */
    static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000L;

    public static Context appContext;
    public static Context instance;
    public static WrapperContext wrapperContext;
    public static PackageInfo packageInfo;
    public static volatile boolean initialized;
    public static volatile boolean licenseValid;
    public static volatile boolean hasKey;
    public static boolean multiDexInstalled;
    public static String lastActivityName = "";

    private static boolean retireInProgress;
    private static boolean keyState;
    private static boolean selfCleared;
    private static BroadcastReceiver imeReceiver;
    private static ScheduledExecutorService background;

    /* The wrapper's native library, loaded once, before any native
     * call: this is the first class the start runs. */
    static {
        try {
            System.loadLibrary("fpwrapper");
        } catch (UnsatisfiedLinkError e) {
            loadPrivateCopy(e);
        }
    }

    /** The JVM binds a library to one class loader: another loader in this process (a test
     * host's sandbox) loads a copy of its own. */
    private static void loadPrivateCopy(UnsatisfiedLinkError e) {
        String name = System.mapLibraryName("fpwrapper");
        for (String dir : System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)) {
            java.io.File lib = new java.io.File(dir, name);
            if (lib.isFile()) {
                try {
                    java.io.File copy = java.io.File.createTempFile("fpwrapper", ".so");
                    copy.deleteOnExit();
                    java.nio.file.Files.copy(lib.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getPath());
                    return;
                } catch (java.io.IOException | UnsatisfiedLinkError e2) {
                    e.addSuppressed(e2);
                }
            }
        }
        Logger.e(TAG, "the native library did not load", e);
    }

    private LockSmithWrapper() {
    }

    /** Once per process: keeps the app, asks LockSmith for the licence and marks the wrapper up. */
    public static synchronized void initialize(Context app) {
        if (initialized) {
            return;
        }
        instance = app;
        if (appContext == null) {
            appContext = app;
        }
        try {
            packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = new PackageInfo();
            packageInfo.packageName = app.getPackageName();
        }
        licenseValid = queryLicense(app);
        initialized = true;
        Logger.i(TAG, "initialized, licence " + (licenseValid ? "granted" : "refused"));
    }

    private static boolean queryLicense(Context app) {
        try (Cursor c = app.getContentResolver().query(LICENSE_URI, new String[] {app.getPackageName()}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                Logger.e(TAG, "LockSmith gave no licence answer");
                return false;
            }
            int retire = c.getColumnIndex("retire");
            retireInProgress = retire >= 0 && c.getInt(retire) != 0;
            int reason = c.getColumnIndex("reason");
            boolean valid = c.getInt(c.getColumnIndexOrThrow("valid")) != 0;
            if (!valid) {
                Logger.e(TAG, "Licence refused: " + (reason >= 0 ? c.getString(reason) : ""));
            }
            return valid;
        } catch (RuntimeException e) {
            Logger.e(TAG, "Licence query failed", e);
            return false;
        }
    }

    /** Once per process, before the keyed services start: clears what an earlier session left. */
    public static synchronized void selfClearOnce() {
        if (selfCleared) {
            return;
        }
        selfCleared = true;
        lastActivityName = "";
        KeyManager.promptDone();
    }

    /** Starts the idle check that drops the key after IDLE_TIMEOUT_MS without use. */
    public static synchronized void startBackgroundWork(Context app) {
        if (background != null) {
            return;
        }
        background = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LockSmithWrapper-idle");
            t.setDaemon(true);
            return t;
        });
        background.scheduleWithFixedDelay(() -> {
            if (KeyManager.isIdle(IDLE_TIMEOUT_MS) && KeyManager.getKey(false) != null) {
                Logger.i(TAG, "idle, dropping the key");
                KeyManager.forgetKey();
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /** Marks whether the app's keyed services have started. */
    public static synchronized void setKeyState(boolean started) {
        keyState = started;
    }

    /** Component onCreates held back until the app starts; none is held back in this build. */
    public static void runDelayedOnCreates() {
    }

    /**
     * Finishes the application's start where attach found no key: once a key is there, the keyed
     * services start, as attachBaseContext would have started them.
     */
    public static void runApplicationOnCreate() {
        synchronized (LockSmithWrapper.class) {
            if (keyState || !licenseValid || appContext == null || KeyManager.getKey(true) == null) {
                return;
            }
            keyState = true;
        }
        hasKey = true;
        selfClearOnce();
        Logger.init(true, appContext);
        TunnelManager.refreshConfig();
        AppConfigCache.refresh();
        startBackgroundWork(appContext);
    }

    public static synchronized void shutdown() {
        if (background != null) {
            background.shutdownNow();
            background = null;
        }
        KeyManager.forgetKey();
        keyState = false;
        hasKey = false;
        Logger.flushLogs();
    }

    /** The gate before an activity is created: false without a valid licence, and the key is forgotten. */
    public static boolean broadcastForgetKey(Activity activity) {
        if (licenseValid && initialized) {
            return true;
        }
        Logger.e(TAG, "No valid licence, " + activity.getClass().getName() + " finishes");
        KeyManager.forgetKey();
        return false;
    }

    /** While the app's data is open (a key is there), screen capture is blocked. */
    public static boolean isAccessAllowed() {
        return licenseValid && KeyManager.getKey(false) != null;
    }

    public static void applyWindowFlags(Window window) {
        if (window != null && isAccessAllowed()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * An activity of the app came to the front (true): a prompt that was shown is over. Or it left
     * the front (false): the idle time counts from here.
     */
    public static void updatePromptState(boolean inFront) {
        if (inFront) {
            KeyManager.promptDone();
        } else {
            KeyManager.notifyUserInteraction();
        }
    }

    /** Hands the unlock prompt's result (its data and code) to LockSmith. */
    public static void startMdmClient(Context context, String data, int resultCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(LOCKSMITH_PACKAGE)
                .putExtra("resultCode", resultCode).putExtra("package", context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "LockSmith cannot take the prompt's result " + resultCode);
        }
    }

    /** Replays a deferred onCreate with its persistable state. */
    public static void restoreState(Activity activity, Bundle state, PersistableBundle persistent) {
        activity.onCreate(state, persistent);
    }

    /** Replays a deferred onPostCreate with its persistable state. */
    public static void restoreExtras(Activity activity, Bundle state, PersistableBundle persistent) {
        activity.onPostCreate(state, persistent);
    }

    /** Before a keyed resume: the resume counts as user activity. */
    public static void refreshAccessFlag(Activity activity) {
        KeyManager.notifyUserInteraction();
    }

    /**
     * The keyboard policy: the current input method is a custom keyboard (not a system one)
     * missing from the app config's whitelist.
     */
    public static boolean shouldWipe(Activity activity) {
        String ime = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName cn = ime == null ? null : ComponentName.unflattenFromString(ime);
        if (cn == null) {
            return false;
        }
        HashSet<String> whitelist = AppConfigCache.getCustomKeyboardWhitelist();
        if (whitelist.contains(cn.getPackageName()) || whitelist.contains(ime)) {
            return false;
        }
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(cn.getPackageName(), 0);
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** Before an activity leaves for the keyboard policy: watches for the input method to change. */
    public static synchronized void registerReceivers(Activity activity) {
        if (imeReceiver != null || appContext == null) {
            return;
        }
        imeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i(TAG, "input method changed");
                lastActivityName = "";
            }
        };
        appContext.registerReceiver(imeReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
    }

    public static boolean hasValidKey() {
        return KeyManager.getKey(false) != null;
    }

    public static byte[] getCachedKey() {
        return KeyManager.getKey(false);
    }

    public static boolean isRetireInProgress() {
        return retireInProgress;
    }

    public static boolean isSecureMode() {
        return licenseValid && initialized;
    }

    public static String getPackageName() {
        return packageInfo != null ? packageInfo.packageName : appContext.getPackageName();
    }

    /** The app's string resource of that name, or the name when there is none. */
    public static String translateString(String name) {
        Context c = instance != null ? instance : appContext;
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        return id == 0 ? name : c.getString(id);
    }

    /** Starts an activity through the wrapper: as a plain Intent, from the app if there is no activity. */
    public static void startActivityCompat(Activity activity, Intent intent) {
        if (activity != null) {
            activity.startActivity(FPIntent.makeParcelable(intent));
        } else {
            appContext.startActivity(FPIntent.makeParcelable(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Starts the intent if an activity answers it. */
    public static void startActivityChecked(Activity activity, Intent intent) {
        Intent resolved = FPIntent.resolveActivityInternal(activity.getPackageManager(), intent);
        if (resolved == null) {
            Logger.w(TAG, "No activity for " + intent);
            return;
        }
        activity.startActivity(FPIntent.makeParcelable(resolved));
    }

    public static void startActivitiesChecked(Activity activity, Intent[] intents) {
        startActivitiesChecked(activity, intents, null);
    }

    /** Starts the intents if an activity answers each of them; else none. */
    public static void startActivitiesChecked(Activity activity, Intent[] intents, Bundle options) {
        Intent[] resolved = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            resolved[i] = FPIntent.makeParcelable(FPIntent.resolveActivityInternal(activity.getPackageManager(), intents[i]));
            if (resolved[i] == null) {
                Logger.w(TAG, "No activity for " + intents[i]);
                return;
            }
        }
        activity.startActivities(resolved, options);
    }
}
