/*
 * Routes each Titanium activity lifecycle callback either through the wrapped superOnX helpers or
 * straight to TiBaseActivity, depending on LockSmithWrapper.licenseValid and whether
 * KeyManager.acquireKey succeeds. Work that could not run is recorded in createDeferred,
 * startDeferred, savedBundle and pendingIntent, and the next callback that gets the key replays it
 * in order: create and post-create, then start, then the pending intent. The key is released in a
 * finally block after each guarded callback. superPath holds the route onResume took, so onPause,
 * onPostResume, onStop and onSaveInstanceState take the same one.
 */
package org.appcelerator.titanium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.ActivityHooks;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.ActivityProxy;
import org.appcelerator.titanium.proxy.IntentProxy;

/**
 * Each lifecycle callback either calls TiBaseActivity directly or goes through a superOnX helper.
 * When KeyManager.acquireKey fails in onCreate, creation is deferred and replayed in onStart,
 * onRestart, onResume or onNewIntent. Each replay clears createDeferred first so it runs only
 * once.
 */
public class TiActivity extends TiBaseActivity {
	// true while lifecycle callbacks go straight to the superclass instead of the wrapped ones
	private transient boolean superPath;
	/**
	 * Set by onSaveInstanceState on the direct path; the next onCreate then passes null instead of
	 * the saved state to superOnCreate.
	 */
	private transient boolean suppressBundle;
	/**
	 * State captured by a deferred onCreate and handed to superOnCreate and superOnPostCreate when
	 * creation is replayed.
	 */
	private transient Bundle savedBundle;
	/**
	 * Intent that onNewIntent could not deliver; onResume delivers it after any create or start
	 * replay, then clears it.
	 */
	private transient Intent pendingIntent;
	// true when onCreate could not run yet and has to be replayed later
	private transient boolean createDeferred;
	/**
	 * Restored through restoreState and restoreExtras together with savedBundle when
	 * persistableRestore is true.
	 */
	private transient Object savedPersistable;
	/**
	 * When true, a replayed create restores state through LockSmithWrapper instead of calling
	 * superOnCreate and superOnPostCreate.
	 */
	private transient boolean persistableRestore;
	/**
	 * Set when onStart ran without the key; onStart, onRestart, onResume and onNewIntent replay
	 * superOnStart later.
	 */
	private transient boolean startDeferred;
	/**
	 * Set in onPostCreate when this class differs from LockSmithWrapper.lastActivityName; onResume
	 * checks it before the wipe.
	 */
	private transient boolean classChanged;

	private void superOnCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getIntent();
	}

	/**
	 * fireOnDestroy runs before the superclass tears the activity down.
	 */
	private void superOnDestroy(){
		fireOnDestroy();
		super.onDestroy();
	}

	/**
	 * When this activity's intent targets TiActivity itself, builds a copy carrying the root
	 * activity's extras and data, installs it, and fires a synchronous "newintent" event on the
	 * root proxy before resuming.
	 */
	private void superOnResume(){
		TiRootActivity rootActivity = getTiApp().getRootActivity();
		if(rootActivity != null)
		{
			Intent rootActivityIntent = rootActivity.getIntent();
			if(rootActivityIntent != null)
			{
				// The field is filled only when null, so the check below uses the intent seen on
				// first resume, not the copy installed later.
				if(intent == null)
				{
					intent = this.getIntent();
				}

				if(FPIntent.getComponent(intent).getClassName().equals(FPReflect.getName(TiActivity.class)))
				{
					Intent newIntent = new FPIntent(intent);
					FPIntent.putExtras(newIntent, rootActivityIntent);
					FPIntent.setData(newIntent, FPIntent.getData(rootActivityIntent));
					FPIntent.setIntent(this, newIntent);

					ActivityProxy activityProxy = rootActivity.getActivityProxy();
					if( activityProxy != null) {
						IntentProxy newIntentProxy = new IntentProxy(newIntent);

						KrollDict props = new KrollDict();
						props.put("intent", newIntentProxy);
						activityProxy.fireSyncEvent("newintent", props);
					}
				}
			}
		}										
		super.onResume();			
		TiApplication app = getTiApp();
		if (app.isRestartPending()) {
		}
	}
	Intent intent = null;

	/**
	 * Clearing the root intent's extras after pausing means a later resume copies only extras that
	 * arrived in between.
	 */
	private void superOnPause(){
		super.onPause();
		TiApplication app = this.getTiApp();
		TiRootActivity rootActivity = app.getRootActivity();
		if(rootActivity != null)
		{
			Intent rootActivityIntent = rootActivity.getIntent();
			if(rootActivityIntent != null)
			{
				rootActivityIntent.replaceExtras((Bundle)null);
			}
		}			
		if (app.isRestartPending()) {		
		}
	}

	private void superAttachBaseContext(Context newBase){
		super.attachBaseContext(newBase);
	}

	private void superOnActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void superOnNewIntent(Intent intent){
		super.onNewIntent(intent);
	}

	private void superOnPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
	}

	private void superOnPostResume(){
		super.onPostResume();
	}

	private void superOnRestart(){
		super.onRestart();
	}

	private void superOnRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void superOnSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	private void superOnStart(){
		super.onStart();
	}

	private void superOnStop(){
		super.onStop();
	}

	private void superOnTitleChanged(CharSequence title, int color){
		super.onTitleChanged(title, color);
	}

	private void superOnUserInteraction(){
		super.onUserInteraction();
	}

	@Override
	protected void attachBaseContext(Context newBase){
		if(LockSmithWrapper.initialized)
		{
			superAttachBaseContext(newBase);
		}
		else
		{
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Without a valid license every result is dropped, including ones for the wrapped
		// activity.
		if(!LockSmithWrapper.licenseValid)
		{
			return;
		}
		LockSmithWrapper.updatePromptState(true);
		// Results for the unlock prompt (PROMPT_REQUEST) are handled here and not passed to the superclass
		if (requestCode == LockSmithWrapper.PROMPT_REQUEST){
			// Code 1 closes the activity; codes 2 to 4 pass the result's data string to
			// startMdmClient and close it. data must be non-null for those codes. Any other code
			// for this request is consumed without action.
			if(resultCode == 1) {
				super.finish();
			} else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
				Context context = LockSmithWrapper.appContext;

				String page = data.getDataString();
				LockSmithWrapper.startMdmClient(context, page, resultCode);

				super.finish();
			}
		} else {
			superOnActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// enter and afterCreate bracket the whole creation, including the early return and the
		// deferred case.
		ActivityHooks.enter(this);
		try{
			classChanged = false;
			// super.onCreate(null) still runs before finish because Android requires onCreate to
			// reach the superclass.
			if (!LockSmithWrapper.broadcastForgetKey(this)) {
				super.onCreate(null);
				super.finish();
				return;
			}				
			if (KeyManager.acquireKey(this,true)){
				try{
					this.createDeferred = false;
					LockSmithWrapper.runApplicationOnCreate();
					// suppressBundle drops state saved while on the direct path.
					superOnCreate(suppressBundle ? null : savedInstanceState);
					if(ActivityHooks.shouldApplyWindowFlags(this)) {
						LockSmithWrapper.applyWindowFlags(getWindow());
					}
				} finally {
					KeyManager.release();
				}
			}else{
				// Saved state is kept so a later callback can replay creation with it.
				this.createDeferred = true;
				this.savedBundle = savedInstanceState;
			}
		} finally{
			ActivityHooks.afterCreate(this);
		}
	}

	@Override
	protected void onDestroy(){
		// If creation was never replayed, the wrapped destroy and its fireOnDestroy are skipped.
		if(!LockSmithWrapper.licenseValid || this.createDeferred){
			super.onDestroy();
		}else{
			superOnDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		if(!LockSmithWrapper.licenseValid ||
				(!KeyManager.acquireKey(this))){
			this.pendingIntent = intent;
			return;
		}
		try{
			this.pendingIntent = null;
			LockSmithWrapper.runApplicationOnCreate();
			// The replay order gives the superclass create, then start, then the new intent, the
			// same order as an undeferred launch.
			if(this.createDeferred){
				this.createDeferred = false;
				if (this.persistableRestore){
					LockSmithWrapper.restoreState(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
					LockSmithWrapper.restoreExtras(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
				}
				else {	
					superOnCreate(this.savedBundle);
					superOnPostCreate(this.savedBundle);
				}
			}
			if(this.startDeferred){
				this.startDeferred = false;
				superOnStart();
			}
			superOnNewIntent(intent);
		} finally{
			KeyManager.release();
		}
	}

	@Override
	protected void onPause(){
		LockSmithWrapper.updatePromptState(false);
		// Emptying the name makes the next onPostCreate set classChanged, whatever activity it is.
		LockSmithWrapper.lastActivityName = "";
		try{
			if (this.superPath){
				super.onPause();
			} else{
				superOnPause();
			}
		} finally{
			// Released even on the direct path.
			KeyManager.release();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		// The superclass still gets onPostCreate before finishing.
		if (!LockSmithWrapper.licenseValid) {
			super.onPostCreate(null);
			super.finish();
			return;
		}
		if(this.createDeferred){
			super.onPostCreate(savedInstanceState);
		} else{
			superOnPostCreate(savedInstanceState);
		}
		String activityName = this.getClass().toString();

		// Example: after a pause the name is empty, so even the same class sets classChanged and
		// records its own name again.
		if(LockSmithWrapper.lastActivityName.isEmpty() ||  !LockSmithWrapper.lastActivityName.equals(activityName)){
			classChanged = true;
			LockSmithWrapper.lastActivityName = activityName;
		}
	}

	@Override
	protected void onPostResume(){
		if (this.superPath){
			super.onPostResume();
		} else{
			superOnPostResume();
		}
	}

	@Override
	protected void onRestart(){
		// Without the key, only the superclass restarts; nothing deferred is replayed.
		if(!LockSmithWrapper.licenseValid || !KeyManager.acquireKey(this)){
			super.onRestart();
			return;
		}
		LockSmithWrapper.runApplicationOnCreate();
		try{
			if(this.createDeferred){
				this.createDeferred = false;
				if (this.persistableRestore){
					LockSmithWrapper.restoreState(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
					LockSmithWrapper.restoreExtras(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
				} else{
					superOnCreate(this.savedBundle);
					superOnPostCreate(this.savedBundle);
				}
			}
			// A start not yet replayed is followed at once by stop, so the wrapped chain sees
			// start and stop before restart, as after a real stop.
			if(this.startDeferred){
				this.startDeferred = false;
				superOnStart();
				superOnStop();
			}
			superOnRestart();
		} finally{
			KeyManager.release();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		superOnRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if(!isFinishing()) {
			LockSmithWrapper.updatePromptState(true);
		}
		PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
		// The screen check below only logs; the direct path is taken either way.
		if(isFinishing() || !LockSmithWrapper.licenseValid || !KeyManager.acquireKey(this))
		{
			if (!pm.isScreenOn()) {
				Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}
			this.superPath = true;
			super.onResume();
		}
		else
		{
			LockSmithWrapper.runApplicationOnCreate();
			LockSmithWrapper.refreshAccessFlag(this);
			if(this.createDeferred){
				this.createDeferred = false;
				if (this.persistableRestore){
					LockSmithWrapper.restoreState(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
					LockSmithWrapper.restoreExtras(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
				} else{
					superOnCreate(this.savedBundle);
					superOnPostCreate(this.savedBundle);
				}
			}
			if(this.startDeferred){
				this.startDeferred = false;
				superOnStart();
			}
			// Delivered after any create and start replay, just before the wrapped resume.
			if(this.pendingIntent != null){
				superOnNewIntent(this.pendingIntent);
				this.pendingIntent = null; // delivered once
			}
			this.superPath = false;
			LockSmithWrapper.applyWindowFlags(getWindow());
			superOnResume();
		}
		// Runs on both paths; finish is called only when all three conditions hold.
		if (classChanged && AppConfigCache.isCustomKeyboardDisabled() && LockSmithWrapper.shouldWipe(this)){
			LockSmithWrapper.registerReceivers(this);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		// State saved on the direct path is not reused: onCreate will get null and any held bundle
		// is cleared.
		if (this.superPath){
			this.suppressBundle = true;
			this.savedBundle = null;
			super.onSaveInstanceState(outState);
		} else{
			this.suppressBundle = false;
			superOnSaveInstanceState(outState);
		}
	}

	@Override
	protected void onStart(){
		// The superclass must still start, so only the wrapped start is deferred.
		if(!LockSmithWrapper.licenseValid || !KeyManager.acquireKey(this,true)){
			this.startDeferred = true;
			super.onStart();
			return;
		}
		try{
			this.startDeferred = false;
			LockSmithWrapper.runApplicationOnCreate();
			if(this.createDeferred){
				this.createDeferred = false;
				if (this.persistableRestore){
					LockSmithWrapper.restoreState(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
					LockSmithWrapper.restoreExtras(this, this.savedBundle, (PersistableBundle)this.savedPersistable);
				} else{
					superOnCreate(this.savedBundle);
					superOnPostCreate(this.savedBundle);
				}
			}
			superOnStart();
		} finally{
			KeyManager.release();
		}
	}

	@Override
	protected void onStop(){
		LockSmithWrapper.updatePromptState(false);
		if (this.superPath){
			super.onStop();
		} else{
			superOnStop();
		}
		// Logs are flushed after every stop, whatever path was taken.
		Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color){
		if(!LockSmithWrapper.licenseValid){
			super.onTitleChanged(title, color);
			super.finish();
		} else{
			// Before replay the wrapped activity has not been created, so only the superclass is
			// told.
			if(this.createDeferred){
				super.onTitleChanged(title, color);
			}else{
				superOnTitleChanged(title,color);
			}
		}
	}

	@Override
	public void onUserInteraction(){
		// KeyManager is notified before the superclass handles the interaction.
		KeyManager.notifyUserInteraction();
		superOnUserInteraction();
	}

}
