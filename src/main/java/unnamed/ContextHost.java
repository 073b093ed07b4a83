package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Restricted interface for the host context. Each method keeps the contract of the Context method
 * with the same signature, so code given a ContextHost can start activities and reach packages,
 * system services and content, but nothing else of Context.
 */
public interface ContextHost {

    /**
     * Same as {@link android.content.Context#startActivity(android.content.Intent)}.
     */
    void startActivity(Intent intent);

    /**
     * Same as {@link android.content.Context#startActivities(android.content.Intent[])}.
     */
    void startActivities(Intent[] intents);

    /**
     * Same as {@link android.content.Context#startActivities(android.content.Intent[], android.os.Bundle)}.
     */
    void startActivities(Intent[] intents, Bundle bundle);

    /**
     * Same as {@link android.content.Context#startActivity(android.content.Intent, android.os.Bundle)}.
     */
    void startActivity(Intent intent, Bundle bundle);

    /**
     * Same as {@link android.content.Context#getPackageName()}.
     */
    String getPackageName();

    /**
     * Same as {@link android.content.Context#getPackageManager()}.
     */
    PackageManager getPackageManager();

    /**
     * Same as {@link android.content.Context#getSystemService(String)}.
     */
    Object getSystemService(String name);

    /**
     * Same as {@link android.content.Context#getContentResolver()}.
     */
    ContentResolver getContentResolver();
}
