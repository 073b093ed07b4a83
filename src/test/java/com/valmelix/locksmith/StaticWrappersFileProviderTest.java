/*
 * Registers a FileProvider for the app's "<package>.fileprovider" authority with the
 * R.xml.file_paths rules and checks how FileProviderHelper.getFileForUri maps content URIs to
 * files. The cases show "my_files" resolving under the files dir and "cached" under the cache
 * dir's images folder. Results are canonical files, percent escapes are decoded, and paths outside
 * a root, unknown roots, a bare root name, a non-content scheme and an unknown authority all give
 * null.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import com.valmelix.testing.GrantedLicence;
import com.valnovia.mobile.jira.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StaticWrappersFileProviderTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    @Test
    public void fileProviderUrisMapToTheirFilesInsideTheirRootsOnly() throws Exception {
        Application app = GrantedLicence.grant(false);
        String authority = app.getPackageName() + ".fileprovider";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = app.getPackageName();
        info.name = "android.support.v4.content.FileProvider";
        info.applicationInfo = app.getApplicationInfo();
        info.metaData = new Bundle();
        // The path rules come from this meta-data resource, found through the provider registered
        // with the package manager.
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        String base = "content://" + authority;

        // "a%20b.txt" is decoded to "a b.txt", and the expected file is canonical because the
        // helper returns a resolved path.
        assertEquals(new File(app.getFilesDir(), "docs/a b.txt").getCanonicalFile(),
            FileProviderHelper.getFileForUri(app, Uri.parse(base + "/my_files/docs/a%20b.txt")));
        assertEquals(new File(app.getCacheDir(), "images/p.png").getCanonicalFile(),
            FileProviderHelper.getFileForUri(app, Uri.parse(base + "/cached/p.png")));
        // Two ".." steps climb out of the files dir, so there is no file.
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse(base + "/my_files/../../x")));
        // a sibling sharing the root's name as a prefix is outside the root
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse(base + "/cached/../images2/p.png")));
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse(base + "/unknown/x")));
        // A root name with nothing after it names no file.
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse(base + "/my_files")));
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse("file:///my_files/x")));
        assertNull(FileProviderHelper.getFileForUri(app, Uri.parse("content://no.such.provider/my_files/x")));
    }
}
