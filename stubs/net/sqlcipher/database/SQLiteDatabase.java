// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (an AAR whose native
// library runs on Android only). It hands every call on to the platform android.database.sqlite
// (real SQLite under Robolectric) and encrypts nothing. Keys are emulated: a keyed database records
// a hash of its key and its cipher format (SQLCipher 3 or 4) in the SQLite header's application_id;
// an open with another key, a key on a plain database or a format other than the session's
// (PRAGMA cipher_compatibility, default 4) fails with "file is not a database", as SQLCipher does.
// PRAGMA cipher_migrate, run with the right key, moves a format-3 database to format 4.
// The hook's preKey/postKey run around keying. Platform SQLiteExceptions come out as SQLCipher's.
package net.sqlcipher.database;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.DatabaseErrorHandler;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0x00000000;
    public static final int OPEN_READONLY = 0x00000001;
    public static final int NO_LOCALIZED_COLLATORS = 0x00000010;
    public static final int CREATE_IF_NECESSARY = 0x10000000;

    private static final int CURRENT_FORMAT = 4;
    private static final int HASH_MASK = 0x0FFFFFFF;
    private static final Pattern CIPHER_PRAGMA = Pattern.compile(
            "\\s*pragma\\s+(cipher_migrate|cipher_compatibility\\s*=\\s*(\\d+))\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    /** SQLCipher's cursor factory; the stand-in's cursors are the platform's, so a factory is not used. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;
    private String mKey = "";
    private int mFormat = CURRENT_FORMAT;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Every platform exception, a constraint failure included, comes out as a plain SQLCipher
     * SQLiteException, whereas SQLCipher throws its own subclasses such as
     * SQLiteConstraintException.
     */
    static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        SQLiteException ex = new SQLiteException(e.getMessage());
        ex.initCause(e);
        return ex;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, flags, hook, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook, final DatabaseErrorHandler errorHandler) {
        boolean fresh = path == null || ":memory:".equalsIgnoreCase(path) || new File(path).length() == 0;
        final SQLiteDatabase[] holder = new SQLiteDatabase[1];
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags,
                    errorHandler == null ? null : dbObj -> errorHandler.onCorruption(
                            holder[0] != null ? holder[0] : new SQLiteDatabase(dbObj)));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
        SQLiteDatabase database = holder[0] = new SQLiteDatabase(db);
        try {
            if (hook != null) {
                hook.preKey(database);
            }
            database.mKey = password == null ? "" : password;
            if (hook != null) {
                hook.postKey(database);
            }
            database.checkKey(fresh);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return database;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, hook, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        return openOrCreateDatabase(file == null ? null : file.getPath(), password, factory, hook);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, hook, errorHandler);
    }

    /** An in-memory database keyed with the password. */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        return openDatabase(":memory:", password, factory, CREATE_IF_NECESSARY, null, null);
    }

    /**
     * Only 28 bits of the key's SHA-256 are kept, so two keys that agree in those bits both open
     * the same database here, where SQLCipher would refuse the wrong one.
     */
    private static int keyHash(String key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            int h = ((d[0] & 0xff) << 24 | (d[1] & 0xff) << 16 | (d[2] & 0xff) << 8 | (d[3] & 0xff)) & HASH_MASK;
            return h == 0 ? 1 : h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private int readKeyRecord() {
        return (int) longForQuery("PRAGMA application_id");
    }

    private void writeKeyRecord(int format) {
        // A pragma takes no bound parameters; the value is a computed integer.
        rawExecSQL(String.format(Locale.ROOT, "PRAGMA application_id = %d", format << 28 | keyHash(mKey)));
    }

    /** Runs after postKey: the key (and session format) must match what the database recorded. */
    private void checkKey(boolean fresh) {
        int record = readKeyRecord();
        if (record == 0) {
            if (mKey.isEmpty()) {
                return;
            }
            if (fresh && !mDb.isReadOnly()) {
                writeKeyRecord(mFormat);
                return;
            }
            throw new SQLiteException("file is not a database");
        }
        if (mKey.isEmpty() || (record & HASH_MASK) != keyHash(mKey) || (record >>> 28) != mFormat) {
            throw new SQLiteException("file is not a database");
        }
    }

    /** Handles the SQLCipher pragmas the platform SQLite doesn't know; false for any other SQL. */
    private boolean cipherPragma(String sql) {
        Matcher m = CIPHER_PRAGMA.matcher(sql);
        if (!m.matches()) {
            return false;
        }
        if (m.group(2) != null) {
            mFormat = Integer.parseInt(m.group(2));
            return true;
        }
        int record = readKeyRecord();
        if (record != 0 && (record >>> 28) != CURRENT_FORMAT && !mKey.isEmpty()
                && (record & HASH_MASK) == keyHash(mKey)) {
            writeKeyRecord(CURRENT_FORMAT);
        }
        mFormat = CURRENT_FORMAT;
        return true;
    }

    private long longForQuery(String sql) {
        Cursor c = rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public void execSQL(String sql) {
        if (cipherPragma(sql)) {
            return;
        }
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Runs SQL that may return rows (such as a pragma), ignoring them. */
    public void rawExecSQL(String sql) {
        if (cipherPragma(sql)) {
            return;
        }
        Cursor c = rawQuery(sql, null);
        try {
            c.moveToFirst();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        } finally {
            c.close();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {
        try {
            return mDb.rawQueryWithFactory(null, sql, selectionArgs, editTable);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                                   String selection, String[] selectionArgs, String groupBy, String having,
                                   String orderBy, String limit) {
        try {
            return mDb.queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDb.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        return (int) longForQuery("PRAGMA user_version");
    }

    public void setVersion(int version) {
        try {
            mDb.setVersion(version);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            mDb.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public String getPath() {
        return mDb.getPath();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public boolean isReadOnly() {
        return mDb.isReadOnly();
    }

    public void close() {
        mDb.close();
    }
}
