/*
 * Starts the Intent or array of Intents carried in its own extras, then finishes. Before reading
 * them it checks signatures against the com.valmelix.locksmith package and that package's
 * TRAMPOLINE permission, throwing RuntimeException on any mismatch. Each forwarded Intent must
 * name a component in this app's package, and starting is delegated to LockSmithWrapper.
 */
package com.valmelix.transformer.wrapper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LocksmithSignatureChecker;
import com.valmelix.logger.Logger;

public class FPTrampolineActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before the extras are read, so a signature mismatch stops the activity before any
    // Intent is examined.
    verifySignatures();

    Intent intent = getIntent()
        .getParcelableExtra(Intent.EXTRA_INTENT);

    Parcelable[] intents = getIntent()
        .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);

    // EXTRA_INTENT wins when both extras are present; EXTRA_INITIAL_INTENTS is used only without
    // it.
    if (intent == null && intents == null) {
      throw new RuntimeException("Received null intent");
    } else if (intent != null) {
      checkIntentPackage(intent);

      // A launch Intent is dropped when this activity is not its task's root, so the activity
      // finishes without starting anything.
      if (FPIntent.isLaunchIntent(intent) && !isTaskRoot()) {
        Logger.d(TAG, "Finishing TrampolineActivity because intent to be " +
                "started is launcher intent");
        finish();
        return;
      }

      LockSmithWrapper.startActivityChecked(this, intent);

    } else {
      Intent[] intentArray = new Intent[intents.length];
      for (int i = 0; i < intents.length; ++i) {
        // One non-Intent element abandons the whole batch; none of the earlier elements are
        // started.
        if (!(intents[i] instanceof Intent)) {
          Logger.w(TAG, "FPTrampolineActivity: Parcelable@" + i +
              " is not an Intent: " + intents[i]);
          finish();
          return;
        } else {
          intentArray[i] = (Intent) intents[i];
          checkIntentPackage(intentArray[i]);
        }
      }
      LockSmithWrapper.startActivitiesChecked(this, intentArray,
          getIntent().getBundleExtra(OPTIONS_EXTRA));
    }

    finish();
  }

  public static final String OPTIONS_EXTRA = "FPOptions";

  public void checkIntentPackage(Intent intent) {
    ComponentName intentCmp = intent.getComponent();
    // An Intent with no explicit component is rejected, just like one naming another package.
    if (intentCmp == null ||
        !getApplicationContext().getPackageName()
            .equals(intentCmp.getPackageName()))
      throw new RuntimeException("Received intent that does not match " +
          "application");
  }

  private void verifySignatures() {
    try {
      PackageManager pm = getPackageManager();
      Signature[] sigs = pm.getPackageInfo(getPackageName(),
          PackageManager.GET_SIGNATURES).signatures;
      // This app must have exactly one signer accepted by LocksmithSignatureChecker;
      // checkSignatures below returns a negative value when the two packages' signatures do not
      // match or a package is unknown.
      if (sigs.length != 1 || !LocksmithSignatureChecker
          .matchesLocksmithSignature(this, sigs[0])) {
        throw new RuntimeException("Unexpected signature");
      }
      if (pm.checkSignatures(getPackageName(),
          "com.valmelix.locksmith") < 0) {
        throw new RuntimeException("Unexpected signature");
      }
      sigs = pm.getPackageInfo("com.valmelix.locksmith",
          PackageManager.GET_SIGNATURES).signatures;
      if (sigs.length != 1) {
        throw new RuntimeException("Unexpected signature");
      }
      // The trampoline permission must be declared by com.valmelix.locksmith itself.
      if (!getPackageManager().getPermissionInfo(
          "com.valmelix.locksmith.permission.TRAMPOLINE", 0).packageName
          .equals("com.valmelix.locksmith")) {
        throw new RuntimeException("Unexpected " +
            " signature");
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package or permission also ends in a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  private static final String TAG = "FPTrampolineActivity";
}
