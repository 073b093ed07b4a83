/*
 * Checks SQLCipherWrappers, AbstractFPSQLiteOpenHelper and DatabaseWrappers under Robolectric with
 * a granted licence. The tests cover five areas: a database opened by name is keyed with the app's
 * signing certificate and kept in the app's databases folder; a password database opens only with
 * its password; a SQLCipher 3 format file is migrated once; a path outside the folder is refused;
 * and the query, blob and delete helpers work on cipher databases. setUp flushes earlier log
 * output, grants the licence and gives the app a known signature; logCount flushes again before
 * counting.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.valmelix.UriRewriter;
import com.valmelix.logger.Logger;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;
import net.sqlcipher.database.SQLiteStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedDatabaseTest {
    /**
     * A path outside the app's data folder, used to check that every wrapper refuses it.
     */
    private static final String OUTSIDE = "/etc/outside.db";

    private Application app;

    @Before
    public void setUp() {
        Logger.flushLogs(); // warnings queued by an earlier test
        ShadowLog.clear();
        app = GrantedLicence.grant(false);
        // The app is signed: its certificate is the default database key.
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The tests derive the default key from these signature bytes.
        pi.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07})};
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows; the
     * cursor is closed either way.
     */
    private static String readOne(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void expectSqlError(Runnable r) {
        try {
            r.run();
            fail("no SQLiteException");
        } catch (SQLiteException expected) {
        }
    }

    /**
     * Counts this tag's log lines that start with text. Flushing first moves queued messages into
     * ShadowLog. Counts grow through a test because ShadowLog is cleared only in setUp.
     */
    private static int logCount(String tag, String text) {
        Logger.flushLogs();
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(text)) {
                n++;
            }
        }
        return n;
    }

    /** A hook that records its calls; compat3 makes the database one of SQLCipher 3's format. */
    private static SQLiteDatabaseHook hook(final List<String> calls, final boolean compat3) {
        return new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                calls.add("pre");
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                calls.add("post");
                if (compat3) {
                    database.rawExecSQL("PRAGMA cipher_compatibility = 3");
                }
            }
        };
    }

    /**
     * Creates name in the databases folder in the old format, with table t holding the one row
     * "kept" and version 1. It is opened straight through SQLCipher, so no wrapper migrates it.
     */
    private String oldFormatDatabase(String name, String key) {
        String path = app.getDatabasePath(name).getPath();
        new File(path).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, key, null, hook(new ArrayList<String>(), true));
        db.execSQL("create table t(a text)");
        db.execSQL("insert into t(a) values(?)", new Object[] {"kept"});
        db.setVersion(1);
        db.close();
        return path;
    }

    @Test
    public void appDatabaseIsKeyedWithAppKeyUnderDatabasesFolder() {
        // Opening by name with no password uses the default key, and the path is the
        // databases-folder entry for the name.
        SQLiteDatabase db = SQLCipherWrappers.openOrCreateDatabase(app, "notes.db", 0, null);
        db.execSQL("create table notes(t text)");
        db.execSQL("insert into notes(t) values(?)", new Object[] {"hello"});
        final String path = db.getPath();
        db.close();
        assertEquals(app.getDatabasePath("notes.db").getAbsolutePath(), path);

        db = SQLCipherWrappers.openOrCreateDatabase(app, "notes.db", 0, null);
        assertEquals("hello", readOne(db, "select t from notes"));
        db.close();
        // The key is the app's signing certificate in Base64; a password-keyed open with anything else fails.
        SQLCipherWrappers.openDatabaseOld(path, "MAMCAQc=", null, 0).close();
        expectSqlError(() -> SQLCipherWrappers.openDatabaseOld(path, "other", null, 0));
        try {
            // A name with a path separator is rejected with IllegalArgumentException rather than
            // opened.
            SQLCipherWrappers.openOrCreateDatabase(app, "sub/notes.db", 0, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void passwordDatabaseReopensOnlyWithItsPassword() {
        final String path = app.getDatabasePath("secret.db").getPath();
        new File(path).getParentFile().mkdirs();
        List<String> calls = new ArrayList<>();
        // Both hook calls happen during the open, pre before post.
        SQLiteDatabase db = SQLCipherWrappers.openOrCreateDatabaseNew(path, "pw", null, hook(calls, false));
        assertEquals(List.of("pre", "post"), calls);
        db.execSQL("create table t(a text)");
        db.execSQL("insert into t(a) values(?)", new Object[] {"x"});
        db.close();

        db = SQLCipherWrappers.openDatabaseNew(path, "pw", null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals("x", readOne(db, "select a from t"));
        db.close();
        // Both wrong-password overloads fail with SQLiteException instead of returning a database.
        expectSqlError(() -> SQLCipherWrappers.openDatabaseNew(path, "wrong", null, 0, null));
        expectSqlError(() -> SQLCipherWrappers.openOrCreateDatabaseNew(new FPFile(path), "wrong", null));
    }

    @Test
    public void oldFormatDatabaseIsMigratedOnceAndSoundOneOpensAtOnce() {
        String path = oldFormatDatabase("old.db", "pw");
        String tag = "SQLiteDatabaseMigrationHooks";
        // The first open of the old-format file fails and is logged as "can't open database", then
        // migration runs and the row is read, giving one of each log line.
        SQLiteDatabase db = SQLCipherWrappers.openOrCreateDatabaseOld(path, "pw", null);
        assertEquals("kept", readOne(db, "select a from t"));
        db.close();
        assertEquals(1, logCount(tag, "can't open database"));
        assertEquals(1, logCount(tag, "doing cipher migration"));

        // Migrated: it now opens at once, with no second migration.
        db = SQLCipherWrappers.openOrCreateDatabaseOld(path, "pw", null);
        assertEquals("kept", readOne(db, "select a from t"));
        db.close();
        assertEquals(1, logCount(tag, "doing cipher migration"));
    }

    /**
     * Counts onCreate and onUpgrade calls so a test can tell a fresh create from an upgrade or a
     * migrated open.
     */
    static class NotesHelper extends AbstractFPSQLiteOpenHelper {
        int creates;
        int upgrades;

        NotesHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            creates++;
            db.execSQL("create table t(a text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgrades++;
        }
    }

    @Test
    public void openHelperCreatesUpgradesAndRetriesOnceWithMigration() {
        NotesHelper h = new NotesHelper(app, "helper.db", 1);
        h.getWritableDatabase().execSQL("insert into t(a) values(?)", new Object[] {"row"});
        h.close();
        assertEquals(1, h.creates);
        // Version 2 over the existing version 1 file: no create, one upgrade, and the row is kept.
        h = new NotesHelper(app, "helper.db", 2);
        assertEquals("row", readOne(h.getReadableDatabase(), "select a from t"));
        h.close();
        assertEquals(0, h.creates);
        assertEquals(1, h.upgrades);

        String tag = "AbstractFPSQLiteOpenHelper";
        // The legacy file is keyed with the app signature in Base64, the helper's default key, so
        // only the format differs.
        oldFormatDatabase("legacy.db", UriRewriter.getSignatureBase64(false));
        h = new NotesHelper(app, "legacy.db", 1);
        assertEquals("kept", readOne(h.getWritableDatabase(), "select a from t"));
        h.close();
        assertEquals(0, h.creates);
        assertEquals(1, logCount(tag, "doing cipher migration"));
        // Migration is over: the next open doesn't migrate; a wrong password fails after one retry.
        h = new NotesHelper(app, "legacy.db", 1);
        h.getWritableDatabase();
        h.close();
        assertEquals(1, logCount(tag, "doing cipher migration"));
        final NotesHelper wrong = new NotesHelper(app, "legacy.db", 1);
        // With "wrong" the open fails, retries once with migration and fails again, adding one of
        // each log line, so both totals reach 2.
        expectSqlError(() -> wrong.getWritableDatabase("wrong"));
        assertEquals(2, logCount(tag, "can't open database"));
        assertEquals(2, logCount(tag, "doing cipher migration"));
    }

    @Test
    public void namesAndPathsAreFixedIntoTheJail() {
        // A bare name maps into the databases folder, whose directory is created. ":memory:", ""
        // and null pass through, an outside path maps to null, and a name with a separator is
        // rejected.
        String fixed = AbstractFPSQLiteOpenHelper.fixDatabaseName(app, "a.db");
        assertEquals(app.getDatabasePath("a.db").getAbsolutePath(), fixed);
        assertTrue(new File(fixed).getParentFile().isDirectory());
        assertEquals(":memory:", AbstractFPSQLiteOpenHelper.fixDatabaseName(app, ":memory:"));
        assertEquals("", AbstractFPSQLiteOpenHelper.fixDatabaseName(app, ""));
        assertNull(AbstractFPSQLiteOpenHelper.fixDatabaseName(app, null));
        assertNull(AbstractFPSQLiteOpenHelper.fixDatabasePath(app, OUTSIDE));
        try {
            AbstractFPSQLiteOpenHelper.fixDatabaseName(app, "x/y.db");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        expectSqlError(() -> SQLCipherWrappers.openOrCreateDatabase(OUTSIDE, null));
        // The helper refuses it too instead of opening an in-memory database.
        expectSqlError(() -> new NotesHelper(app, OUTSIDE, 1));
        try {
            // The plain Android wrapper refuses the outside path with Android's own
            // SQLiteException type.
            DatabaseWrappers.openOrCreateDatabase(OUTSIDE, null);
            fail();
        } catch (android.database.sqlite.SQLiteException expected) {
        }

        // The context wrapper creates an unencrypted database: plain Android SQLite opens it and
        // finds the one row.
        android.database.sqlite.SQLiteDatabase plain = DatabaseWrappers.openOrCreateContextDatabase(app, "plain.db", 0, null);
        plain.execSQL("create table t(a text)");
        plain.execSQL("insert into t(a) values(?)", new Object[] {"p"});
        plain.close();
        plain = android.database.sqlite.SQLiteDatabase.openDatabase(app.getDatabasePath("plain.db").getPath(), null, 0);
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(plain, "t"));
        plain.close();
    }

    @Test
    public void helpersWorkOverCipherDatabases() throws IOException {
        SQLiteDatabase db = SQLCipherWrappers.createOld(null, "pw");
        db.execSQL("create table t(a text, b text, c blob)");
        SQLiteStatement st = db.compileStatement("insert into t(a, b) values(?, ?)");
        // Every argument is bound as a string; executeUpdateDelete reports the single row
        // inserted.
        SQLCipherWrappers.bindAllArgsAsStrings(st, new String[] {"a", "b"});
        assertEquals(1, SQLCipherWrappers.executeUpdateDelete(st));
        st.close();
        db.execSQL("insert into t(a, c) values(?, ?)", new Object[] {"blob", new byte[] {1, 2, 3}});
        assertEquals("b", readOne(db, "select b from t where a = 'a'"));
        assertEquals(2, SQLCipherWrappers.countRows(db, "t", null));
        assertEquals(1, SQLCipherWrappers.countRowsWithArgs(db, "t", "a = ?", new String[] {"blob"}));

        // The descriptor's contents are the blob of the first matching row; row "a", whose c is
        // null, gives FileNotFoundException instead.
        ParcelFileDescriptor pfd = SQLCipherWrappers.openBlobFile(db, "select c from t where a = ?", new String[] {"blob"});
        // Read and closed by the JDK: closing the ParcelFileDescriptor itself needs java.io opened.
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        try {
            SQLCipherWrappers.openBlobFile(db, "select c from t where a = ?", new String[] {"a"});
            fail();
        } catch (FileNotFoundException expected) {
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("t");
        // buildQuery only produces SQL text; null groupBy, having and limit leave those clauses
        // out.
        assertEquals("SELECT a FROM t WHERE (a = ?) ORDER BY a",
                SQLCipherWrappers.buildQuery(qb, new String[] {"a"}, "a = ?", null, null, "a", null));
        // Leading spaces are skipped when classifying, and the result uses Android's DatabaseUtils
        // constants.
        assertEquals(android.database.DatabaseUtils.STATEMENT_SELECT, SQLCipherWrappers.getStatementType(" select 1"));
        assertEquals(android.database.DatabaseUtils.STATEMENT_UPDATE, SQLCipherWrappers.getStatementType("update t set a = 1"));

        // Each of the four cancellable query helpers must return exactly the row whose a is "a";
        // the signal is never cancelled.
        CancellationSignal signal = new CancellationSignal();
        Cursor[] cursors = {
                SQLCipherWrappers.rawQuery(db, "select a from t where a = ?", new String[] {"a"}, signal),
                SQLCipherWrappers.rawQueryWithFactory(db, null, "select a from t where a = ?", new String[] {"a"}, null, signal),
                SQLCipherWrappers.query(db, false, "t", new String[] {"a"}, "a = ?", new String[] {"a"}, null, null, null, null, signal),
                SQLCipherWrappers.queryWithFactory(db, null, true, "t", new String[] {"a"}, "a = ?", new String[] {"a"}, null, null, null, null, signal)};
        for (Cursor c : cursors) {
            assertTrue(c.moveToFirst());
            assertEquals("a", c.getString(0));
            assertEquals(1, c.getCount());
            c.close();
        }
        assertFalse(SQLCipherWrappers.enableWriteAheadLogging(db));
        db.close();

        String[] a = {"x"};
        // With a null second array the first one is returned itself, not a copy.
        assertSame(a, SQLCipherWrappers.concatArrays(a, null));
        assertArrayEquals(new String[] {"x", "y"}, SQLCipherWrappers.concatArrays(a, new String[] {"y"}));

        SQLiteDatabase file = SQLCipherWrappers.openOrCreateDatabase(app, "gone.db", 0, null);
        String path = file.getPath();
        file.close();
        // Creates the side files SQLite can leave next to a database; deleteDatabase must remove
        // the main file and each of them.
        for (String suffix : new String[] {"-journal", "-wal", "-shm"}) {
            assertTrue(new File(path + suffix).createNewFile() || new File(path + suffix).exists());
        }
        assertTrue(SQLCipherWrappers.deleteDatabase(new FPFile(path)));
        for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
            assertFalse(new File(path + suffix).exists());
        }
    }
}
