/*
 * Checks Logger.init(true, app) with LockSmith's log service bound. Messages go to logcat until
 * the service hands over a file descriptor, and from then on they go through RemoteLogger's native
 * writer into a file named after the package under the log.dir setting. noRemoteLogger runs before
 * and after each test, clearing Logger.remote and RemoteLogger.useNativeLog by reflection and
 * setting the native descriptor to -1.
 */
package com.valmelix.logger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** RemoteLogger as Logger.init(true, ctx) joins it, writing through the native library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    @After
    public void noRemoteLogger() throws Exception {
        // back to logcat, no descriptor, no RemoteLogger: other tests log as before
        Field remote = Logger.class.getDeclaredField("remote");
        remote.setAccessible(true);
        remote.set(null, null);
        Field useNative = RemoteLogger.class.getDeclaredField("useNativeLog");
        useNative.setAccessible(true);
        useNative.set(null, false);
        // nativeSetLogFD is reached by reflection and called with -1 after the licence reset, so
        // no descriptor from this test is left to write to.
        Method setFd = RemoteLogger.class.getDeclaredMethod("nativeSetLogFD", int.class);
        setFd.setAccessible(true);
        GrantedLicence.reset();
        setFd.invoke(null, -1);
    }

    @Test
    public void logsLandInTheFileLockSmithsLogServiceHandedOut() throws Exception {
        Application app = GrantedLicence.grant(false);
        // The log file is expected in this temporary directory, named after the app's package with
        // a .log suffix.
        LockSmithSettings.put("log.dir", tmp.getRoot().getPath());
        Logger.init(true, app);
        // before the service hands its descriptor, messages still reach logcat
        Logger.e("T", "before the descriptor");
        assertTrue(ShadowLog.getLogsForTag("T").stream().anyMatch(l -> l.msg.equals("before the descriptor")));

        // Running the main looper's queued tasks completes the bind to LogService, after which the
        // descriptor is in place.
        shadowOf(Looper.getMainLooper()).idle();
        // Both lines are written after the descriptor: the D line must come before the E line in
        // the file, so order is kept. The earlier message must not appear in the file, and "to the
        // file" must not appear in logcat.
        Logger.d("T", "queued");
        Logger.e("T", "to the file");
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), app.getPackageName() + ".log").toPath()),
                StandardCharsets.UTF_8);
        // Init writes its own lines into the file: a RemoteLogger warning and the package name
        // logged under VersionInfo.
        assertTrue(log, log.contains(" W RemoteLogger: RemoteLogger initialized\n"));
        assertTrue(log, log.contains(" I VersionInfo: Package name : " + app.getPackageName()));
        assertTrue(log, log.indexOf(" D T: queued\n") < log.indexOf(" E T: to the file\n"));
        assertFalse(log.contains("before the descriptor"));
        assertFalse(ShadowLog.getLogsForTag("T").stream().anyMatch(l -> l.msg.equals("to the file")));
    }
}
