/*
 * Rebuilds a list of Intents from a PersistableBundle in the launching intent's EXTRA_INTENT extra
 * and starts them through LockSmithWrapper.startActivitiesChecked, then finishes. Signature checks
 * run first, and any failure ends creation with a RuntimeException. Each top-level key of the
 * bundle holds one nested bundle whose FPIntent.IntentKey fields describe one Intent.
 */
package com.valmelix.transformer.wrapper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LocksmithSignatureChecker;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

public class ShortcutActivity extends Activity {

	private static final String LOG_TAG = "FPShortcutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		verifySignatures();

		// The extra must be a PersistableBundle; without it creation fails.
		PersistableBundle bundle = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		if (bundle == null) {
			throw new RuntimeException("Received null intent");
		}

		Logger.d(LOG_TAG, "Received bundle: " + bundle);

		// Intents are built, and started, in the bundle's key iteration order.
		String[] bundleKeys = new String[bundle.keySet().size()];
		bundle.keySet().toArray(bundleKeys);

		Intent[] intents = new Intent[bundleKeys.length];

		for (int i = 0; i < bundleKeys.length; i++) {
			intents[i] = new Intent();
			PersistableBundle intentBundle = bundle.getPersistableBundle(bundleKeys[i]);

			if (intentBundle.getString(FPIntent.IntentKey.ACTION.getKey()) != null) {
				intents[i].setAction(intentBundle.getString(FPIntent.IntentKey.ACTION.getKey()));
			}

			if (intentBundle.getString(FPIntent.IntentKey.PACKAGE.getKey()) != null) {
				intents[i].setPackage(intentBundle.getString(FPIntent.IntentKey.PACKAGE.getKey()));
			}

			if (intentBundle.getPersistableBundle(FPIntent.IntentKey.EXTRAS.getKey()) != null) {
				// Extras are copied into a regular Bundle, because putExtras takes a Bundle.
				intents[i].putExtras(new Bundle(intentBundle.getPersistableBundle(FPIntent.IntentKey.EXTRAS.getKey())));
			}

			String[] categories = intentBundle.getStringArray(FPIntent.IntentKey.CATEGORIES.getKey());
			if (categories != null) {
				for (String c : categories) {
					intents[i].addCategory(c);
				}
			}

			// A missing FLAGS key reads as 0, so the intent then has no flags.
			intents[i].setFlags(intentBundle.getInt(FPIntent.IntentKey.FLAGS.getKey()));

			String data = intentBundle.getString(FPIntent.IntentKey.DATA.getKey());
			String type = intentBundle.getString(FPIntent.IntentKey.TYPE.getKey());
			if (data != null) {
				// The type is applied only together with data; setDataAndTypeAndNormalize
				// lower-cases the URI scheme and the MIME type.
				intents[i].setDataAndTypeAndNormalize(Uri.parse(data), type);
			}

			String componentPackage = intentBundle.getString(FPIntent.IntentKey.COMPONENT_PACKAGE.getKey());
			String componentClass = intentBundle.getString(FPIntent.IntentKey.COMPONENT_CLASS.getKey());
			// A component is set only when both package and class are present.
			if (componentPackage != null && componentClass != null) {
				intents[i].setComponent(new ComponentName(componentPackage, componentClass));
			}

			Logger.d(LOG_TAG, "Intent to start: " + intents[i]);
		}


		LockSmithWrapper.startActivitiesChecked(this, intents);
		// Finishes right after launching, so this activity does not stay on the back stack.
		finish();

	}

	/**
	 * Makes four checks: this app has exactly one signature, which matchesLocksmithSignature
	 * accepts; the companion package named below passes checkSignatures, whose match result is the
	 * only non-negative one; that package has exactly one signature; and it owns the named
	 * permission. A missing package surfaces as NameNotFoundException and is rethrown as
	 * RuntimeException.
	 */
	private void verifySignatures() {
		//Ensure we are signed by the expected entity
		try {
			PackageManager pm = getPackageManager();
			Signature[] ownSignatures = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (ownSignatures.length != 1 || !LocksmithSignatureChecker.matchesLocksmithSignature(this, ownSignatures[0])) {
				throw new RuntimeException("Unexpected signature");
			}
			//Ensure Locksmith has the same signing key
			if (pm.checkSignatures(getPackageName(), "com.valmelix.locksmith") < PackageManager.SIGNATURE_MATCH) {
				throw new RuntimeException("Unexpected signature");
			}
			//Also ensure Locksmith has exactly one signature
			Signature[] locksmithSignatures = pm.getPackageInfo("com.valmelix.locksmith", PackageManager.GET_SIGNATURES).signatures;
			if (locksmithSignatures.length != 1) {
				throw new RuntimeException("Unexpected signature");
			}
			// Make sure Locksmith owns this permission
			if (!getPackageManager().getPermissionInfo("com.valmelix.locksmith.permission.TRAMPOLINE", 0).packageName.equals("com.valmelix.locksmith")) {
				throw new RuntimeException("Unexpected  ");
			}
		} catch (PackageManager.NameNotFoundException e) {
			//Someone isn't installed?  This should never happen
			throw new RuntimeException(e);
		}
	}
}
