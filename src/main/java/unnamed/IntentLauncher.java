package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Restricted interface for launching activities.
 */
public interface IntentLauncher {
    /**
     * Same as {@link android.content.Context#getPackageManager()}.
     */
    PackageManager getPackageManager();

    /**
     * Same as {@link android.app.Activity#startActivityForResult(Intent, int)}.
     */
    void startActivityForResult(Intent intent, int requestCode);

    /**
     * Same as {@link android.app.Activity#startIntentSenderForResult(IntentSender, int, Intent, int, int, int)}.
     */
    void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags);

    /**
     * Same as {@link android.app.Activity#startActivityForResult(Intent, int, Bundle)}.
     */
    void startActivityForResult(Intent intent, int requestCode, Bundle options);

    /**
     * Same as {@link android.app.Activity#startIntentSenderForResult(IntentSender, int, Intent, int, int, int, Bundle)}.
     */
    void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options);
}
