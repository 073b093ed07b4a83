package com.valmelix.transformer.wrapper;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wrappers that reach the native library's stand-in: processes, folders, libraries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeWrappersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void grant() {
        app = GrantedLicence.grant(false);
    }

    @After
    public void reset() {
        GrantedLicence.reset();
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[256];
        for (int n; (n = in.read(b)) > 0; ) {
            sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Test
    public void execTalksToTheChildAndSeesItsExitAndKill() throws Exception {
        // StaticWrappers refuses exec while NativeProcess says it isn't supported
        Assume.assumeTrue(NativeProcess.isSupported());
        Process p = StaticWrappers.execArgs(Runtime.getRuntime(),
                new String[] {"sh", "-c", "read x; echo out:$x; echo err:$x >&2; exit 3"});
        try (OutputStream in = p.getOutputStream()) {
            in.write("hello\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("out:hello\n", read(p.getInputStream()));
        assertEquals("err:hello\n", read(p.getErrorStream()));
        assertEquals(3, p.waitFor());
        assertEquals(3, p.exitValue());

        File dir = tmp.newFolder();
        p = StaticWrappers.execCommandWithEnvDir(Runtime.getRuntime(), " sh  -c  pwd;echo$IFS$A ", new String[] {"A=b"}, new FPFile(dir));
        assertEquals(dir.getCanonicalPath() + "\nb\n", read(p.getInputStream()));
        assertEquals(0, p.waitFor());

        p = StaticWrappers.execCommand(Runtime.getRuntime(), "sleep 30");
        try {
            p.exitValue();
            fail("a running child has no exit value");
        } catch (IllegalThreadStateException expected) {
        }
        p.destroy();
        assertEquals(9, p.exitValue());

        try {
            StaticWrappers.execCommand(Runtime.getRuntime(), "no-such-program-here");
            fail("a missing program started");
        } catch (IOException expected) {
        }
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
        TransformerLibs.clearLibData();
        assertArrayEquals(new String[] {"lib"}, slibs.list());
    }
}
