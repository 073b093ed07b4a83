/*
 * Checks, under Robolectric with a licence granted before each test and reset after, that the app
 * connect folder lies at AppConnect under external storage and holds a folder for this package,
 * that a library loads through either loading call while an unknown one throws
 * UnsatisfiedLinkError, and that clearing library data empties the slibs folder except its lib
 * subfolder.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.valmelix.testing.GrantedLicence;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wrappers that reach the native library: folders, libraries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeWrappersTest {
    private Application app;

    @Before
    public void grant() {
        app = GrantedLicence.grant(false);
    }

    @After
    public void reset() {
        // Clears the licence granted in grant so no test inherits it.
        GrantedLicence.reset();
    }

    @Test
    public void connectDirLibrariesAndLibDataGoThroughTheLibrary() throws Exception {
        FPFile root = StaticWrappers.getAppConnectDir();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AppConnect").getPath(), root.getPath());
        assertTrue(new File(root.getFile(), "Android/data/" + app.getPackageName() + "._ac").isDirectory());

        StaticWrappers.loadLibrary("fpwrapper");
        StaticWrappers.loadLibraryByName("fpwrapper");
        try {
            StaticWrappers.loadLibrary("no-such-library");
            fail("a missing library loaded");
        } catch (UnsatisfiedLinkError expected) {
        }

        File slibs = app.getDir("slibs", 0);
        assertTrue(new File(slibs, "lib").mkdir());
        assertTrue(new File(slibs, "old.so").createNewFile());
        // The folder starts with lib and old.so, and only lib is listed afterwards.
        TransformerLibs.clearLibData();
        assertArrayEquals(new String[] {"lib"}, slibs.list());
    }
}
