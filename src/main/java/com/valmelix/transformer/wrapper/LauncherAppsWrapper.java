package com.valmelix.transformer.wrapper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import com.valmelix.FPIntent;
import com.valmelix.TransformHelpers;
import com.valmelix.UriRewriter;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Android library wrapper class
 *
 */
public final class LauncherAppsWrapper {

    private final static String TAG = "a" + "n";
    
    private LauncherAppsWrapper() {
        super();
    }

    public static boolean isActivityEnabled(LauncherApps launcherApps,
            ComponentName component, UserHandle user) {
        // The platform checks the mapped component, not the name the app passed in.
        ComponentName compname = StaticWrappers.toPrimaryComponent(component);
        return launcherApps.isActivityEnabled(compname, user);
    }

    public static boolean isPackageEnabled(LauncherApps launcherApps,
            String packageName, UserHandle user) {
        // The package name is mapped with resolveResourceAuthority before the platform sees it.
        return launcherApps.isPackageEnabled(UriRewriter.resolveResourceAuthority(packageName), 
                user);
    }

    public static LauncherActivityInfo resolveActivity(LauncherApps launcherApps,
            Intent intent, UserHandle user) {
        PackageManager pm = LockSmithWrapper.appContext.getPackageManager();
        // FPIntent resolves the intent against the app's PackageManager before LauncherApps sees
        // it, and answers null when nothing matches.
        Intent resolved = FPIntent.resolveActivityInternal(pm, intent);
        // Unresolvable: null, as LauncherApps answers an intent no activity handles (a null intent
        // would throw NullPointerException inside LauncherApps).
        if (resolved == null) {
            return null;
        }
        return launcherApps.resolveActivity(resolved, user);
    }

    public static List<LauncherActivityInfo> getActivityList(LauncherApps launcherApps,
            String packageName, UserHandle user) {
        // Lists activities under the mapped package name. The returned LauncherActivityInfo
        // objects still carry mapped names until they pass through getComponentName or
        // getClassName2 below.
        return launcherApps.getActivityList(UriRewriter.resolveResourceAuthority(packageName), 
                user);
    }

    public static void startAppDetails(LauncherApps launcherApps,
            ComponentName component, UserHandle user, Rect sourceBounds,
            Bundle opts) {
        // Maps the component the same way as isActivityEnabled before opening its details screen.
        ComponentName compname = StaticWrappers.toPrimaryComponent(component);
        launcherApps.startAppDetailsActivity(compname, user, sourceBounds, opts);
    }

    public static void startMainActivity(LauncherApps launcherApps,
            ComponentName component, UserHandle user, Rect sourceBounds,
            Bundle opts) {
        // Maps the component the same way as isActivityEnabled before launching it.
        ComponentName compname = StaticWrappers.toPrimaryComponent(component);
        launcherApps.startMainActivity(compname, user, sourceBounds, opts);
    }

    public static ApplicationInfo getApplicationInfo(LauncherActivityInfo activityInfo) {
        PackageItemInfo packageItemInfo = activityInfo.getApplicationInfo();
        // The cast assumes unwrapItemInfo hands back an ApplicationInfo; any other type would
        // throw ClassCastException.
        return (ApplicationInfo) TransformHelpers.unwrapItemInfo(packageItemInfo);
    }

    public static ComponentName getComponentName(LauncherActivityInfo activityInfo) {
        ComponentName component = activityInfo.getComponentName();
        // Reverses the mapping so the app sees its own component name.
        return StaticWrappers.toOriginalComponent(component);
    }

    public static String getClassName2(LauncherActivityInfo activityInfo) {
        // The class name is taken after the reverse mapping, so it can differ from
        // activityInfo.getComponentName().getClassName().
        return StaticWrappers.toOriginalComponent(activityInfo.getComponentName()).getClassName();
    }
    
    /**
     * Package callbacks only pass on to the app's callback names that UriRewriter reports as
     * accessible, translated back to original names. Any other name is logged and dropped.
     */
    public static class PackageCallback extends LauncherApps.Callback {

        /**
         * The app's callback; every accepted event is forwarded here.
         */
        private final LauncherApps.Callback callback;

        public PackageCallback(LauncherApps.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            // For example, an accessible mapped name reaches the app's callback as its original
            // name from toOriginalNameSafe, while a name that fails isAccessible only produces a
            // warning.
            if (UriRewriter.isAccessible(packageName)) {
                callback.onPackageRemoved(
                        UriRewriter.toOriginalNameSafe(packageName), user);
            } else {
                Logger.w(TAG, "Invalid package: " + packageName);
            }
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            if (UriRewriter.isAccessible(packageName)) {
                callback.onPackageAdded(
                        UriRewriter.toOriginalNameSafe(packageName), user);
            } else {
                Logger.w(TAG, "Invalid package: " + packageName);
            }
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            if (UriRewriter.isAccessible(packageName)) {
                callback.onPackageChanged(
                        UriRewriter.toOriginalNameSafe(packageName), user);
            } else {
                Logger.w(TAG, "Invalid package: " + packageName);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            // Only accessible names are kept, each translated back. With ["a", "b"] where only "a"
            // is accessible, the app gets a one-element array. If none is accessible, the app gets
            // no call at all. A null or empty array is only logged.
            if (packageNames != null && packageNames.length > 0) {
                ArrayList<String> list = new ArrayList<String>();
                for (String packageName : packageNames) {
                    if (UriRewriter.isAccessible(packageName)) {
                        list.add(UriRewriter.toOriginalNameSafe(packageName));
                    }
                }
                if (list.size() > 0) {
                    String[] newArray = new String[list.size()];
                    // The array is presized, so toArray fills it and returns that same array.
                    newArray = list.toArray(newArray);
                    callback.onPackagesAvailable(newArray, user, replacing);
                }
            } else {
                Logger.w(TAG, "Invalid packageNames");
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            // Filtered and translated the same way as onPackagesAvailable, so the app never sees
            // unavailable events for inaccessible packages.
            if (packageNames != null && packageNames.length > 0) {
                ArrayList<String> list = new ArrayList<String>();
                for (String packageName : packageNames) {
                    if (UriRewriter.isAccessible(packageName)) {
                        list.add(UriRewriter.toOriginalNameSafe(packageName));
                    }
                }
                if (list.size() > 0) {
                    String[] newArray = new String[list.size()];
                    newArray = list.toArray(newArray);
                    callback.onPackagesUnavailable(newArray, user, replacing);
                }
            } else {
                Logger.w(TAG, "Invalid packageNames");
            }
        }
        
    }
}
