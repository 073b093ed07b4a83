/*
 * Holds back the base activity's lifecycle callbacks until KeyManager grants a key, then replays
 * them in lifecycle order. When onCreate or onStart runs without a key, needsCreate, pendingBundle
 * and needsStart record the skipped steps, and pendingIntent queues an intent that arrives while
 * no key is held. The first of onStart, onRestart, onResume or onNewIntent that gets a key replays
 * creation (create and post-create, or restoreState and restoreExtras when usePersistableState is
 * set), then start. onResume picks the path: the keyed path clears superPath, and the fallback
 * path sets it, which sends pause, post-resume, stop and state saving straight to the base class.
 */
package org.appcelerator.titanium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.locksmith.ActivityHooks;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

public class TiTranslucentActivity extends TiActivity {

    /**
     * Set when state is saved while superPath is true, so the next keyed onCreate passes null
     * instead of that saved bundle.
     */
    private transient boolean savedOnSuperPath = false;
    /**
     * Saved state kept from a deferred onCreate for the later replay; cleared when state is saved
     * on the fallback path.
     */
    private transient Bundle pendingBundle = null;
    private transient Object pendingPersistableBundle = null;
    private transient boolean usePersistableState = false;
    /**
     * True after onStart ran without a key, so the next keyed callback replays the helper start.
     */
    private transient boolean needsStart = false;
    /**
     * True when onCreate could not get a key. It also sends onDestroy, onPostCreate and
     * onTitleChanged straight to the base class until a keyed callback replays creation.
     */
    private transient boolean needsCreate = false;
    /**
     * Chosen in onResume: true when resume took the fallback path, false after a keyed resume.
     */
    private transient boolean superPath = false;
    /**
     * Intent received without a key; a keyed onNewIntent clears it, and a keyed onResume delivers
     * it once and then clears it.
     */
    private transient Intent pendingIntent = null;
    /**
     * Reset in each onCreate and set by onPostCreate when this class differs from
     * lastActivityName; onResume runs the wipe check only while it is true.
     */
    private transient boolean classChanged;

    /**
     * Each of these forwards to the matching base-class callback; the overrides call them on the
     * keyed path and call super directly on the fallback path.
     */
    private void superAttachBaseContext(Context base) { super.attachBaseContext(base); }
    private void superOnActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }
    private void superOnCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
    private void superOnDestroy() { super.onDestroy(); }
    private void superOnNewIntent(Intent intent) { super.onNewIntent(intent); }
    private void superOnPause() { super.onPause(); }
    private void superOnPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); }
    private void superOnPostResume() { super.onPostResume(); }
    private void superOnRestart() { super.onRestart(); }
    private void superOnRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    private void superOnResume() { super.onResume(); }
    private void superOnSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
    private void superOnStart() { super.onStart(); }
    private void superOnStop() { super.onStop(); }
    private void superOnTitleChanged(CharSequence title, int color) { super.onTitleChanged(title, color); }
    private void superOnUserInteraction() { super.onUserInteraction(); }

    @Override
    protected void attachBaseContext(Context base) {
        if (LockSmithWrapper.initialized) {
            superAttachBaseContext(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Without a valid license the result is dropped, so the base class does not see it either.
        if (!LockSmithWrapper.licenseValid) { return; }
        
        LockSmithWrapper.updatePromptState(true);
        // PROMPT_REQUEST results are handled here: code 1 finishes, codes 2 to 4 first pass the
        // data string and code to startMdmClient, and any other code is ignored; other request
        // codes reach the base class.
        if (requestCode == LockSmithWrapper.PROMPT_REQUEST) {
            if (resultCode == 1) {
                super.finish();
            } else if (resultCode == 2
                    || resultCode == 3
                    || resultCode == 4) {
                LockSmithWrapper.startMdmClient(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                super.finish();
            }
        } else {
            superOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything between enter and afterCreate runs inside the hook, and afterCreate runs even
        // after an early return or an exception.
        ActivityHooks.enter(this);
        try {
            classChanged = false;

            // The base onCreate still runs, with no state, so the activity is created before
            // finish is called.
            if (!LockSmithWrapper.broadcastForgetKey(this)) {
                super.onCreate(null);
                super.finish();
                return;
            }

            // With a key, creation runs now; without one, the bundle is kept and the create is
            // replayed later.
            if (KeyManager.instance.acquireKey(this, true)) {
                try {
                    this.needsCreate = false;
                    LockSmithWrapper.runApplicationOnCreate();
                    // State saved while the direct-super path was active (savedOnSuperPath) is
                    // dropped, so the helper path starts without it.
                    superOnCreate(savedOnSuperPath ? null : savedInstanceState);

                    if (ActivityHooks.shouldApplyWindowFlags(this)) {
                        LockSmithWrapper.applyWindowFlags(this.getWindow());
                    }
                } finally {
                    // Released in finally so the key is returned even when creation throws.
                    KeyManager.instance.release();
                }
            } else {
                this.needsCreate = true;
                this.pendingBundle = savedInstanceState;
            }
        } finally {
            ActivityHooks.afterCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        // If creation was deferred and never replayed, the helper onCreate never ran, so
        // destruction goes straight to the base class.
        if (!LockSmithWrapper.licenseValid || needsCreate) {
            super.onDestroy();
        } else {
            superOnDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without a license the intent is only queued; onResume's fallback path does not deliver
        // it, so it waits for a later keyed resume.
        if (!LockSmithWrapper.licenseValid) {
            this.pendingIntent = intent;
            return;
        }
        
        if (KeyManager.instance.acquireKey(this)) {
            try {
                this.pendingIntent = null;
                LockSmithWrapper.runApplicationOnCreate();
                // Creation and start are replayed before the intent is delivered, matching the
                // order a normal lifecycle would have.
                if (this.needsCreate) {
                    this.needsCreate = false;
                    if (this.usePersistableState) {
                        LockSmithWrapper.restoreState(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                        LockSmithWrapper.restoreExtras(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                    } else {
                        superOnCreate(this.pendingBundle);
                        superOnPostCreate(this.pendingBundle);
                    }
                }
                if (this.needsStart) {
                    this.needsStart = false;
                    superOnStart();
                }
                superOnNewIntent(intent);
            } finally {
                KeyManager.instance.release();
            }
        } else {
            this.pendingIntent = intent;
        }
    }

    @Override
    protected void onPause() {
        // Clearing lastActivityName makes the next onPostCreate see a change and set classChanged.
        LockSmithWrapper.updatePromptState(false);
        LockSmithWrapper.lastActivityName = "";

        try {
            if (this.superPath) {
                super.onPause();
            } else {
                superOnPause();
            }
        } finally {
            // The key taken by onResume's keyed path is not released there; it is released here,
            // whichever path resume took.
            KeyManager.instance.release();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (!LockSmithWrapper.licenseValid) {
            super.onPostCreate(null);
            super.finish();
            return;
        }
        
        if (this.needsCreate) {
            super.onPostCreate(savedInstanceState);
        } else {
            superOnPostCreate(savedInstanceState);
        }

        // Example: if the last value recorded was the string for another activity class, this name
        // differs, so classChanged becomes true and this name is stored.
        String activityName = getClass().toString();
        if (LockSmithWrapper.lastActivityName.isEmpty() || !LockSmithWrapper.lastActivityName.equals(activityName)) {
            classChanged = true;
            LockSmithWrapper.lastActivityName = activityName;
        }
    }

    @Override
    protected void onPostResume() {
        if (this.superPath) {
            super.onPostResume();
        } else {
            superOnPostResume();
        }
    }

    @Override
    protected void onRestart() {
        // With no license or no key, only the base onRestart runs, and the deferred flags stay set
        // for a later callback.
        if (!LockSmithWrapper.licenseValid || !KeyManager.instance.acquireKey(this)) {
            super.onRestart();
            return;
        }
        
        LockSmithWrapper.runApplicationOnCreate();
        try {
            if (this.needsCreate) {
                this.needsCreate = false;
                if (this.usePersistableState) {
                    LockSmithWrapper.restoreState(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                    LockSmithWrapper.restoreExtras(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                } else {
                    superOnCreate(this.pendingBundle);
                    superOnPostCreate(this.pendingBundle);
                }
            }
            // A deferred start is replayed with a matching stop, because a restart follows a stop
            // and onStart comes next.
            if (this.needsStart) {
                this.needsStart = false;
                superOnStart();
                superOnStop();
            }
            superOnRestart();
        } finally {
            KeyManager.instance.release();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        superOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Prompt state is only set to true when the activity is not finishing.
        if (!isFinishing()) { LockSmithWrapper.updatePromptState(true); }
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);

        // The fallback path sets superPath to true. While it is true, onPause, onPostResume, onStop
        // and onSaveInstanceState go straight to the base class.
        if (isFinishing() || !LockSmithWrapper.licenseValid || !KeyManager.instance.acquireKey(this)) {
            // The screen-off check only logs; the fallback runs either way.
            if (!powerManager.isScreenOn()) { Logger.d("LockSmithWrapper", "screen off .. skip on resume"); }
            this.superPath = true;
            super.onResume();
        } else {
            LockSmithWrapper.runApplicationOnCreate();

            LockSmithWrapper.refreshAccessFlag(this);

            if (this.needsCreate) {
                this.needsCreate = false;
                if (this.usePersistableState) {
                    LockSmithWrapper.restoreState(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                    LockSmithWrapper.restoreExtras(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                } else {
                    superOnCreate(this.pendingBundle);
                    superOnPostCreate(this.pendingBundle);
                }
            }
            if (this.needsStart) {
                this.needsStart = false;
                superOnStart();
            }
            // The queued intent is delivered after creation and start have been replayed and
            // before resume, then cleared so it is not sent again.
            if (this.pendingIntent != null) { superOnNewIntent(this.pendingIntent); this.pendingIntent = null; }
            this.superPath = false;
            LockSmithWrapper.applyWindowFlags(this.getWindow());
            superOnResume();
        }

        // The wipe check runs only on a resume after the activity class changed; when it passes,
        // receivers are registered and the activity finishes.
        if (classChanged
                && AppConfigCache.isCustomKeyboardDisabled()
                && LockSmithWrapper.shouldWipe(this)) {
            LockSmithWrapper.registerReceivers(this);
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // On the fallback path the deferred bundle is dropped and savedOnSuperPath is set, so a
        // later keyed onCreate ignores this state. The keyed path clears the flag.
        if (this.superPath) {
            this.savedOnSuperPath = true;
            this.pendingBundle = null;
            super.onSaveInstanceState(outState);
        } else {
            this.savedOnSuperPath = false;
            superOnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // With no license or no key, the base onStart runs and needsStart asks the next keyed
        // callback to run the helper start.
        if (!LockSmithWrapper.licenseValid || !KeyManager.instance.acquireKey(this, true)) {
            this.needsStart = true;
            super.onStart();
        } else {
            try {
                this.needsStart = false;
                LockSmithWrapper.runApplicationOnCreate();
                if (this.needsCreate) {
                    this.needsCreate = false;
                    if (this.usePersistableState) {
                        LockSmithWrapper.restoreState(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                        LockSmithWrapper.restoreExtras(this, this.pendingBundle, (PersistableBundle) this.pendingPersistableBundle);
                    } else {
                        superOnCreate(this.pendingBundle);
                        superOnPostCreate(this.pendingBundle);
                    }
                }
                superOnStart();
            } finally {
                KeyManager.instance.release();
            }
        }
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (this.superPath) {
            super.onStop();
        } else {
            superOnStop();
        }

        // Logs are flushed after every stop, on either path.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (!LockSmithWrapper.licenseValid) {
            super.onTitleChanged(title, color);
            super.finish();
            return;
        }

        // While creation is still deferred, the title change goes straight to the base class.
        if (this.needsCreate) {
            super.onTitleChanged(title, color);
        } else {
            superOnTitleChanged(title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        // Each interaction is reported to KeyManager before it is forwarded.
        KeyManager.instance.notifyUserInteraction();
        superOnUserInteraction();
    }

}
