/*
 * Exercises JNIUtils' native file helpers on a temporary folder. rawWrite and rawRead round-trip
 * bytes, clearData empties a folder except a "lib" directory directly inside it, and missing paths
 * give null or false instead of throwing. The @Before method also checks that USE_VFS is on before
 * any test runs.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** JNIUtils' raw file work through the native library (USE_VFS is on). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startLoadsTheLibrary() {
        // the start's first class loads the library
        assertFalse(LockSmithWrapper.isRetireInProgress());
        assertTrue(JNIUtils.USE_VFS);
    }

    @Test
    public void rawWriteReadsBackAndClearDataKeepsOnlyTopLevelLib() throws IOException {
        File dir = tmp.newFolder("pkg");
        String f = new File(dir, "data.bin").getPath();
        // Includes 0 and 0xff so that an embedded zero byte and a high byte must survive the round
        // trip.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
        assertTrue(JNIUtils.rawWrite(f, bytes));
        assertArrayEquals(bytes, JNIUtils.rawRead(f));
        // a write replaces the whole file
        assertTrue(JNIUtils.rawWrite(f, new byte[] {7}));
        assertArrayEquals(new byte[] {7}, JNIUtils.rawRead(f));
        // An empty file reads as an empty array, while a missing one reads as null.
        assertArrayEquals(new byte[0], JNIUtils.rawRead(tmp.newFile("empty").getPath()));

        assertTrue(new File(dir, "lib/arm").mkdirs());
        assertTrue(new File(dir, "lib/arm/keep.so").createNewFile());
        // "sub/lib" goes with "sub": only a "lib" directly in the cleared folder is kept, with its
        // contents.
        assertTrue(new File(dir, "sub/lib").mkdirs());
        assertTrue(new File(dir, "sub/lib/gone").createNewFile());
        assertTrue(JNIUtils.clearData(dir.getPath()));
        assertArrayEquals(new String[] {"lib"}, dir.list());
        assertTrue(new File(dir, "lib/arm/keep.so").exists());
        // a folder that isn't there has nothing to clear
        assertTrue(JNIUtils.clearData(new File(dir, "none").getPath()));
    }

    @Test
    public void missingFilesFailWithoutThrowing() throws IOException {
        File dir = tmp.newFolder();
        assertNull(JNIUtils.rawRead(new File(dir, "none").getPath()));
        // Reading a directory also gives null.
        assertNull(JNIUtils.rawRead(dir.getPath()));
        // The parent folder "no" does not exist, so the write returns false.
        assertFalse(JNIUtils.rawWrite(new File(dir, "no/such").getPath(), new byte[] {1}));
    }
}
