/*
 * Every value comes from the application context held by LockSmithWrapper, so until that context
 * is set the methods return "unknown" or -1. The APK hash is the only costly value; it is computed
 * once and then cached.
 */
package com.valmelix;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.generated.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/** What the log reports about the wrapped package: its APK, when it was made, by which wrapper. */
public final class ManifestInfo {
    /**
     * Cached hex digest; it stays null until a hash succeeds.
     */
    private static String apkHash;

    private ManifestInfo() {
    }

    private static File apk() {
        Context c = LockSmithWrapper.appContext;
        return c == null ? null : new File(c.getPackageCodePath());
    }

    /** The last change of the wrapped APK. */
    public static String getWrappingTime() {
        File apk = apk();
        // The APK file's modification time is reported as the time of wrapping.
        return apk == null || !apk.exists() ? "unknown" : new Date(apk.lastModified()).toString();
    }

    public static String getWrappingArguments() {
        return "wrapper " + BuildConfig.VERSION_NAME + " (" + BuildConfig.BUILD_TYPE + ")";
    }

    public static long getVersionCode() {
        Context c = LockSmithWrapper.appContext;
        try {
            // Gives -1 when there is no context or the package can't be found.
            return c == null ? -1 : c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** SHA-256 of the APK in hex, computed once; "unknown" when it can't be read. */
    public static synchronized String getApkHash() {
        // Failures return "unknown" without caching it, so a later call tries again.
        if (apkHash == null) {
            File apk = apk();
            if (apk == null) {
                return "unknown";
            }
            try (InputStream in = new FileInputStream(apk)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the file, which ends the loop.
                for (int n; (n = in.read(buf)) > 0;) {
                    md.update(buf, 0, n);
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : md.digest()) {
                    // Two lowercase hex digits per byte, so the 32-byte digest gives 64
                    // characters.
                    sb.append(String.format("%02x", b));
                }
                apkHash = sb.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                return "unknown";
            }
        }
        return apkHash;
    }
}
