package com.valmelix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.valmelix.locksmith.LockSmithWrapper;

import java.util.ArrayList;

/**
 * The wrapper's Intent: an Intent whose instances leave the app as plain Intents, and the static
 * intent operations the wrapped code goes through.
 */
public class FPIntent extends Intent {
    /** Lets the listed Google libraries see the real package name. */
    public static boolean ALLOW_ACCESS_GOOGLE = false;

    /** The keys of a shortcut's serialised intent. */
    public enum IntentKey {
        ACTION("action"), PACKAGE("package"), EXTRAS("extras"), CATEGORIES("categories"), FLAGS("flags"),
        DATA("data"), TYPE("type"), COMPONENT_PACKAGE("componentPackage"), COMPONENT_CLASS("componentClass");

        private final String key;

        IntentKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public FPIntent() {
        super();
    }

    public FPIntent(Intent o) {
        super(o);
    }

    public FPIntent(String action, Uri uri) {
        super(action, uri);
    }

    public FPIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    /** A package the app may see: its own, LockSmith's, or a system package. */
    public static boolean checkPackageName(PackageManager pm, String packageName) {
        if (packageName == null) {
            return false;
        }
        Context app = LockSmithWrapper.appContext;
        if ((app != null && packageName.equals(app.getPackageName())) || packageName.equals(LockSmithWrapper.LOCKSMITH_PACKAGE)
                || packageName.equals("android")) {
            return true;
        }
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static ComponentName getComponent(Intent intent) {
        return intent.getComponent();
    }

    public static Uri getData(Intent intent) {
        return intent.getData();
    }

    public static Intent setData(Intent intent, Uri data) {
        return intent.setData(data);
    }

    public static Intent putExtra(Intent intent, String name, Parcelable value) {
        return intent.putExtra(name, value);
    }

    public static Intent putExtras(Intent dst, Intent src) {
        return dst.putExtras(src);
    }

    public static void setIntent(Activity activity, Intent intent) {
        activity.setIntent(intent);
    }

    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name) {
        return intent.getParcelableArrayListExtra(name);
    }

    public static Intent putParcelableArrayListExtra(Intent intent, String name, ArrayList<? extends Parcelable> value) {
        return intent.putParcelableArrayListExtra(name, value);
    }

    /** A launcher's start intent: action MAIN with category LAUNCHER. */
    public static boolean isLaunchIntent(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** A plain Intent with the same content, as the receiving side can unparcel it. */
    public static Intent makeParcelable(Intent intent) {
        if (intent == null || intent.getClass() == Intent.class) {
            return intent;
        }
        return new Intent(intent);
    }

    /** The intent if an activity answers it, else null. */
    public static Intent resolveActivityInternal(PackageManager pm, Intent intent) {
        if (intent == null) {
            return null;
        }
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null && pm.queryIntentActivities(intent, 0).isEmpty()) {
            return null;
        }
        return intent;
    }

    /** Starts the intent past the activity's own startActivity overrides, in a new task. */
    public static void startActivityDirect(Activity activity, Intent intent) {
        Context base = activity.getBaseContext();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(makeParcelable(intent));
    }
}
