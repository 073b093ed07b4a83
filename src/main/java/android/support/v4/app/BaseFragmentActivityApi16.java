/*
 * Adds a second layer of the same key gating on top of BaseFragmentActivityApi14, with its own
 * deferred-state fields suffixed 2. It also adds request-code checks to the options-taking
 * startActivityForResult and startIntentSenderForResult. Every lifecycle override here reaches the
 * Api14 override through super. So a step run or replayed here passes through the Api14 gating
 * again, with that layer's own key acquisition and release. The two layers' flags are independent:
 * when this layer defers onCreate, the Api14 onCreate never runs and its createPending stays
 * false. LockSmithWrapper.lastActivityName is still shared with Api14.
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
import android.support.annotation.RestrictTo;

import com.valmelix.locksmith.ActivityHooks;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BaseFragmentActivityApi16 extends BaseFragmentActivityApi14 {

    /**
     * Holds the latest intent seen without a key at this layer. onResume hands it to
     * super.onNewIntent, which enters the Api14 gate.
     */
    private transient Intent pendingNewIntent2;
    /**
     * Records that this layer's onResume skipped replay, so onSaveInstanceState drops this layer's
     * deferred bundle.
     */
    private transient boolean superPath2;
    /**
     * True while this layer has not yet passed creation down to Api14.
     */
    private transient boolean createPending2;
    /**
     * True when onStart ran here without a key, so a later gated callback starts again through
     * super.
     */
    private transient boolean startPending2;
    /**
     * Makes the next onCreate pass null down to Api14 after a save on the ungated path.
     */
    private transient boolean savedStateIgnored2;
    /**
     * When true, replay hands this layer's bundles to LockSmithWrapper instead of calling
     * super.onCreate and super.onPostCreate.
     */
    private transient boolean restoreWithPersistable2;
    /**
     * Holds the saved state kept from a deferred onCreate at this layer.
     */
    private transient Bundle pendingBundle2;
    /**
     * Typed as Object and cast to PersistableBundle at each replay site.
     */
    private transient Object pendingPersistableBundle2;
    /**
     * Reset by every onCreate and set when this class's name replaces the shared last name. It
     * gates the finish check in onResume.
     */
    private transient boolean classChanged2;
	// Set while a fragment starts an activity; its request code is then not checked here.
	boolean mStartedActivityFromFragment;

    /**
     * A code of -1 is passed through unchecked. Other codes must fit in 16 bits unless a fragment
     * started the activity, so 70000 throws while 500 passes.
     */
    @Override
    @RequiresApi(16)
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (!mStartedActivityFromFragment) {
            if (requestCode != -1)
                checkForValidRequestCode(requestCode);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Applies the same rule as the Api14 overload without options, and is read from the flag Api14
     * declares.
     */
    @Override
    @RequiresApi(16)
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
   	      @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags,
   	      Bundle options) throws IntentSender.SendIntentException {
        if (!mStartedIntentSenderFromFragment) {
            if (requestCode != -1)
                checkForValidRequestCode(requestCode);
        }
        super.startIntentSenderForResult(intent, requestCode, fillInIntent,
          flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (LockSmithWrapper.initialized) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

	/**
	 * Same handling as Api14. A dropped result when licenseValid is false never reaches the Api14
	 * override. For codes 2 to 4, data must be non-null.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LockSmithWrapper.licenseValid)
            return;
        LockSmithWrapper.updatePromptState(true);
        if (requestCode == LockSmithWrapper.PROMPT_REQUEST) {
            if (resultCode == 1) {
                super.finish();
            } else if (resultCode == 2 || (resultCode == 3) || resultCode == 4) {
                LockSmithWrapper.startMdmClient(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                super.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        // The hooks wrap this layer's checks, and Api14's onCreate calls enter and afterCreate
        // again when creation passes down.
        ActivityHooks.enter(this);
        try {
            classChanged2 = false;
            // super.onCreate(null) satisfies the framework before finishing without restoring
            // state.
            if (!LockSmithWrapper.broadcastForgetKey(this)) {
                super.onCreate(null);
                super.finish();
                return;
            }
            // Creation passes down to Api14 now only with a key, and this layer's key is released
            // before afterCreate runs.
            if (KeyProvider.KeyManager.acquireKey(this, true)) {
                try {
                    createPending2 = false;
                    LockSmithWrapper.runApplicationOnCreate();
                    super.onCreate(savedStateIgnored2 ? null : b);
                    if (ActivityHooks.shouldApplyWindowFlags(this))
                        LockSmithWrapper.applyWindowFlags(this.getWindow());
                } finally {
                    KeyProvider.KeyManager.release();
                }
            } else {
                // Nothing reaches Api14 yet; a later gated callback here replays creation.
                createPending2 = true;
                pendingBundle2 = b;
            }
        } finally {
            ActivityHooks.afterCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (!LockSmithWrapper.licenseValid || createPending2)
            super.onDestroy();
        else
            super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A parked intent waits for onResume. With a key, this layer's pending creation and start
        // are replayed before the intent passes down.
        if (LockSmithWrapper.licenseValid && KeyProvider.KeyManager.acquireKey(this)) {
            try {
                pendingNewIntent2 = null;
                LockSmithWrapper.runApplicationOnCreate();
                if (createPending2) {
                    createPending2 = false;
                    if (restoreWithPersistable2) {
                        LockSmithWrapper.restoreState(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                        LockSmithWrapper.restoreExtras(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                    } else {
                        super.onCreate(pendingBundle2);
                        super.onPostCreate(pendingBundle2);
                    }
                }
                if (startPending2) {
                    startPending2 = false;
                    super.onStart();
                }
                super.onNewIntent(intent);
            } finally {
                KeyProvider.KeyManager.release();
            }
        } else {
            pendingNewIntent2 = intent;
        }
    }

    @Override
    protected void onPause() {
        // Clears the shared name, which Api14's onPause clears again through super.
        LockSmithWrapper.updatePromptState(false);
        LockSmithWrapper.lastActivityName = "";
        try {
            if (superPath2)
                super.onPause();
            else
                super.onPause();
        } finally {
            // Releases the key kept by this layer's gated onResume; Api14's onPause also releases
            // during super.
            KeyProvider.KeyManager.release();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // When licenseValid is false, super is called with null and the activity finishes.
        if (!LockSmithWrapper.licenseValid) {
            super.onPostCreate(null);
            super.finish();
            return;
        }

        if (createPending2)
            super.onPostCreate(savedInstanceState);
        else
            super.onPostCreate(savedInstanceState);
        // Setting lastActivityName here before the Api14 check would run is not possible; super
        // already ran, so Api14 updated the shared name first with the same string, and this
        // comparison sees it equal unless it was empty.
        String className = this.getClass().toString();
        if (LockSmithWrapper.lastActivityName.isEmpty() || !LockSmithWrapper.lastActivityName.equals(className)) { // classChanged
            classChanged2 = true;
            LockSmithWrapper.lastActivityName = className;
        }
    }

    @Override
    protected void onPostResume() {
        if (superPath2)
            super.onPostResume();
        else
            super.onPostResume();
    }

    @Override
    protected void onRestart() {
        // The ungated path calls only super.onRestart, which applies Api14's own gate.
        if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this)) {
            super.onRestart();
            return;
        }
        LockSmithWrapper.runApplicationOnCreate();
        try {
            if (createPending2) {
                createPending2 = false;
                if (restoreWithPersistable2) {
                    LockSmithWrapper.restoreState(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                    LockSmithWrapper.restoreExtras(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                } else {
                    super.onCreate(pendingBundle2);
                    super.onPostCreate(pendingBundle2);
                }
            }
            // Start then stop leaves the activity stopped for super.onRestart, so the framework's
            // next onStart is not doubled.
            if (startPending2) {
                startPending2 = false;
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
        // Prompt state is set true only when the activity is not finishing.
        if (!this.isFinishing())
            LockSmithWrapper.updatePromptState(true);
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // The ungated path only logs when the screen is off, and it sets superPath2 for
        // onSaveInstanceState.
        if (this.isFinishing() || !LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this)) {
            if (!powerManager.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            superPath2 = true;
            super.onResume();
        } else {
            // The key is kept until onPause. Creation, start and the parked intent are replayed in
            // that order before super.onResume.
            LockSmithWrapper.runApplicationOnCreate();
			LockSmithWrapper.refreshAccessFlag(this);
            if (createPending2) {
                createPending2 = false;
                if (restoreWithPersistable2) {
                    LockSmithWrapper.restoreState(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                    LockSmithWrapper.restoreExtras(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
                } else {
                    super.onCreate(pendingBundle2);
                    super.onPostCreate(pendingBundle2);
                }
            }
            if (startPending2) {
                startPending2 = false;
                super.onStart();
            }
            if (pendingNewIntent2 != null) {
                super.onNewIntent(pendingNewIntent2);
                pendingNewIntent2 = null; // delivered once
            }
            superPath2 = false;
            LockSmithWrapper.applyWindowFlags(this.getWindow());
            super.onResume();
        }
        // Runs after either branch, and finishes the activity once receivers are registered when
        // all three checks pass.
        if (classChanged2 && AppConfigCache.isCustomKeyboardDisabled() && LockSmithWrapper.shouldWipe(this)) {
            LockSmithWrapper.registerReceivers(this);
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After an ungated resume, this layer marks its saved state ignored and drops its deferred
        // bundle, so later replay starts empty.
        if (superPath2) {
            savedStateIgnored2 = true;
            pendingBundle2 = null;
            super.onSaveInstanceState(outState);
        }
        else {
            savedStateIgnored2 = false;
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // super.onStart runs even without a key, and startPending2 makes a gated callback start
        // again later.
        if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this, true)) {
            startPending2 = true;
            super.onStart();
        }
        else {
			try {
				// With a key, deferred creation passes down before the start does.
				startPending2 = false;
				LockSmithWrapper.runApplicationOnCreate();
				if (createPending2) {
					createPending2 = false;
					if (restoreWithPersistable2) {
						LockSmithWrapper.restoreState(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
						LockSmithWrapper.restoreExtras(this, pendingBundle2, (PersistableBundle) pendingPersistableBundle2);
					} else {
						super.onCreate(pendingBundle2);
						super.onPostCreate(pendingBundle2);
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
        if (superPath2)
            super.onStop();
        else
            super.onStop();
        // Logs are flushed after the stop, following Api14's own flush.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // When licenseValid is false, the title change passes down before the activity finishes.
        if (!LockSmithWrapper.licenseValid) {
            super.onTitleChanged(title, color);
            super.finish();
            return;
        }
        if (createPending2)
            super.onTitleChanged(title, color);
        else
            super.onTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction() {
        // KeyManager is notified here and again by Api14 through super.
        KeyProvider.KeyManager.notifyUserInteraction();
        super.onUserInteraction();
    }
}
