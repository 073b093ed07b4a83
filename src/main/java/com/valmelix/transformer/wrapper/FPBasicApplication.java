/*
 * Application base class that stands between the platform and the app. It substitutes wrapped
 * download and clipboard services. In onCreate it chooses between normal startup and a key-gated
 * startup through LockSmithWrapper. Every activity and intent-sender start goes through the same
 * path: the intent is resolved with FPIntent.resolveActivityInternal, converted with
 * makeParcelable, and only then passed to the superclass, with an exception thrown when resolution
 * fails. MultiDex is installed when the base context is attached, before onCreate runs.
 */
package com.valmelix.transformer.wrapper;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.sec.clipboard.ClipboardExManager;
import android.support.multidex.MultiDex;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.clipboard.ClipboardManagerWrapper;
import com.valmelix.transformer.wrapper.clipboard.SamsungClipboardExWrapper;
import com.valmelix.transformer.wrapper.clipboard.SemClipboardWrapper;
import com.samsung.android.content.clipboard.SemClipboardManager;

@SuppressLint("Registered")
public class FPBasicApplication extends Application {

	@Override
	public Object getSystemService(String name) {
		switch (name) {
		case (Context.DOWNLOAD_SERVICE):
			return new FPDownloadManager(getContentResolver(), getPackageName());
		case (Context.CLIPBOARD_SERVICE):
			// The cast assumes the platform returns a ClipboardManager for this name.
			return ClipboardManagerWrapper.getInstance(this, (ClipboardManager)super.getSystemService(name));
		// These are literal names, so a misspelling silently falls through to the default branch.
		// Where the device has no such service there is no wrapper either.
		case ("semclipboard"): // Context.SEM_CLIPBOARD_SERVICE not available
			SemClipboardManager sem = (SemClipboardManager)super.getSystemService(name);
			return sem == null ? null : SemClipboardWrapper.getInstance(this, sem);
		case ("clipboardEx"): // Context.SEM_CLIPBOARD_EX_SERVICE not available
			ClipboardExManager ex = (ClipboardExManager)super.getSystemService(name);
			return ex == null ? null : SamsungClipboardExWrapper.getInstance(this, ex);
		default:
			return super.getSystemService(name);
		}
	}

	@Override
	public void onCreate() {
		// Initialization runs only once; a non-null appContext means an earlier path already did
		// it.
		if (LockSmithWrapper.appContext == null) {
			LockSmithWrapper.initialize(this);
		}

		// Without a valid license, the app starts normally and none of the key-gated steps run.
		if (!LockSmithWrapper.licenseValid) {
			super.onCreate();
		}
		// With a key, startup continues through LockSmithWrapper instead of super.onCreate().
		else if (KeyProvider.KeyManager.getKey(true) != null) {
			Logger.d("FPLockSmith", "We have a key!");
			
			// Key state is set to true only after the delayed onCreate calls and both config
			// refreshes have run.
			LockSmithWrapper.selfClearOnce();
            Logger.init(true, LockSmithWrapper.appContext);
			LockSmithWrapper.runDelayedOnCreates();
			TunnelManager.refreshConfig();
			AppConfigCache.refresh();
			LockSmithWrapper.setKeyState(true);
		} else {
			Logger.d("FPLockSmith", "no key for FPBasicApplication.onCreate!");
			super.onCreate();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		LockSmithWrapper.shutdown();
	}
	
	@Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
		// Runs after super.attachBaseContext so the base context is in place, and before onCreate,
		// so secondary dex classes can be loaded there.
		MultiDex.install(base);
    }
	
	@Override
	public void startActivities(Intent[] intents) {
		
		// Each intent must resolve before any is started. Example: with three intents where the
		// second fails, ActivityNotFoundException names the second and no activity is started.
		Intent[] parcelableIntents = new Intent[intents.length];
		
		for (int i = 0 ; i < intents.length ; i++) {
			parcelableIntents[i] = FPIntent.makeParcelable(FPIntent.resolveActivityInternal(getPackageManager(), intents[i]));
			
			if (parcelableIntents[i] == null) {
				throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
			}
		}
		
		super.startActivities(parcelableIntents);
		
	}
	
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
        // Same all-or-nothing resolution as the overload without options; the options bundle is
        // passed through unchanged.
        Intent[] parcelableIntents = new Intent[intents.length];
		
		for (int i = 0 ; i < intents.length ; i++) {
			parcelableIntents[i] = FPIntent.makeParcelable(FPIntent.resolveActivityInternal(getPackageManager(), intents[i]));
			
			if (parcelableIntents[i] == null) {
				throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
			}
		}
		
		super.startActivities(parcelableIntents, options);
	}
	
	@Override
	public void startActivity(Intent intent) {
		
		// A null intent fails here with NullPointerException before any resolution is attempted.
		if (intent == null) {
			throw new NullPointerException();
		}
		
		Intent resolvedIntent = FPIntent.resolveActivityInternal(getPackageManager(), intent);
		
		if (resolvedIntent == null) {
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		// Here the resolved intent is checked before makeParcelable; the batch methods check
		// makeParcelable's output instead.
		resolvedIntent = FPIntent.makeParcelable(resolvedIntent);
		
		super.startActivity(resolvedIntent);
	}
	
	@Override
	public void startActivity(Intent intent, Bundle options) {
		
		if (intent == null) {
			throw new NullPointerException();
		}
		
		Intent resolvedIntent = FPIntent.resolveActivityInternal(getPackageManager(), intent);
		
		if (resolvedIntent == null) {
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		resolvedIntent = FPIntent.makeParcelable(resolvedIntent);
		
		super.startActivity(resolvedIntent, options);
		
	}
	
	@Override
	public void startIntentSender(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		
		// An unresolvable fill-in intent is reported as SendIntentException, the checked exception
		// this method declares; no fill-in intent is passed on as none.
		Intent parcelableIntent = FPIntent.resolveActivityInternal(getPackageManager(),fillInIntent);
		
		if (parcelableIntent == null && fillInIntent != null) {
			
			throw new IntentSender.SendIntentException();
			
		}
		
		// When fillInIntent is null and resolution yields null, makeParcelable is called with null
		// and its result is passed on.
		parcelableIntent = FPIntent.makeParcelable(parcelableIntent);
		
		super.startIntentSender(intentSender, parcelableIntent, flagsMask, flagsValues, extraFlags);
	}
	
	@Override
	public void startIntentSender(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues,int extraFlags, Bundle options) throws IntentSender.SendIntentException {
		
		// Same resolution and error rule as the overload without options, with the options bundle
		// passed through.
		Intent parcelableIntent = FPIntent.resolveActivityInternal(getPackageManager(),fillInIntent);
		
		if (parcelableIntent == null && fillInIntent != null) {
			
			throw new IntentSender.SendIntentException();
			
		}
		
		parcelableIntent = FPIntent.makeParcelable(parcelableIntent);
		
		super.startIntentSender(intentSender, parcelableIntent, flagsMask, flagsValues, extraFlags, options);
	}
}
