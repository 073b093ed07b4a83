/*
 * Exercises the static wrappers that a wrapped app's calls go through, under Robolectric with a
 * licence granted per test, covering folders, private files, URI and descriptor I/O, provider
 * policy, the asset provider, preferences, identity, running tasks, bitmaps, XML, printing and
 * exec. setUp gives the app LockSmith's signatures, and register installs an EchoProvider under a
 * chosen authority and package. EchoProvider echoes what it receives, so assertions can see how a
 * wrapper rewrote a call before it arrived. Tests that set the static LockSmithWrapper.appContext
 * reset it to app partway through.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.print.PrintManager;
import android.webkit.MimeTypeMap;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valmelix.cache.TypePrefixUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;
import com.valnovia.mobile.jira.R;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StaticWrappersTest {
    private Application app;
    private String pkg;
    /**
     * Resolver of the real app, handed to each URI wrapper as its first argument.
     */
    private ContentResolver cr;

    /** A provider that answers with the URI it was reached by, and serves files by path. */
    public static class EchoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding the URI the provider was reached by and the selection string, so
         * a test can read back both; projection, arguments and sort order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"uri", "selection"});
            c.addRow(new Object[] {uri.toString(), s});
            return c;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Appends the account_type value to the URI it was reached by, so one result shows both
         * the rewritten authority and the rewritten value.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return uri.buildUpon().appendPath(v.getAsString("account_type")).build(); }
        /**
         * The fixed counts 1 and 2 show a test that delete or update reached this provider.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 2; }
        /**
         * Treats the URI path as an absolute file path, so a content URI ending in a file's path
         * opens that same file; parseMode turns strings such as r or wa into descriptor flags.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void setUp() {
        app = GrantedLicence.grant(false);
        pkg = app.getPackageName();
        cr = app.getContentResolver();
        // the wrapped app is signed with LockSmith's certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = lockSmithSignatures();
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    private Signature[] lockSmithSignatures() {
        // Reads the live mutable package info, so the array returned is the one the package
        // manager reports for LockSmith.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.valmelix.locksmith").signatures;
    }

    /** A wrapped context: its real package name carries the wrapper's prefix. */
    private Context wrappedContext() {
        return new ContextWrapper(app) {
            // Only the package name is overridden, and every other call goes to the real app, so
            // preferences opened through either context are the same files.
            @Override public String getPackageName() { return TypePrefixUtils.PREFIX + pkg; }
        };
    }

    private String register(String authority, String packageName) {
        // The default signature differs from LockSmith's, so a package registered this way counts
        // as foreign unless it is the app itself.
        return register(authority, packageName, new Signature[] {new Signature("0badc0de")});
    }

    private String register(String authority, String packageName, Signature[] signatures) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.name = EchoProvider.class.getName();
        // Creates the provider and registers it with Robolectric under info's authority so the
        // resolver can reach it.
        Robolectric.buildContentProvider(EchoProvider.class).create(info);
        // The app's own package is already installed, and its package info, with the signatures
        // set in setUp, is left as it is.
        if (!packageName.equals(pkg)) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = packageName;
            pi.signatures = signatures;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        // Publishes the provider in the package manager, so a lookup of the authority finds info
        // and its package name.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        return authority;
    }

    private static String read(InputStream in) throws IOException {
        // Closes the given stream after reading it through, so a freshly opened wrapper stream can
        // be passed inline.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appFoldersExistInsideTheAppsJail() {
        // Absolute data folder of the app; each private folder checked below must lie under it.
        String data = new File(app.getApplicationInfo().dataDir).getAbsolutePath();
        // The database file's parent is checked rather than the file, which need not exist yet.
        FPFile[] dirs = {StaticWrappers.getFilesDir(app), StaticWrappers.getCacheDir(app), StaticWrappers.getNoBackupFilesDir(app),
            StaticWrappers.getCodeCacheDir(app), StaticWrappers.getAppDir(app, "work", 0), StaticWrappers.getDatabaseFile(app, "notes.db").getParentFile()};
        for (FPFile dir : dirs) {
            assertTrue(dir.getPath(), dir.isDirectory());
            assertNotNull(dir.getFile());
            // Adding the separator keeps a sibling folder whose name merely begins with the data
            // folder's name from passing.
            assertTrue(dir.getAbsolutePath(), dir.getAbsolutePath().startsWith(data + "/"));
        }
        FPFile external = StaticWrappers.getExternalFilesDir(app, "docs");
        assertTrue(external.isDirectory());
        assertNotNull(external.getFile());
        assertTrue(external.getAbsolutePath(), external.getAbsolutePath().contains("/Android/data/" + pkg + "/"));
        // no external storage: null, as the platform gives
        assertNull(StaticWrappers.getExternalCacheDir(new ContextWrapper(app) {
            @Override public File getExternalCacheDir() { return null; }
        }));
    }

    @Test
    public void privateFileStreamsWriteAppendReadListAndDelete() throws IOException {
        // MODE_PRIVATE truncates and MODE_APPEND adds at the end: the file holds hello, then hello
        // world, then new after the second private write.
        try (OutputStream out = StaticWrappers.openFileOutput(app, "a.txt", Context.MODE_PRIVATE)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = StaticWrappers.openFileOutput(app, "a.txt", Context.MODE_APPEND)) {
            out.write(" world".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("hello world", read(StaticWrappers.openFileInput(app, "a.txt")));
        try (OutputStream out = StaticWrappers.openFileOutput(app, "a.txt", Context.MODE_PRIVATE)) {
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("new", read(StaticWrappers.openFileInput(app, "a.txt")));
        assertTrue(java.util.Arrays.asList(StaticWrappers.listFiles(app)).contains("a.txt"));
        try {
            // Names are plain names inside the files folder, and one with a separator throws
            // IllegalArgumentException.
            StaticWrappers.openFileOutput(app, "a/b", Context.MODE_PRIVATE);
            fail("a name with a separator must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(StaticWrappers.deleteFileInDir(app, "a.txt"));
        assertFalse(java.util.Arrays.asList(StaticWrappers.listFiles(app)).contains("a.txt"));
    }

    /**
     * Writes UTF-8 text straight into the real files folder, bypassing the wrappers, to give the
     * wrapped readers input.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void uriAndDescriptorIoForFileAndOwnContentUris() throws Exception {
        File f = new File(app.getFilesDir(), "u.txt");
        Uri fileUri = Uri.fromFile(f);
        // A plain openOutputStream truncates and mode wa appends, so the file holds file data
        // more, then file data after the second plain write.
        try (OutputStream out = StaticWrappers.openOutputStream(cr, fileUri)) {
            out.write("file data".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = StaticWrappers.openOutputStreamWithMode(cr, fileUri, "wa")) {
            out.write(" more".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("file data more", read(StaticWrappers.openInputStream(cr, fileUri)));
        try (OutputStream out = StaticWrappers.openOutputStream(cr, fileUri)) {
            out.write("file data".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("file data", read(StaticWrappers.openInputStream(cr, fileUri)));
        // The provider is registered under the prefixed authority while the URI below names the
        // unprefixed one, so the read succeeds only if the wrapper maps the authority.
        register(TypePrefixUtils.PREFIX + pkg + ".files", pkg);
        Uri own = Uri.parse("content://" + pkg + ".files" + f.getAbsolutePath());
        assertEquals("file data", read(StaticWrappers.openInputStream(cr, own)));
        try (OutputStream out = StaticWrappers.openOutputStream(cr, own)) {
            out.write("via provider".getBytes(StandardCharsets.UTF_8));
        }
        // Written through the provider and read through the file URI, showing that both reach the
        // same file.
        assertEquals("via provider", read(StaticWrappers.openInputStream(cr, fileUri)));

        // a descriptor opened on a file is reopened by its path
        ParcelFileDescriptor pfd = StaticWrappers.openParcelFd(new FPFile(f), ParcelFileDescriptor.MODE_READ_ONLY);
        assertEquals("via provider", read(StaticWrappers.wrapParcelFd(pfd).openInputStream(true)));
        // 12 is the byte length of via provider, which now fills the file.
        assertEquals(12, StaticWrappers.getAvailableSize(pfd));
        // an asset descriptor is read within its window only, and skipping ends at its end
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 4, 3);
        InputStream window = StaticWrappers.openAssetInput(afd);
        assertEquals("pro", read(window));
        // Once the window is read out, skip returns 0 instead of moving into the bytes past it.
        assertEquals(0, window.skip(5));

        // Registered with the default signature, this provider is foreign, and the wrapper answers
        // as though it did not exist, with a message starting No content provider.
        register("com.foreign.files", "com.foreign.app");
        try {
            StaticWrappers.openInputStream(cr, Uri.parse("content://com.foreign.files" + f.getAbsolutePath()));
            fail("a foreign provider must be refused");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("No content provider"));
        }
    }

    @Test
    public void providerPolicyLetsOwnAndLockSmithSignedProvidersThroughAndRefusesForeignOnes() throws Exception {
        // The app's own provider sits under the prefixed authority, and a partner's provider
        // carries LockSmith's signatures; both calls below reach their provider.
        register(TypePrefixUtils.PREFIX + pkg + ".data", pkg);
        register("com.partner.data", "com.partner.app", lockSmithSignatures());
        String account = pkg + ".account";
        String[] args = {account};
        // The URI names the unprefixed authority, and the echoed first column shows the provider
        // was reached under the prefixed one.
        try (Cursor c = ContentProviderWrappers.queryResolver(cr, Uri.parse("content://" + pkg + ".data/items"), null, "account_type = ?", args, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("content://" + TypePrefixUtils.PREFIX + pkg + ".data/items", c.getString(0));
        }
        // The argument array is rewritten in place, so the caller's own array now holds the
        // prefixed account type.
        assertEquals(TypePrefixUtils.PREFIX + account, args[0]);
        // For the partner provider the authority stays as given, but an account type quoted inside
        // the selection string is still prefixed, as the echoed second column shows.
        try (Cursor c = ContentProviderWrappers.queryResolver(cr, Uri.parse("content://com.partner.data/x"), null, "account_type = '" + account + "'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("content://com.partner.data/x", c.getString(0));
            assertEquals("account_type = '" + TypePrefixUtils.PREFIX + account + "'", c.getString(1));
        }
        ContentValues values = new ContentValues();
        values.put("account_type", account);
        // EchoProvider's result shows both rewrites: the prefixed authority, the items path, then
        // the prefixed account type taken from the values.
        assertEquals(Uri.parse("content://" + TypePrefixUtils.PREFIX + pkg + ".data/items/" + TypePrefixUtils.PREFIX + account),
            ContentProviderWrappers.insertResolver(cr, Uri.parse("content://" + pkg + ".data/items"), values));
        // 1 and 2 are EchoProvider's fixed returns, showing that delete reached the own provider
        // and update reached the partner's.
        assertEquals(1, ContentProviderWrappers.deleteResolver(cr, Uri.parse("content://" + pkg + ".data/items"), null, null));
        assertEquals(2, ContentProviderWrappers.updateResolver(cr, Uri.parse("content://com.partner.data/x"), new ContentValues(), null, null));

        register("com.foreign.data", "com.foreign.app");
        Uri foreign = Uri.parse("content://com.foreign.data/items");
        // A query to a foreign provider gives an empty cursor with no columns rather than
        // throwing.
        try (Cursor c = ContentProviderWrappers.queryResolver(cr, foreign, null, null, null, null)) {
            assertEquals(0, c.getColumnCount());
            assertEquals(0, c.getCount());
        }
        // Unlike a query, each write to a foreign provider throws IllegalArgumentException with
        // the message Unknown URI followed by the URI.
        for (Runnable call : new Runnable[] {
                () -> ContentProviderWrappers.insertResolver(cr, foreign, new ContentValues()),
                () -> ContentProviderWrappers.updateResolver(cr, foreign, new ContentValues(), null, null),
                () -> ContentProviderWrappers.deleteResolver(cr, foreign, null, null)}) {
            try {
                call.run();
                fail("a foreign provider must be refused");
            } catch (IllegalArgumentException expected) {
                assertEquals("Unknown URI " + foreign, expected.getMessage());
            }
        }
        Uri media = Uri.parse("content://media/external/images/media");
        // For the media authority, insert gives null and delete gives 0 here rather than throwing.
        assertNull(ContentProviderWrappers.insertResolver(cr, media, new ContentValues()));
        assertEquals(0, ContentProviderWrappers.deleteResolver(cr, media, null, null));
    }

    /** Robolectric's pipe is a temporary file: it is read until the provider's pump thread has filled it. */
    private static String readPipe(ParcelFileDescriptor pfd, int length) throws Exception {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[64];
            // Stops once length bytes have arrived or five seconds have passed; a read of 0 or -1
            // only means the writer has not caught up, so it waits 10 ms and tries again.
            for (long end = System.currentTimeMillis() + 5000; out.size() < length && System.currentTimeMillis() < end;) {
                int n = in.read(buf);
                if (n > 0) {
                    out.write(buf, 0, n);
                } else {
                    Thread.sleep(10);
                }
            }
            // Returns whatever was gathered even when the deadline cut the read short, so a
            // timeout shows up as a mismatch in the caller.
            return out.toString("UTF-8");
        }
    }

    @Test
    public void assetProviderServesTheEncodedUrisBytesToItsOwnUidOnly() throws Exception {
        File page = write("page.html", "<p>hi</p>");
        // A file URI is encoded onto the asset provider's base scheme and authority, while an
        // android_asset URI comes back as the same object.
        Uri encoded = AssetContentProvider.encodeUri(Uri.fromFile(page));
        assertEquals(AssetContentProvider.BASE_URI, encoded.getScheme() + "://" + encoded.getAuthority());
        Uri asset = Uri.parse("file:///android_asset/index.html");
        assertSame(asset, AssetContentProvider.encodeUri(asset));

        // Registers the provider under the encoded authority so the resolver routes the open call
        // to it.
        AssetContentProvider provider = Robolectric.setupContentProvider(AssetContentProvider.class, encoded.getAuthority());
        // 9 is the byte length of the page text, and readPipe waits for exactly that many bytes.
        assertEquals("<p>hi</p>", readPipe(StaticWrappers.openFileDescriptor(cr, encoded, "r"), 9));
        // Registers the html mapping so getType can derive text/html from the file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        assertEquals("text/html", provider.getType(encoded));
        // Makes the call appear to come from another uid, so openFile returns null; reset in
        // finally stops the fake uid from reaching later tests.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        try {
            assertNull(provider.openFile(encoded, "r"));
        } finally {
            ShadowBinder.reset();
        }
    }

    @Test
    public void preferencesUnderTheOriginalNameMoveToTheRealNameAndDefaultsAreSetOnce() {
        Context wrapped = wrappedContext();
        // appContext is static, so every wrapper call sees the wrapped context until it is set
        // back to app below.
        LockSmithWrapper.appContext = wrapped;
        // Stores data under the unprefixed name, where the app kept it before it was wrapped.
        app.getSharedPreferences(pkg + "_settings", 0).edit().putString("user", "ann").commit();
        // Asks for the original name through the wrapped context and gets the prefixed store
        // holding ann, while the original store is left empty.
        SharedPreferences sp = StaticWrappers.getSharedPreferencesWrapped(wrapped, pkg + "_settings", 0);
        assertEquals("ann", sp.getString("user", null));
        // Preferences compare by identity, so this shows the wrapper returned the very store the
        // app holds for the prefixed name.
        assertEquals(sp, app.getSharedPreferences(TypePrefixUtils.PREFIX + pkg + "_settings", 0));
        assertTrue(app.getSharedPreferences(pkg + "_settings", 0).getAll().isEmpty());

        LockSmithWrapper.appContext = app;
        // With false the defaults apply once: after the store is cleared a second false call adds
        // nothing, while true applies them again.
        StaticWrappers.setDefaultValuesFromResource(app, R.xml.preferences, false);
        SharedPreferences defaults = StaticWrappers.getDefaultSharedPreferences(app);
        assertTrue(defaults.getBoolean("notifications", false));
        defaults.edit().clear().commit();
        StaticWrappers.setDefaultValuesFromResource(app, R.xml.preferences, false);
        assertFalse(defaults.contains("notifications"));
        StaticWrappers.setDefaultValuesFromResource(app, R.xml.preferences, true);
        assertTrue(defaults.getBoolean("notifications", false));
    }

    @Test
    public void theAppSeesItsOriginalIdentityAndOnlyThePackagesItMaySee() throws Exception {
        Context wrapped = wrappedContext();
        LockSmithWrapper.appContext = wrapped;
        String real = TypePrefixUtils.PREFIX + pkg;
        // The wrapped context's package name carries the prefix, and the effective name strips it
        // back to pkg.
        assertEquals(pkg, StaticWrappers.getEffectivePackageName(wrapped));
        // The primary component gets the prefixed package and loses the FPAlias suffix, and
        // mapping back restores pkg while keeping the plain class name.
        ComponentName primary = StaticWrappers.toPrimaryComponent(new ComponentName(pkg, "a.MainFPAlias"));
        assertEquals(new ComponentName(real, "a.Main"), primary);
        assertEquals(new ComponentName(pkg, "a.Main"), StaticWrappers.toOriginalComponent(primary));

        LockSmithWrapper.appContext = app;
        PackageManager pm = app.getPackageManager();
        // The app itself is visible, while a foreign package with ordinary signatures is reported
        // as not found.
        assertEquals(pkg, StaticWrappers.getPackageInfo(pm, pkg, 0).packageName);
        register("com.foreign.other.data", "com.foreign.other");
        try {
            StaticWrappers.getPackageInfo(pm, "com.foreign.other", 0);
            fail("a foreign package must not be found");
        } catch (PackageManager.NameNotFoundException expected) {
        }

        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Three tasks follow: one with LockSmith's unlock screen on top, one foreign, and one with
        // the trampoline activity on top.
        ActivityManager.RunningTaskInfo unlock = new ActivityManager.RunningTaskInfo();
        unlock.baseActivity = new ComponentName(pkg, "a.Main");
        unlock.topActivity = new ComponentName("com.valmelix.locksmith", "x.Unlock");
        unlock.numActivities = 2;
        ActivityManager.RunningTaskInfo trampoline = new ActivityManager.RunningTaskInfo();
        trampoline.baseActivity = new ComponentName(pkg, "a.Other");
        trampoline.topActivity = new ComponentName(pkg, FPTrampolineActivity.class.getName());
        trampoline.numActivities = 3;
        ActivityManager.RunningTaskInfo foreign = new ActivityManager.RunningTaskInfo();
        foreign.baseActivity = foreign.topActivity = new ComponentName("com.foreign.other", "f.Main");
        shadowOf(am).setTasks(Arrays.asList(unlock, foreign, trampoline));
        // Five tasks at most are asked for, and two of the three come back.
        List<ActivityManager.RunningTaskInfo> tasks = StaticWrappers.getRunningTasks(am, 5);
        assertEquals(2, tasks.size());
        // The foreign task is dropped, and each remaining task loses its LockSmith or trampoline
        // top: a.Main with 2 activities is counted as 1, and a.Other with 3 as 2.
        assertEquals(new ComponentName(pkg, "a.Main"), tasks.get(0).topActivity);
        assertEquals(1, tasks.get(0).numActivities);
        assertEquals(new ComponentName(pkg, "a.Other"), tasks.get(1).topActivity);
        assertEquals(2, tasks.get(1).numActivities);
    }

    @Test
    public void bitmapsAndXmlFromWrappedFilesPrintRefusedAndExec() throws Exception {
        File png = new File(app.getFilesDir(), "i.png");
        // Writes a 3 by 2 PNG through the wrapper's output stream, and decoding through the
        // wrapper returns the same size.
        try (OutputStream out = new RandomFileOutputStream(png.getPath())) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = StaticWrappers.decodeBitmapFile(png.getPath());
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        // A missing file gives null rather than an exception.
        assertNull(StaticWrappers.decodeBitmapFile(new File(app.getFilesDir(), "none.png").getPath()));
        File xml = write("d.xml", "<a><b>x</b></a>");
        // Parses the file with the given builder, and the text of element b is x.
        Document doc = StaticWrappers.parseXml(DocumentBuilderFactory.newInstance().newDocumentBuilder(), new FPFile(xml));
        assertEquals("x", doc.getElementsByTagName("b").item(0).getTextContent());

        // Printing returns null and queues a toast, and the main looper is idled so the toast is
        // shown before its text is checked.
        assertNull(StaticWrappers.print(app.getSystemService(PrintManager.class), "job", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Printing is not supported in this app", ShadowToast.getTextOfLatestToast());

        // this build keeps exec wrapping off (NativeProcess.isSupported()), so exec is refused
        try {
            StaticWrappers.execArgs(Runtime.getRuntime(), new String[] {"echo", "hi"});
            fail("exec must be refused without native process support");
        } catch (IOException expected) {
        }
    }
}
