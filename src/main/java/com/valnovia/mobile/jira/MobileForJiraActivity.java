/*
 * Wraps the Titanium root activity so that each lifecycle callback first checks
 * LockSmithWrapper.licenseValid and tries to take a key from KeyManager.instance before running
 * the inherited behaviour. When no key is available, create, start and new-intent work is recorded
 * in fields and replayed in lifecycle order by whichever of onStart, onRestart, onNewIntent or
 * onResume next gets the key. Most successful acquires are released in a finally block, but the
 * key taken by onResume stays held until onPause. systemLifecycleAllowed records which onResume
 * branch ran, and pause, post-resume, save and stop follow it.
 */
package com.valnovia.mobile.jira;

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

import org.appcelerator.titanium.TiRootActivity;

public final class MobileForJiraActivity
extends TiRootActivity
{
    /**
     * Latest intent that arrived while the key could not be taken; each such onNewIntent
     * overwrites it, so only the last one survives, and onResume delivers it once.
     */
    private transient Intent pendingIntent;
    /**
     * True after onResume took its fallback branch (finishing, invalid license or no key) and
     * false after a full resume; onPause, onPostResume, onSaveInstanceState and onStop branch on
     * it.
     */
    private transient boolean systemLifecycleAllowed;
    /**
     * Held as Object and cast to PersistableBundle only in the persistentRestore replay paths.
     */
    private transient Object savedPersistableBundle;
    /**
     * Set when onStart could not take the key; cleared when a later onRestart, onNewIntent or
     * onResume replays defaultOnStart.
     */
    private transient boolean startDeferred;
    /**
     * True from an onCreate that could not take the key until a later callback replays create and
     * post-create; while it is set, onDestroy, onPostCreate and onTitleChanged take their plain
     * superclass branches.
     */
    private transient boolean createDeferred;
    /**
     * Instance state kept from a deferred onCreate for the replay; onSaveInstanceState sets it to
     * null when it takes the system path.
     */
    private transient Bundle savedBundle;
    /**
     * Armed by onPostCreate when this class differs from LockSmithWrapper.lastActivityName, reset
     * at each onCreate, and read at the end of onResume.
     */
    private transient boolean titleCheckPending;
    /**
     * When true, onCreate hands null to the inherited create instead of the saved state.
     */
    private transient boolean savedStateDiscarded;
    /**
     * Selects restoreState plus restoreExtras over create plus post-create in every replay of a
     * deferred create.
     */
    private transient boolean persistentRestore;

    /*
     * Default methods
     */

    private void defaultAttachBaseContext(Context ctx) {
        // Each default helper forwards straight to the superclass method of the same name; the
        // overrides use these on their key-held paths and call super directly on fallback paths.
        super.attachBaseContext(ctx);
    }

    private void defaultOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void defaultOnCreate(Bundle b) {
        super.onCreate(b);
    }

    private void defaultOnDestroy() {
        super.onDestroy();
    }

    private void defaultOnNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void defaultOnPause() {
        super.onPause();
    }

    private void defaultOnPostCreate(Bundle b) {
        super.onPostCreate(b);
    }

    private void defaultOnPostResume() {
        super.onPostResume();
    }

    private void defaultOnRestart() {
        super.onRestart();
    }

    private void defaultOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void defaultOnResume() {
        super.onResume();
    }

    private void defaultOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void defaultOnStart() {
        super.onStart();
    }

    private void defaultOnStop() {
        super.onStop();
    }

    private void defaultOnTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    private void defaultOnUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        if (LockSmithWrapper.initialized) {
            defaultAttachBaseContext(ctx);
        }
        else {
            super.attachBaseContext(ctx);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With an invalid license the result is dropped entirely and does not even reach the
        // superclass.
        if (!LockSmithWrapper.licenseValid) {
            return;
        }
        LockSmithWrapper.updatePromptState(true);
        // Results for the unlock prompt (PROMPT_REQUEST) are consumed here and never reach super. Code 1 only
        // finishes. Codes 2 to 4 read data, so data must be non-null for them. Any other code is
        // ignored.
        if (requestCode == LockSmithWrapper.PROMPT_REQUEST) {
            switch (resultCode) {
                case 1:
                    super.finish();
                    break;
                case 2:
                case 3:
                case 4:
                    LockSmithWrapper.startMdmClient(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                    break;
            }
        }
        else {
            defaultOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The finally block guarantees afterCreate runs after enter, including on the early return.
        ActivityHooks.enter(this);
        try {
            titleCheckPending = false;
            // When broadcastForgetKey reports failure, the inherited create still runs, with null
            // state, because Android requires super.onCreate before the activity may finish.
            if (!LockSmithWrapper.broadcastForgetKey(this)) {
                super.onCreate(null);
                super.finish();
                return;
            }
            // The key is held only across application start-up and the inherited create, then
            // released in the finally.
            if (KeyManager.instance.acquireKey(this, true)) {
                try {
                    createDeferred = false;
                    LockSmithWrapper.runApplicationOnCreate();
                    // A savedStateDiscarded flag left by a system-path onSaveInstanceState makes
                    // this create start with no saved state.
                    defaultOnCreate(savedStateDiscarded ? null : savedInstanceState);
                    if (ActivityHooks.shouldApplyWindowFlags(this)) {
                        LockSmithWrapper.applyWindowFlags(MobileForJiraActivity.this.getWindow());
                    }
                }
                finally {
                    KeyManager.instance.release();
                }
            }
            else {
                // key not available, defer creation
                createDeferred = true;
                // The bundle waits for whichever of onStart, onRestart, onNewIntent or onResume
                // first gets the key.
                savedBundle = savedInstanceState;
            }
        }
        finally {
            ActivityHooks.afterCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The default destroy path is taken only when the license is valid and create actually
        // ran.
        if (LockSmithWrapper.licenseValid && !createDeferred) {
            defaultOnDestroy();
        }
        else {
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is delivered now only with a valid license and the key; before it, any
        // deferred create and then any deferred start are replayed.
        if (LockSmithWrapper.licenseValid && KeyManager.instance.acquireKey(this)) {
            try {
                // An earlier stored intent is dropped, so onResume cannot deliver it later after
                // this newer one.
                pendingIntent = null;
                LockSmithWrapper.runApplicationOnCreate();
                if (createDeferred) {
                    createDeferred = false;
                    if (persistentRestore) {
                        LockSmithWrapper.restoreState(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                        LockSmithWrapper.restoreExtras(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                    }
                    else {
                        defaultOnCreate(savedBundle);
                        defaultOnPostCreate(savedBundle);
                    }
                }
                if (startDeferred) {
                    startDeferred = false;
                    defaultOnStart();
                }
                defaultOnNewIntent(intent);
            }
            finally {
                KeyManager.instance.release();
            }
        }
        else {
            // delivered later from onResume
            pendingIntent = intent;
        }
    }

    @Override
    protected void onPause() {
        // Prompt state and lastActivityName are reset before pausing; the empty name lets the next
        // onPostCreate arm titleCheckPending.
        LockSmithWrapper.updatePromptState(false);
        LockSmithWrapper.lastActivityName = "";
        try {
            if (systemLifecycleAllowed) {
                super.onPause();
            }
            else {
                defaultOnPause();
            }
        }
        finally {
            // Releases the key taken by a successful onResume, whichever pause branch ran.
            KeyManager.instance.release();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Without a valid license, post-create still reaches the superclass, with null state,
        // before the activity finishes.
        if (!LockSmithWrapper.licenseValid) {
            super.onPostCreate(null);
            super.finish();
            return;
        }
        if (createDeferred) {
            super.onPostCreate(savedInstanceState);
        }
        else {
            defaultOnPostCreate(savedInstanceState);
        }
        String activityName = MobileForJiraActivity.this.getClass().toString();
        // For example, after onPause empties lastActivityName this post-create arms the check and
        // stores this class's name; a later post-create that finds the same name stored leaves it
        // unarmed.
        if (LockSmithWrapper.lastActivityName.isEmpty() || !LockSmithWrapper.lastActivityName.equals(activityName)) {
            titleCheckPending = true;
            LockSmithWrapper.lastActivityName = activityName;
        }
    }

    @Override
    protected void onPostResume() {
        if (systemLifecycleAllowed) {
            super.onPostResume();
        }
        else {
            defaultOnPostResume();
        }
    }

    @Override
    protected void onRestart() {
        // Restart arrives from the stopped state, so a pending create is replayed here before the
        // inherited restart.
        if (LockSmithWrapper.licenseValid && KeyManager.instance.acquireKey(this)) {
            LockSmithWrapper.runApplicationOnCreate();
            try {
                // complete deferred create and start
                if (createDeferred) {
                    createDeferred = false;
                    if (persistentRestore) {
                        LockSmithWrapper.restoreState(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                        LockSmithWrapper.restoreExtras(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                    }
                    else {
                        defaultOnCreate(savedBundle);
                        defaultOnPostCreate(savedBundle);
                    }
                }
                if (startDeferred) {
                    // the start and stop callbacks will be called in a row
                    startDeferred = false;
                    defaultOnStart();
                    // The stop follows the replayed start at once because the system calls onStart
                    // again right after onRestart, which keeps starts and stops paired for the
                    // superclass.
                    defaultOnStop();
                }
                defaultOnRestart();
            }
            finally {
                KeyManager.instance.release();
            }
        }
        else {
            // Without the key the restart goes straight to the superclass and any deferred create
            // or start stays pending.
            super.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        defaultOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Prompt state is reactivated only for an activity that is not finishing.
        if (!MobileForJiraActivity.this.isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }
        PowerManager powerManager = (PowerManager) MobileForJiraActivity.this.getSystemService(Context.POWER_SERVICE);
        // Short-circuiting means the key is only tried when the activity is not finishing and the
        // license is valid; the fallback resumes through the superclass, leaves deferred work
        // pending, and the screen-off check only logs.
        if (MobileForJiraActivity.this.isFinishing() || !LockSmithWrapper.licenseValid || !KeyManager.instance.acquireKey(this)) {
            if (!powerManager.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }

            systemLifecycleAllowed = true;
            super.onResume();
        }
        else {
            LockSmithWrapper.runApplicationOnCreate();
            LockSmithWrapper.refreshAccessFlag(this);
            // complete deferred chain (create, start, newIntent, resume)
            if (createDeferred) {
                createDeferred = false;
                if (persistentRestore) {
                    LockSmithWrapper.restoreState(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                    LockSmithWrapper.restoreExtras(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                }
                else {
                    defaultOnCreate(savedBundle);
                    defaultOnPostCreate(savedBundle);
                }
            }
            if (startDeferred) {
                startDeferred = false;
                defaultOnStart();
            }
            if (pendingIntent != null) {
                defaultOnNewIntent(pendingIntent);
                pendingIntent = null; // delivered once
            }
            // Cleared before the inherited resume so that pause, post-resume, save and stop take
            // their default paths until the next fallback resume.
            systemLifecycleAllowed = false;
            LockSmithWrapper.applyWindowFlags(MobileForJiraActivity.this.getWindow());
            defaultOnResume();
        }
        // Runs after either branch. The activity exits only when the title check is armed, the
        // custom keyboard is disabled and shouldWipe agrees.
        if (titleCheckPending && AppConfigCache.isCustomKeyboardDisabled()) {
            if (LockSmithWrapper.shouldWipe(this)) {
                LockSmithWrapper.registerReceivers(this);
                MobileForJiraActivity.this.finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On the system path the saved state is marked discarded and savedBundle is dropped, so a
        // later onCreate or replay on this instance gets none.
        if (systemLifecycleAllowed) {
            savedStateDiscarded = true;
            savedBundle = null;

            super.onSaveInstanceState(outState);
        }
        else {
            savedStateDiscarded = false;
            defaultOnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // Start needs the key; a deferred create is replayed first so that create and post-create
        // come before the inherited start.
        if (LockSmithWrapper.licenseValid && KeyManager.instance.acquireKey(this, true)) {
            try {
                startDeferred = false;
                LockSmithWrapper.runApplicationOnCreate();
                if (createDeferred) {
                    createDeferred = false;
                    if (persistentRestore) {
                        LockSmithWrapper.restoreState(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                        LockSmithWrapper.restoreExtras(MobileForJiraActivity.this, savedBundle, (PersistableBundle) savedPersistableBundle);
                    }
                    else {
                        defaultOnCreate(savedBundle);
                        defaultOnPostCreate(savedBundle);
                    }
                }
                defaultOnStart();
            }
            finally {
                KeyManager.instance.release();
            }
        }
        else {
            // Without the key the superclass start still runs, and startDeferred asks a later
            // onRestart, onNewIntent or onResume to run the default start.
            startDeferred = true;
            super.onStart();
        }
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (systemLifecycleAllowed) {
            super.onStop();
        }
        else {
             defaultOnStop();
        }
        // Logs are flushed after either stop branch has run.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // An invalid license passes the title to the superclass and then finishes the activity.
        if (!LockSmithWrapper.licenseValid) {
            super.onTitleChanged(title, color);
            super.finish();
            return;
        }
        // While create is deferred the title goes straight to the superclass.
        if (createDeferred) {
            super.onTitleChanged(title, color);
        }
        else {
            defaultOnTitleChanged(title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        // Every user interaction is reported to KeyManager before the inherited handler runs.
        KeyManager.instance.notifyUserInteraction();
        defaultOnUserInteraction();
    }
}
