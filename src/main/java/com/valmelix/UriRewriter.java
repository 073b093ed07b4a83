package com.valmelix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import com.valmelix.cache.TypePrefixUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.FPFile;

/**
 * Maps between the names the app sees ("original") and the real (wrapped) ones. The app's real
 * package name may carry the wrapper prefix ({@link TypePrefixUtils#PREFIX}); the original name
 * is the real one without it. The app's own provider authorities and account types (the original
 * package name or names under it) are prefixed going out and lose the prefix coming back. Foreign
 * names pass unchanged both ways, so every mapping is idempotent.
 */
public final class UriRewriter {
    public static boolean contactsEnabled;
    public static boolean calendarEnabled;

    private UriRewriter() {
    }

    private static String realPackage() {
        Context c = LockSmithWrapper.appContext;
        return c != null ? c.getPackageName() : null;
    }

    private static String originalPackage() {
        return TypePrefixUtils.removePrefix(realPackage());
    }

    /** What follows pkg in name ("", ".x" or ":x"), or null when name is neither pkg nor under it. */
    private static String underPackage(String name, String pkg) {
        if (name == null || pkg == null || !name.startsWith(pkg)) {
            return null;
        }
        String rest = name.substring(pkg.length());
        return rest.isEmpty() || rest.charAt(0) == '.' || rest.charAt(0) == ':' ? rest : null;
    }

    /** An app-visible authority or account type to the real one. */
    public static String mapProviderAuthority(String name) {
        if (TypePrefixUtils.hasPrefix(name) || underPackage(name, originalPackage()) == null) {
            return name;
        }
        return TypePrefixUtils.PREFIX + name;
    }

    /** A real authority or account type back to the one the app sees. */
    public static String rewriteAuthority(String name) {
        return TypePrefixUtils.removePrefix(name);
    }

    /** A real package or process name to the one the app sees; null stays null. */
    public static String toOriginalNameSafe(String name) {
        String real = realPackage();
        String rest = underPackage(name, real);
        return rest != null ? TypePrefixUtils.removePrefix(real) + rest : TypePrefixUtils.removePrefix(name);
    }

    /** An original package name (or a process name under it) to the real one. */
    public static String resolveResourceAuthority(String packageName) {
        String rest = underPackage(packageName, originalPackage());
        return rest != null ? realPackage() + rest : packageName;
    }

    /** A permission named under the original package to the same permission under the real one. */
    public static String mapPackageName(String permission) {
        String rest = underPackage(permission, originalPackage());
        return rest != null && rest.startsWith(".") ? realPackage() + rest : permission;
    }

    /** Packages and authorities of the LockSmith app, which the wrapper always lets through. */
    public static boolean isAllowedPackage(String name) {
        return name != null && (name.equals(LockSmithWrapper.LOCKSMITH_PACKAGE) || name.startsWith(LockSmithWrapper.LOCKSMITH_PACKAGE + "."));
    }

    /** Packages the app may see: itself, other wrapped apps and the allowed ones. */
    public static boolean isAccessible(String packageName) {
        return packageName != null && (packageName.equals(realPackage())
                || TypePrefixUtils.hasPrefix(packageName) || isAllowedPackage(packageName));
    }

    public static boolean isUsbDocumentsAuthority(String authority) {
        return "com.android.mtp.documents".equals(authority);
    }

    public static boolean isContactsAuthority(String authority) {
        return "com.android.contacts".equals(authority) || "contacts".equals(authority);
    }

    public static boolean isCalendarAuthority(String authority) {
        return "com.android.calendar".equals(authority) || "calendar".equals(authority);
    }

    public static Uri rewriteUriDefault(Uri uri) {
        return rewriteUri(uri, false);
    }

    /**
     * A content URI gets its authority mapped; with mapFilePaths a file URI gets the real path of
     * its file. Anything else, and null, is returned as it is.
     */
    public static Uri rewriteUri(Uri uri, boolean mapFilePaths) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String authority = mapProviderAuthority(uri.getAuthority());
            return authority == null || authority.equals(uri.getAuthority()) ? uri
                    : uri.buildUpon().authority(authority).build();
        }
        if (mapFilePaths && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.buildUpon().path(new FPFile(uri.getPath()).getExternalPath()).build();
        }
        return uri;
    }

    /** A URI handed back by the platform, with the authority the app sees; null stays null. */
    public static Uri rewriteFileUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !TypePrefixUtils.hasPrefix(uri.getAuthority())) {
            return uri;
        }
        return uri.buildUpon().authority(rewriteAuthority(uri.getAuthority())).build();
    }

    /**
     * The app's signing certificate in Base64 without line breaks (URL-safe when asked): the
     * default key of the app's encrypted databases.
     */
    public static String getSignatureBase64(boolean urlSafe) {
        Context c = LockSmithWrapper.appContext;
        if (c == null) {
            throw new IllegalStateException("no application context");
        }
        PackageInfo pi;
        try {
            pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (pi.signatures == null || pi.signatures.length == 0) {
            throw new IllegalStateException("no signing certificate");
        }
        return Base64.encodeToString(pi.signatures[0].toByteArray(),
                Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }
}
