package com.valmelix;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.StaticWrappers;

/**
 * Rewrites names in PackageManager results (real to original) and in Parcelables leaving the app
 * (original to real). Results are copies; the platform's objects are not changed.
 */
public final class TransformHelpers {
    private TransformHelpers() {
    }

    /** A copy of the package info with the package names the app sees; null stays null. */
    public static PackageInfo unwrapPackageInfo(PackageInfo pi) {
        if (pi == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        try {
            pi.writeToParcel(p, 0);
            p.setDataPosition(0);
            pi = PackageInfo.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
        pi.packageName = UriRewriter.toOriginalNameSafe(pi.packageName);
        pi.applicationInfo = (ApplicationInfo) unwrapItemInfo(pi.applicationInfo);
        for (PackageItemInfo[] items : new PackageItemInfo[][] { pi.activities, pi.receivers, pi.services, pi.providers, pi.permissions }) {
            for (int i = 0; items != null && i < items.length; i++) {
                items[i] = unwrapItemInfo(items[i]);
            }
        }
        return pi;
    }

    /** A copy of the item (of the same class) with the package names the app sees; null stays null. */
    public static PackageItemInfo unwrapItemInfo(PackageItemInfo info) {
        PackageItemInfo copy;
        if (info instanceof ApplicationInfo) {
            copy = new ApplicationInfo((ApplicationInfo) info);
        } else if (info instanceof ActivityInfo) {
            copy = new ActivityInfo((ActivityInfo) info);
        } else if (info instanceof ServiceInfo) {
            copy = new ServiceInfo((ServiceInfo) info);
        } else if (info instanceof ProviderInfo) {
            copy = new ProviderInfo((ProviderInfo) info);
            ProviderInfo pi = (ProviderInfo) copy;
            pi.authority = pi.authority == null ? null : rewriteAuthorities(pi.authority);
        } else if (info instanceof PermissionInfo) {
            copy = new PermissionInfo((PermissionInfo) info);
        } else {
            return info;
        }
        copy.packageName = UriRewriter.toOriginalNameSafe(copy.packageName);
        if (copy instanceof ComponentInfo && ((ComponentInfo) copy).applicationInfo != null) {
            ComponentInfo ci = (ComponentInfo) copy;
            ci.applicationInfo = new ApplicationInfo(ci.applicationInfo);
            ci.applicationInfo.packageName = UriRewriter.toOriginalNameSafe(ci.applicationInfo.packageName);
        }
        return copy;
    }

    private static String rewriteAuthorities(String authorities) {
        String[] parts = authorities.split(";");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = UriRewriter.rewriteAuthority(parts[i]);
        }
        return String.join(";", parts);
    }

    /**
     * A Parcelable about to leave the app, with the real names: URIs, intents, accounts and
     * component names are mapped; anything else is returned as it is.
     */
    public static Object transformParcelable(Parcelable p) {
        if (p instanceof Uri) {
            return UriRewriter.rewriteUriDefault((Uri) p);
        } else if (p instanceof Intent) {
            return FPIntent.makeParcelable((Intent) p);
        } else if (p instanceof Account) {
            return FPAccount.wrapAccountOrNull((Account) p);
        } else if (p instanceof ComponentName) {
            return StaticWrappers.toPrimaryComponent((ComponentName) p);
        }
        return p;
    }
}
