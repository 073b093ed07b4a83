/*
 * Holds back this activity's creation and start until KeyProvider.KeyManager grants a key, with
 * LockSmithWrapper checks at each step. When onCreate gets no key, it records createPending and
 * the saved bundle. The next onStart, onRestart, onResume or onNewIntent that gets a key replays
 * creation first, then any held-back start and parked intent. The instance flags carry this
 * deferred state between callbacks. LockSmithWrapper.lastActivityName is static and shared, and it
 * drives the finish check at the end of onResume. Each key taken inside a callback is released in
 * a finally block, except in onResume, where onPause releases it.
 */
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.valmelix.locksmith.ActivityHooks;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

@RequiresApi(14)
abstract class BaseFragmentActivityApi14 extends SupportActivity {
    /**
     * Holds an intent that arrived while no key could be acquired. Only the latest one is kept,
     * and onResume delivers it once a key is held.
     */
    private transient Intent pendingNewIntent;
    /**
     * True after onResume took the path that skips replay (finishing, licenseValid false, or no
     * key). onSaveInstanceState reads it to decide whether saved state is dropped.
     */
    private transient boolean superPath;
    /**
     * True while super.onCreate has been held back. The first later callback that acquires a key
     * clears it and replays creation from pendingBundle.
     */
    private transient boolean createPending;
    /**
     * True when onStart ran without a key. The next gated onRestart, onResume or onNewIntent calls
     * super.onStart again.
     */
    private transient boolean startPending;
    /**
     * Set when state is saved after the ungated resume path. The next onCreate then passes null to
     * super instead of its bundle.
     */
    private transient boolean savedStateIgnored;
    /**
     * Chooses how deferred creation is replayed. When true, both bundles go to
     * LockSmithWrapper.restoreState and restoreExtras instead of super.onCreate and
     * super.onPostCreate.
     */
    private transient boolean restoreWithPersistable;
    /**
     * Holds the saved-instance bundle from a deferred onCreate. onSaveInstanceState clears it on
     * the ungated path.
     */
    private transient Bundle pendingBundle;
    /**
     * Typed as Object and cast to PersistableBundle at each replay site.
     */
    private transient Object pendingPersistableBundle;
    /**
     * Reset by every onCreate and set by onPostCreate when this class differs from the shared last
     * name. It gates the finish check in onResume.
     */
    private transient boolean classChanged;
	// Set while a fragment starts an intent sender; its request code is then not checked here.
	boolean mStartedIntentSenderFromFragment;
	
    /**
     * Fragments get the first chance to supply the view, and a null result falls back to the
     * platform factory.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View callbackResult = this.dispatchFragmentsOnCreateView(parent, name, context, attrs);
        return callbackResult != null?callbackResult:super.onCreateView(parent, name, context, attrs);
    }

    /**
     * The variant without a parent passes a null parent to the same fragment dispatch.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View callbackResult = this.dispatchFragmentsOnCreateView(null, name, context, attrs);
        return callbackResult != null?callbackResult:super.onCreateView(name, context, attrs);
    }

    /**
     * A requestCode of -1 asks for no result and passes through unchecked. Other codes are checked
     * only when the flag shows no fragment started this call.
     */
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        if (!mStartedIntentSenderFromFragment && requestCode != -1) {
            checkForValidRequestCode(requestCode);
        }

        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

	/**
	 * Rejects any code with bits above the low 16. For example, 65535 (0xffff) passes, 65536
	 * (0x10000) throws, and -2 throws because its high bits are set.
	 */
	static void checkForValidRequestCode(int requestCode) {
        if ((requestCode&0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
    }

    /**
     * Returns null when no fragment supplies a view, which sends both onCreateView callers to the
     * super factory.
     */
    abstract View dispatchFragmentsOnCreateView(View parent, String name, Context context, AttributeSet attrs);

    @Override
    protected void attachBaseContext(Context newBase) {
        if (LockSmithWrapper.initialized) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

	/**
	 * If licenseValid is false, the result is dropped without reaching super or fragments. For
	 * PROMPT_REQUEST, code 1 finishes the activity. Codes 2, 3 and 4 first pass
	 * data.getDataString() to startMdmClient, so data must be non-null for them. Any other code is
	 * ignored and not forwarded.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LockSmithWrapper.licenseValid)
            return;
        LockSmithWrapper.updatePromptState(true);
        if (requestCode == LockSmithWrapper.PROMPT_REQUEST) {
            if (resultCode == 1) {
                super.finish();
            } else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
                LockSmithWrapper.startMdmClient(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                super.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        // enter runs before every check, and afterCreate runs in the finally block even on the
        // early return and the deferred path.
        ActivityHooks.enter(this);
        try {
            classChanged = false;
            // On failure, super.onCreate is still called, since the framework requires it. It gets
            // null so no saved state is restored before finishing.
            if (!LockSmithWrapper.broadcastForgetKey(this)) {
                super.onCreate(null);
                super.finish();
                return;
            }
            // Creation runs now only with a key; without one, the else branch defers it.
            if (KeyProvider.KeyManager.acquireKey(this, true)) {
                try {
                    createPending = false;
                    LockSmithWrapper.runApplicationOnCreate();
                    // If the last save happened on the ungated path, savedStateIgnored makes this
                    // pass null, so that bundle is never restored.
                    super.onCreate(savedStateIgnored ? null : b);
                    if (ActivityHooks.shouldApplyWindowFlags(this))
                        LockSmithWrapper.applyWindowFlags(this.getWindow());
                } finally {
                    KeyProvider.KeyManager.release();
                }
            } else {
                // super.onCreate is skipped here. The bundle waits for the replay in onStart,
                // onRestart, onResume or onNewIntent.
                createPending = true;
                pendingBundle = b;
            }
        } finally {
            ActivityHooks.afterCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (!LockSmithWrapper.licenseValid || createPending)
            super.onDestroy();
        else
            super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without a valid state or a key, the intent is parked for onResume. With a key, pending
        // creation and start are replayed first, so the intent reaches a created, started
        // activity.
        if (LockSmithWrapper.licenseValid && KeyProvider.KeyManager.acquireKey(this)) {
            try {
                pendingNewIntent = null;
                LockSmithWrapper.runApplicationOnCreate();
                if (createPending) {
                    createPending = false;
                    if (restoreWithPersistable) {
                        LockSmithWrapper.restoreState(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                        LockSmithWrapper.restoreExtras(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                    } else {
                        super.onCreate(pendingBundle);
                        super.onPostCreate(pendingBundle);
                    }
                }
                if (startPending) {
                    startPending = false;
                    super.onStart();
                }
                super.onNewIntent(intent);
            } finally {
                KeyProvider.KeyManager.release();
            }
        } else {
            pendingNewIntent = intent;
        }
    }

    @Override
    protected void onPause() {
        // Clears the shared name, so the next onPostCreate of any activity class marks
        // classChanged.
        LockSmithWrapper.updatePromptState(false);
        LockSmithWrapper.lastActivityName = "";
        try {
            if (superPath)
                super.onPause();
            else
                super.onPause();
        } finally {
            // Releases on every pause, balancing the key that the gated branch of onResume keeps.
            KeyProvider.KeyManager.release();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // When licenseValid is false, super still runs with null before finishing, because the
        // framework requires the super call.
        if (!LockSmithWrapper.licenseValid) {
            super.onPostCreate(null);
            super.finish();
            return;
        }

        if (createPending)
            super.onPostCreate(savedInstanceState);
        else
            super.onPostCreate(savedInstanceState);
        // Class.toString yields "class " plus the qualified name. Moving from one activity class
        // to another sets classChanged. Re-creating the same class without a pause in between does
        // not.
        String className = this.getClass().toString();
        if (LockSmithWrapper.lastActivityName.isEmpty() || !LockSmithWrapper.lastActivityName.equals(className)) { //classChanged
            classChanged = true;
            LockSmithWrapper.lastActivityName = className;
        }
    }

    @Override
    protected void onPostResume() {
        if (superPath)
            super.onPostResume();
        else
            super.onPostResume();
    }

    @Override
    protected void onRestart() {
        // The ungated path calls only super.onRestart and leaves the deferred flags for a later
        // callback.
        if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this)) {
            super.onRestart();
            return;
        }
        LockSmithWrapper.runApplicationOnCreate();
        try {
            if (createPending) {
                createPending = false;
                if (restoreWithPersistable) {
                    LockSmithWrapper.restoreState(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                    LockSmithWrapper.restoreExtras(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                } else {
                    super.onCreate(pendingBundle);
                    super.onPostCreate(pendingBundle);
                }
            }
            // The replayed start is stopped at once, so the activity is stopped when
            // super.onRestart runs and the framework's following onStart starts it only once.
            if (startPending) {
                startPending = false;
                super.onStart();
                super.onStop();
            }
            super.onRestart();
        }
        finally {
            KeyProvider.KeyManager.release();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
        // Prompt state is set true only for an activity that is not finishing.
        if (!this.isFinishing())
            LockSmithWrapper.updatePromptState(true);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Finishing, licenseValid false, or no key each take the ungated path. A screen that is
        // off only adds a log line, and superPath records the path for onSaveInstanceState.
        if (this.isFinishing() || !LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this)) {
            if (!powerManager.isScreenOn())
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            superPath = true;
            super.onResume();
        } else {
            // This branch keeps its key until onPause. The replay order is creation, start, then
            // the parked intent, all before super.onResume.
            LockSmithWrapper.runApplicationOnCreate();
			LockSmithWrapper.refreshAccessFlag(this);
            if (createPending) {
                createPending = false;
                if (restoreWithPersistable) {
                    LockSmithWrapper.restoreState(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                    LockSmithWrapper.restoreExtras(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
                } else {
                    super.onCreate(pendingBundle);
                    super.onPostCreate(pendingBundle);
                }
            }
            if (startPending) {
                startPending = false;
                super.onStart();
            }
            if (pendingNewIntent != null) {
                super.onNewIntent(pendingNewIntent);
                pendingNewIntent = null; // delivered once
            }
            superPath = false;
            LockSmithWrapper.applyWindowFlags(this.getWindow());
            super.onResume();
        }
        // Runs after either branch. An activity that became the new lastActivityName finishes when
        // both the config and shouldWipe agree, after its receivers are registered.
        if (classChanged && AppConfigCache.isCustomKeyboardDisabled() && LockSmithWrapper.shouldWipe(this)) {
            LockSmithWrapper.registerReceivers(this);
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After an ungated resume, the state being saved is marked ignored and the deferred bundle
        // is dropped. The next onCreate or replay then starts without saved state.
        if (superPath) {
            savedStateIgnored = true;
            pendingBundle = null;
            super.onSaveInstanceState(outState);
        }
        else {
            savedStateIgnored = false;
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // Without a key, super.onStart still runs now, and startPending makes a later gated
        // callback call it again.
        if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this, true)) {
            startPending = true;
            super.onStart();
        } else {
			try {
				// With the key held, pending creation is replayed before super.onStart so the
				// activity is created first.
				startPending = false;
				LockSmithWrapper.runApplicationOnCreate();
				if (createPending) {
					createPending = false;
					if (restoreWithPersistable) {
						LockSmithWrapper.restoreState(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
						LockSmithWrapper.restoreExtras(this, pendingBundle, (PersistableBundle) pendingPersistableBundle);
					} else {
						super.onCreate(pendingBundle);
						super.onPostCreate(pendingBundle);
					}
				}
				super.onStart();
			}
			finally {
				KeyProvider.KeyManager.release();
			}
        }
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (superPath)
            super.onStop();
        else
            super.onStop();
        // Logs are flushed only after super.onStop has returned.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // When licenseValid is false, the title still reaches super before the activity finishes.
        if (!LockSmithWrapper.licenseValid) {
            super.onTitleChanged(title, color);
            super.finish();
            return;
        }
        if (createPending)
            super.onTitleChanged(title, color);
        else
            super.onTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction() {
        // KeyManager is told of each interaction before the framework handles it.
        KeyProvider.KeyManager.notifyUserInteraction();
        super.onUserInteraction();
    }
}
