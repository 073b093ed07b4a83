/*
 * Tests TiShareModule under Robolectric in two ways: reading the shared URIs out of a send intent,
 * and getSharedFiles turning paths into file URIs and copying content URIs into the app's cache.
 * The static fields served and servedName are the only link between a test and DocumentProvider,
 * so a test must set them before any getSharedFiles call that reaches the provider. The provider
 * is registered under authority com.gallery.provider by installSharingApp, and it streams its file
 * through a named pipe made with mkfifo. The module is obtained with TiTestApp.require only after
 * TiTestApp.start, and the licence state is reset after every test.
 */
package com.valnovia.tiShare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiTestApp;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiShareModuleTest {
    /**
     * The file openFile streams. The copy test writes it, and it is read on the provider's writer
     * thread.
     */
    static File served;
    /**
     * The display name query reports for every row. The copy test sets it to "report.pdf" and then
     * to "../escaped.pdf" to check that a name reaching outside the cache is refused.
     */
    static String servedName;

    /** A sharing app's document provider: _id and display name, the file it serves. */
    public static class DocumentProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri and selection and always returns exactly one row. Each requested column
         * gets servedName if it is the display-name column, else "7". A null projection falls back
         * to _id and display name, which gives {"7", servedName}.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String[] columns = p != null ? p : new String[] {"_id", OpenableColumns.DISPLAY_NAME};
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? servedName : "7";
            }
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /** Streamed through a pipe, as sharing apps often do: available() tells only what is buffered. */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The pipe sits beside the served file, so one served file always maps to the same
            // pipe path, which is reused if it already exists.
            File fifo = new File(served.getPath() + ".fifo");
            try {
                // mkfifo must be on the host's path. A non-zero exit, or a failure to start or
                // wait for it, is reported as FileNotFoundException, which is what openFile may
                // throw.
                if (!fifo.exists() && new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                    throw new java.io.FileNotFoundException("mkfifo failed");
                }
            } catch (java.io.IOException | InterruptedException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
            fifo.deleteOnExit();
            // Opening a FIFO for writing blocks until a reader opens the other end, so the write
            // cannot happen on this thread before the read end is returned.
            Thread writer = new Thread(() -> {
                try (java.io.OutputStream out = new java.io.FileOutputStream(fifo)) {
                    // Closing the output when the copy ends is what gives the reader end-of-file.
                    // Write errors are dropped, so a broken pipe only shortens what the reader
                    // sees.
                    Files.copy(served.toPath(), out);
                } catch (java.io.IOException ignored) {
                }
            });
            // A daemon thread, so a writer blocked on a reader that never opens or drains the pipe
            // does not keep the JVM alive.
            writer.setDaemon(true);
            writer.start();
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    private static void installSharingApp(Activity a) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.gallery.provider";
        info.packageName = "com.gallery";
        info.name = DocumentProvider.class.getName();
        Robolectric.buildContentProvider(DocumentProvider.class).create(info);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.gallery";
        // a managed app, signed like LockSmith
        pi.signatures = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo("com.valmelix.locksmith").signatures;
        shadowOf(a.getPackageManager()).installPackage(pi);
        shadowOf(a.getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * Builds getSharedFiles' options with the keys "parcebaleData" (the paths) and "callBack",
     * spelled as the module reads them.
     */
    private static KrollDict share(Object[] paths, TiTestApp.Callback callback) {
        KrollDict o = new KrollDict();
        o.put("parcebaleData", paths);
        o.put("callBack", callback);
        return o;
    }

    @Test
    public void readsSingleAndMultipleSharePaths() throws Exception {
        // The app must be started first, because its own start registers the modules that require
        // looks up.
        TiTestApp.start();
        TiShareModule m = TiTestApp.require("com.valnovia.tiShare");
        // bound for script code
        assertTrue(m.getClass().getMethod("getFilePaths", KrollDict.class).isAnnotationPresent(Kroll.method.class));
        assertTrue(m.getClass().getMethod("getSharedFiles", KrollDict.class).isAnnotationPresent(Kroll.method.class));
        Uri one = Uri.parse("content://com.gallery.provider/doc/7");
        KrollDict o = new KrollDict();
        o.put("tiActivity", new IntentProxy(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, one)));
        // ACTION_SEND with one EXTRA_STREAM URI gives a one-element array holding the URI's
        // string.
        assertArrayEquals(new String[] {one.toString()}, m.getFilePaths(o));

        ArrayList<Uri> many = new ArrayList<>(Arrays.asList(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.jpg")));
        o.put("tiActivity", new IntentProxy(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many)));
        assertArrayEquals(new String[] {"file:///sdcard/a.jpg", "file:///sdcard/b.jpg"}, m.getFilePaths(o));

        o.put("tiActivity", new IntentProxy(new Intent(Intent.ACTION_SEND)));
        // With no stream extra the result is null, not an empty array.
        assertNull(m.getFilePaths(o));

        TiTestApp.Callback callback = new TiTestApp.Callback();
        // plain paths are handed on as files, one or many
        m.getSharedFiles(share(new Object[] {"/sdcard/a.jpg"}, callback));
        assertArrayEquals(new String[] {"file:///sdcard/a.jpg"}, (String[]) callback.last().get("images"));
        // A path that is already a file URI is passed through unchanged alongside the converted
        // one.
        m.getSharedFiles(share(new Object[] {"/sdcard/a.jpg", "file:///sdcard/b.jpg"}, callback));
        assertArrayEquals(new String[] {"file:///sdcard/a.jpg", "file:///sdcard/b.jpg"}, (String[]) callback.last().get("images"));
    }

    @Test
    public void copiesASharedContentFileWholeIntoTheCacheAndRefusesEscapes() throws Exception {
        Activity a = TiTestApp.start();
        installSharingApp(a);
        TiShareModule m = TiTestApp.require("com.valnovia.tiShare");
        // 200,000 seeded random bytes, far more than one read of a pipe returns, so a copy that
        // stops early fails the byte comparison.
        byte[] data = new byte[200_000];
        new java.util.Random(1).nextBytes(data);
        served = File.createTempFile("shared", ".bin");
        Files.write(served.toPath(), data);
        servedName = "report.pdf";
        TiTestApp.Callback callback = new TiTestApp.Callback();

        m.getSharedFiles(share(new Object[] {"content://com.gallery.provider/doc/7"}, callback));
        // The copy is expected directly in the cache directory, under the provider's display name.
        File copy = new File(a.getCacheDir(), "report.pdf");
        assertArrayEquals(new String[] {"file://" + copy.getAbsolutePath()}, (String[]) callback.last().get("images"));
        // Whole-file equality: any truncation or reordering of the streamed bytes fails here.
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

        servedName = "../escaped.pdf";
        m.getSharedFiles(share(new Object[] {"content://com.gallery.provider/doc/8"}, callback));
        // The count stays at the one call made for report.pdf, so the refused share does not
        // invoke the callback at all.
        assertEquals(1, callback.calls.size());
        // "../escaped.pdf" would resolve to the cache directory's parent, so the file must not
        // appear there.
        assertFalse(new File(a.getCacheDir().getParentFile(), "escaped.pdf").exists());
        // Also checks that the temp file still existed before removing it.
        assertTrue(served.delete());
    }
}
