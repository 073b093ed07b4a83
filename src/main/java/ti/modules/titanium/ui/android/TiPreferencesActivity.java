/*
 * Shows a preferences screen by placing a TiPreferencesFragment, named by an optional intent
 * extra, as the activity's content, while gating lifecycle callbacks on LockSmithWrapper's license
 * flag and a key from KeyProvider.KeyManager. Most overrides choose between calling the base
 * TiActivity method directly and a private superX wrapper; superOnCreate is the only wrapper that
 * does more, building the fragment. When onCreate or onStart cannot get a key, the work is
 * recorded in createDeferred or startDeferred and replayed by whichever later callback acquires
 * one. Most acquisitions are released in a finally block in the same method, but onResume keeps
 * its key until onPause releases it.
 */
package ti.modules.titanium.ui.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.locksmith.ActivityHooks;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import org.appcelerator.titanium.TiActivity;

/**
 * An activity to display Android preferences.
 */
public class TiPreferencesActivity extends TiActivity
{
	/**
	 * True while the fragment setup has been skipped for lack of a key; the next callback that
	 * gets a key clears it and replays creation with deferredBundle.
	 */
	private transient boolean createDeferred;
	/**
	 * Set when onStart ran without a key; onStart, onNewIntent and onResume replay it as
	 * superOnStart, onRestart as start followed by stop.
	 */
	private transient boolean startDeferred;
	private transient Bundle deferredBundle;
	private transient Object deferredPersistable;
	/**
	 * When true, a replay passes deferredBundle and deferredPersistable, cast to
	 * PersistableBundle, to restoreState and restoreExtras instead of running superOnCreate.
	 */
	private transient boolean usePersistableState;
	/**
	 * Set when state is saved on the direct path, so the next onCreate passes null rather than
	 * that bundle.
	 */
	private transient boolean stateDropped;
	/**
	 * Set by onResume when it fell back to the base onResume, so pause, post-resume, save-state
	 * and stop also bypass the wrappers.
	 */
	private transient boolean useSuperLifecycle;
	/**
	 * Set in onPostCreate when this class differs from the last recorded activity; onResume
	 * combines it with the keyboard and wipe checks to decide whether to finish.
	 */
	private transient boolean classChanged;
	/**
	 * Intent that arrived while no key could be had; onResume delivers it through superOnNewIntent
	 * once it holds the key.
	 */
	private transient Intent pendingIntent;

	/**
	 * Both the intent extra name and the fragment argument key for the preference resource name.
	 */
	protected static final String PREFS_KEY = "prefsName";
	protected static final String DEFAULT_PREFS_RNAME = "preferences";

	/**
	 * Runs the base onCreate, then builds the fragment. For example, an absent extra or one set to
	 * "" leaves the name as "preferences".
	 */
	private void superOnCreate(Bundle savedInstanceState)  { super.onCreate(savedInstanceState); 
		String prefsName = DEFAULT_PREFS_RNAME;
if (getIntent() != null && getIntent().hasExtra(PREFS_KEY))
{
	Bundle extras = getIntent().getExtras();
	String name = extras.getString(PREFS_KEY);
	if (name != null && name.length() > 0)
		prefsName = name;
}

// Create the fragment and pass in the application preference resource name
TiPreferencesFragment preferenceFragment = new TiPreferencesFragment();
// The fragment reads the resource name from its arguments under the same PREFS_KEY.
Bundle bundle = new Bundle();
bundle.putString(PREFS_KEY, prefsName);
preferenceFragment.setArguments(bundle);

// Display the fragment as the main content.
getFragmentManager().beginTransaction()
		.replace(android.R.id.content, preferenceFragment)
		.commit();
} private void superAttachBaseContext(Context newBase)  { super.attachBaseContext( newBase); }; private void superOnActivityResult(int requestCode,int resultCode,Intent data)  { super.onActivityResult( requestCode, resultCode, data); } private void superOnDestroy()  { super.onDestroy(); } private void superOnNewIntent(Intent intent)  { super.onNewIntent(intent); } private void superOnPause()  { super.onPause(); } private void superOnPostCreate(Bundle savedInstanceState)  { super.onPostCreate(savedInstanceState); } private void superOnPostResume()  { super.onPostResume(); } private void superOnRestart()  { super.onRestart(); } private void superOnRestoreInstanceState(Bundle savedInstanceState)  { super.onRestoreInstanceState(savedInstanceState); } private void superOnResume()  { super.onResume(); } private void superOnSaveInstanceState(Bundle outState)  { super.onSaveInstanceState( outState); } private void superOnStart()  { super.onStart(); } private void superOnStop()  { super.onStop();}private void superOnTitleChanged(CharSequence title,int color)  { super.onTitleChanged( title, color); } private void superOnUserInteraction()  { super.onUserInteraction(); }

/**
 * Both branches end in the base attachBaseContext, directly or through the wrapper.
 */
@Override
protected void attachBaseContext(Context newBase) { if (!LockSmithWrapper.initialized){ super.attachBaseContext( newBase); } else { superAttachBaseContext( newBase); }}

/**
 * Only with a valid license: for PROMPT_REQUEST, code 1 finishes, codes 2 to 4 pass the result's
 * data string and code to startMdmClient and then finish, and other codes are dropped; other
 * requests go to the base handler.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data){ if (!LockSmithWrapper.licenseValid)return;  LockSmithWrapper.updatePromptState(true); if (requestCode == LockSmithWrapper.PROMPT_REQUEST) { if (resultCode == 1) { super.finish(); } else if (resultCode == 2 || resultCode == 3 || resultCode == 4 ) { LockSmithWrapper.startMdmClient(LockSmithWrapper.appContext, data.getDataString(), resultCode); super.finish(); } } else { superOnActivityResult( requestCode, resultCode, data); }}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	ActivityHooks.enter(this);
	try
	{
		classChanged = false;
		// On failure the base onCreate runs with no saved state and the activity finishes without
		// a fragment.
		if (!LockSmithWrapper.broadcastForgetKey(this))
		{
			super.onCreate(null);
			super.finish();
			return;
		}

		// The key is held only for the setup and released in finally even if setup throws.
		if (KeyProvider.KeyManager.acquireKey(this, true))
		{
			try
			{
				createDeferred = false;
				LockSmithWrapper.runApplicationOnCreate();
				superOnCreate(stateDropped ? null : savedInstanceState);
				if (ActivityHooks.shouldApplyWindowFlags(this))
					LockSmithWrapper.applyWindowFlags(getWindow());
			}
			finally
			{
				KeyProvider.KeyManager.release();
			}
		}
		else
		{
			// Without a key the saved bundle is kept for a later replay.
			createDeferred = true;
			deferredBundle = savedInstanceState;
		}
	}
	finally
	{
		ActivityHooks.afterCreate(this);
	}
} @Override
protected void onDestroy(){ if (!LockSmithWrapper.licenseValid || createDeferred) { super.onDestroy(); } else { superOnDestroy(); }}

@Override
protected void onNewIntent(Intent intent)
{
	// Deferred create and start are replayed before the intent so it reaches a fully set-up
	// activity.
	if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this))
	{
		pendingIntent = intent;
	}
	else
	{
		try
		{
			pendingIntent = null;
			LockSmithWrapper.runApplicationOnCreate();
			if (createDeferred)
			{
				createDeferred = false;
				if (usePersistableState)
				{
					LockSmithWrapper.restoreState(this, deferredBundle, (PersistableBundle) deferredPersistable);
					LockSmithWrapper.restoreExtras(this, deferredBundle, (PersistableBundle) deferredPersistable);
				}
				else
				{
					superOnCreate(deferredBundle);
					superOnPostCreate(deferredBundle);
				}
			}
			if (startDeferred)
			{
				startDeferred = false;
				superOnStart();
			}
			superOnNewIntent(intent);
		}
		finally
		{
			KeyProvider.KeyManager.release();
		}
	}
} @Override
protected void onPause()
{
// Clearing the name makes the next onPostCreate set classChanged.
LockSmithWrapper.updatePromptState(false); LockSmithWrapper.lastActivityName = "";
// Releases the key onResume kept, whichever onPause path runs.
try
{
	if (useSuperLifecycle)
		super.onPause();
	else
		superOnPause();
}
finally
{
	KeyProvider.KeyManager.release();
}
}

/**
 * Without a license, post-create runs with null state and the activity finishes. The name check
 * marks a change when the recorded name is empty or names another class, then records this class.
 */
@Override
protected void onPostCreate(Bundle savedInstanceState){ if (!LockSmithWrapper.licenseValid) { super.onPostCreate(null); super.finish(); return; } if (createDeferred) { super.onPostCreate(savedInstanceState); } else { superOnPostCreate(savedInstanceState); } String activityName = getClass().toString(); if (LockSmithWrapper.lastActivityName.isEmpty() || !LockSmithWrapper.lastActivityName.equals(activityName)){ classChanged = true; LockSmithWrapper.lastActivityName = activityName;}}

@Override
protected void onPostResume(){ if (useSuperLifecycle) { super.onPostResume(); } else { superOnPostResume(); }}

@Override
protected void onRestart()
{
	if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this))
	{
		super.onRestart();
	}
	else
	{
		LockSmithWrapper.runApplicationOnCreate();
		try
		{
			if (createDeferred)
			{
				createDeferred = false;
				if (usePersistableState)
				{
					LockSmithWrapper.restoreState(this, deferredBundle, (PersistableBundle) deferredPersistable);
					LockSmithWrapper.restoreExtras(this, deferredBundle, (PersistableBundle) deferredPersistable);
				}
				else
				{
					superOnCreate(deferredBundle);
					superOnPostCreate(deferredBundle);
				}
			}
			// Start and stop both run so the base lifecycle has passed through a stop before
			// superOnRestart.
			if (startDeferred)
			{
				startDeferred = false;
				superOnStart();
				superOnStop();
			}
			superOnRestart();
		}
		finally
		{
			KeyProvider.KeyManager.release();
		}
	}
} @Override
protected void onRestoreInstanceState(Bundle savedInstanceState){ superOnRestoreInstanceState( savedInstanceState); }

/**
 * Falls back to the base onResume, setting useSuperLifecycle, when finishing, unlicensed or
 * keyless; the screen check only logs. Otherwise it replays deferred create, start and pending
 * intent in that order, applies window flags and resumes through the wrapper. In both cases a
 * changed class with the custom keyboard disabled and shouldWipe true registers receivers and
 * finishes.
 */
@Override
protected void onResume(){ if (!isFinishing()){ LockSmithWrapper.updatePromptState(true); } PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); if (isFinishing() || !LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this)) { if ( !pm.isScreenOn()) { Logger.d("LockSmithWrapper", "screen off .. skip on resume"); } useSuperLifecycle = true; super.onResume(); } else { LockSmithWrapper.runApplicationOnCreate(); LockSmithWrapper.refreshAccessFlag(this); if (createDeferred) { createDeferred = false; if (usePersistableState) { LockSmithWrapper.restoreState(this, deferredBundle, (PersistableBundle) deferredPersistable); LockSmithWrapper.restoreExtras(this, deferredBundle, (PersistableBundle) deferredPersistable); } else { superOnCreate(deferredBundle); superOnPostCreate(deferredBundle); } } if (startDeferred) { startDeferred = false; superOnStart(); } if (pendingIntent != null) { superOnNewIntent(pendingIntent); pendingIntent = null; } useSuperLifecycle = false; LockSmithWrapper.applyWindowFlags(this.getWindow()); superOnResume(); } if(classChanged && AppConfigCache.isCustomKeyboardDisabled() && LockSmithWrapper.shouldWipe(this)) { LockSmithWrapper.registerReceivers(this); this.finish(); } }

@Override
protected void onSaveInstanceState(Bundle outState)
{
	// State saved on the direct path is marked unusable, and any deferred bundle is cleared.
	if (useSuperLifecycle)
	{
		stateDropped = true;
		deferredBundle = null;
		super.onSaveInstanceState(outState);
	}
	else
	{
		stateDropped = false;
		superOnSaveInstanceState(outState);
	}
} @Override
protected void onStart()
{
	// This acquires the key (with the prompt) and releases it in finally.
	if (!LockSmithWrapper.licenseValid || !KeyProvider.KeyManager.acquireKey(this, true))
	{
		// Base onStart still runs so the framework's start completes; the wrapper's start waits
		// for a key.
		startDeferred = true;
		super.onStart();
	}
	else
	{
		try
		{
			startDeferred = false;
			LockSmithWrapper.runApplicationOnCreate();
			if (createDeferred)
			{
				createDeferred = false;
				if (usePersistableState)
				{
					LockSmithWrapper.restoreState(this, deferredBundle, (PersistableBundle) deferredPersistable);
					LockSmithWrapper.restoreExtras(this, deferredBundle, (PersistableBundle) deferredPersistable);
				}
				else
				{
					superOnCreate(deferredBundle);
					superOnPostCreate(deferredBundle);
				}
			}
			superOnStart();
		}
		finally
		{
			KeyProvider.KeyManager.release();
		}
	}
}

@Override
protected void onStop()
{
	// The prompt state turned on in onResume and onActivityResult is cleared here.
	LockSmithWrapper.updatePromptState(false);
	if (useSuperLifecycle)
		super.onStop();
	else
		superOnStop();
	// Logs are flushed after stopping on either path.
	Logger.flushLogs();
} @Override
protected void onTitleChanged(CharSequence title,int color)
{
	if (!LockSmithWrapper.licenseValid)
	{
		super.onTitleChanged(title, color);
		super.finish();
		return;
	}
	// While creation is deferred the wrapper is bypassed, as in onDestroy.
	if (createDeferred)
		super.onTitleChanged(title, color);
	else
		superOnTitleChanged(title, color);
}

/**
 * Each user interaction is reported to the key manager before the base handler runs.
 */
@Override
public void onUserInteraction(){ KeyProvider.KeyManager.notifyUserInteraction(); superOnUserInteraction(); } }
