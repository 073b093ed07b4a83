/*
 * Stands in for SQLCipher and Android database calls, sending name- and path-based opens through
 * fixDatabaseName or fixDatabasePath and choosing the key. Most operations come in pairs: a
 * synchronized method that only takes the class lock and calls its Async twin, which does the
 * work. Opens without a password use the key from UriRewriter.getSignatureBase64(false), and opens
 * with one use DatabaseNameNormalizer.normalize(password). Plain opens go through
 * CipherMigrationDatabase, while hook variants call SQLiteDatabase directly. Query calls taking a
 * CancellationSignal log and drop it.
 */
package com.valmelix.transformer.wrapper;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.valmelix.UriRewriter;
import com.valmelix.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteContentHelper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;
import net.sqlcipher.database.SQLiteStatement;

public final class SQLCipherWrappers {

    public static final String LOG_TAG = "SQLCipherWrappers";

    private SQLCipherWrappers() {}

    /**
     * A null from the helper becomes a message-less SQLiteException, so every open built on this
     * fails before any database is touched.
     */
    public static String fixDatabasePath(Context context, String databaseName) {
        String ret = AbstractFPSQLiteOpenHelper.fixDatabasePath(context, databaseName);
        if (ret == null) {
            throw new SQLiteException();
        }
        return ret;
    }

    /**
     * Same null-to-SQLiteException rule as fixDatabasePath, applied to a bare database name
     * resolved with the caller's context.
     */
    public static String fixDatabaseName(Context context, String databaseName) {
        String ret = AbstractFPSQLiteOpenHelper.fixDatabaseName(context, databaseName);
        if (ret == null) {
            throw new SQLiteException();
        }
        return ret;
    }

    /**
     * The statement passes through rewriteAttachStatement before running. On failure, the message
     * passes through stripKeyClause and is rethrown as a new SQLiteException carrying only that
     * text (no message stays none).
     */
    public static void execSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(StaticWrappers.rewriteAttachStatement(sql));
        } catch (SQLiteException se) {
            String message = se.getMessage() == null ? null : StaticWrappers.stripKeyClause(se.getMessage());
            throw new SQLiteException(message);
        }
    }

    public static String getPath(SQLiteDatabase db) {
        // The caller gets the path as FPFile reports it for the database file, not db.getPath()
        // directly.
        return new FPFile(new File(db.getPath())).getPath();
    }

    /**
     * The synchronized form serialises callers on the class monitor and adds nothing else;
     * openOrCreateDatabaseAsync does the work without the lock.
     */
    public static synchronized SQLiteDatabase openOrCreateDatabase(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseAsync(context, name, mode, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseAsync(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The name is fixed against the context first, then opened or created with the
        // signature-derived key.
        return CipherMigrationDatabase.openOrCreateDatabaseDefault(fixDatabaseName(context, name), UriRewriter.getSignatureBase64(false), factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabase(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabaseAsync(context, name, mode, factory, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabaseAsync(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return CipherMigrationDatabase.openOrCreateDatabase(fixDatabaseName(context, name), UriRewriter.getSignatureBase64(false), factory, errorHandler);
    }

    public static synchronized SQLiteDatabase openDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabaseAsync(path, factory, flags);
    }

    public static SQLiteDatabase openDatabaseAsync(String path, SQLiteDatabase.CursorFactory factory, int flags) {
        // Path-based forms pass a null context to fixDatabasePath.
        return CipherMigrationDatabase.openDatabaseWithFlags(fixDatabasePath(null, path), UriRewriter.getSignatureBase64(false), factory, flags);
    }

    public static synchronized SQLiteDatabase openDatabaseOld(String path, String password, SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabaseOldAsync(path, password, factory, flags);
    }

    public static SQLiteDatabase openDatabaseOldAsync(String path, String password, SQLiteDatabase.CursorFactory factory, int flags) {
        // The caller's password is not used as given; DatabaseNameNormalizer.normalize turns it
        // into the key.
        return CipherMigrationDatabase.openDatabaseWithFlags(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory, flags);
    }

    public static synchronized SQLiteDatabase openDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabaseNewAsync(path, password, factory, flags);
    }

    public static SQLiteDatabase openDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory, int flags) {
        // This Async form calls the synchronized openDatabaseOld, so it also takes the class lock;
        // the New and Old forms end on the same open.
        return openDatabaseOld(path, password, factory, flags);
    }

    public static synchronized SQLiteDatabase openDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags, DatabaseErrorHandler databaseErrorHandler) {
        return openDatabaseAsync(path, factory, flags, databaseErrorHandler);
    }

    public static SQLiteDatabase openDatabaseAsync(String path, SQLiteDatabase.CursorFactory factory, int flags, DatabaseErrorHandler databaseErrorHandler) {
        return CipherMigrationDatabase.openDatabase(fixDatabasePath(null, path), UriRewriter.getSignatureBase64(false), factory, flags, databaseErrorHandler);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabase(String path, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseAsync(path, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseAsync(String path, SQLiteDatabase.CursorFactory factory) {
        // Same default key as the context-based form, but the path goes through fixDatabasePath
        // instead of fixDatabaseName.
        return CipherMigrationDatabase.openOrCreateDatabaseDefault(fixDatabasePath(null, path), UriRewriter.getSignatureBase64(false), factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseOld(String path, String password, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseOldAsync(path, password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseOldAsync(String path, String password, SQLiteDatabase.CursorFactory factory) {
        return CipherMigrationDatabase.openOrCreateDatabaseDefault(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseNewAsync(path, password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory) {
        // Calls the synchronized Old form, so the class lock is taken here as well.
        return openOrCreateDatabaseOld(path, password, factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabase(String path, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabaseAsync(path, factory, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabaseAsync(String path, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return CipherMigrationDatabase.openOrCreateDatabase(fixDatabasePath(null, path), UriRewriter.getSignatureBase64(false), factory, errorHandler);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabase(FPFile file, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseAsync(file, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseAsync(FPFile file, SQLiteDatabase.CursorFactory factory) {
        // FPFile forms skip name and path fixing and hand file.getFile() straight to
        // CipherMigrationDatabase.
        return CipherMigrationDatabase.openOrCreateFileDatabase(file.getFile(), UriRewriter.getSignatureBase64(false), factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseOld(FPFile file, String password, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseOldAsync(file, password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseOldAsync(FPFile file, String password, SQLiteDatabase.CursorFactory factory) {
        return CipherMigrationDatabase.openOrCreateFileDatabase(file.getFile(), DatabaseNameNormalizer.normalize(password), factory);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseNew(FPFile file, String password, SQLiteDatabase.CursorFactory factory) {
        // The synchronized New form calls the synchronized Old form; the monitor is reentrant, so
        // the nested lock on the same class does not block.
        return openOrCreateDatabaseOld(file, password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabaseNewAsync(FPFile file, String password, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabaseOldAsync(file, password, factory);
    }

    public static synchronized SQLiteDatabase openDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        return openDatabaseNewAsync(path, password, factory, flags, hook);
    }

    public static SQLiteDatabase openDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        // Hook variants bypass CipherMigrationDatabase and call SQLCipher's SQLiteDatabase
        // directly, still with the fixed path and normalized password.
        return SQLiteDatabase.openDatabase(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory, flags, hook);
    }

    public static synchronized SQLiteDatabase openDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return openDatabaseNewAsync(path, password, factory, flags, hook, errorHandler);
    }

    public static SQLiteDatabase openDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openDatabase(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory, flags, hook, errorHandler);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        return openOrCreateDatabaseNewAsync(path, password, factory, hook);
    }

    public static SQLiteDatabase openOrCreateDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        return SQLiteDatabase.openOrCreateDatabase(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory, hook);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseNew(FPFile file, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        return openOrCreateDatabaseNewAsync(file, password, factory, hook);
    }

    public static SQLiteDatabase openOrCreateDatabaseNewAsync(FPFile file, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        // The FPFile hook form uses file.getFile() with no path fixing, unlike its String
        // counterpart.
        return SQLiteDatabase.openOrCreateDatabase(file.getFile(), DatabaseNameNormalizer.normalize(password), factory, hook);
    }

    public static synchronized SQLiteDatabase openOrCreateDatabaseNew(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabaseNewAsync(path, password, factory, hook, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabaseNewAsync(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(fixDatabasePath(null, path), DatabaseNameNormalizer.normalize(password), factory, hook, errorHandler);
    }

    public static synchronized SQLiteDatabase create(SQLiteDatabase.CursorFactory factory) {
        return createAsync(factory);
    }

    public static SQLiteDatabase createAsync(SQLiteDatabase.CursorFactory factory) {
        // With no password supplied, create receives the same signature-derived key as the default
        // opens.
        return SQLiteDatabase.create(factory, UriRewriter.getSignatureBase64(false));
    }

    public static synchronized SQLiteDatabase createOld(SQLiteDatabase.CursorFactory factory, String password) {
        return createOldAsync(factory, password);
    }

    public static SQLiteDatabase createOldAsync(SQLiteDatabase.CursorFactory factory, String password) {
        // A caller-supplied password is normalized before create sees it, matching the Old open
        // forms.
        return SQLiteDatabase.create(factory, DatabaseNameNormalizer.normalize(password));
    }

    public static synchronized SQLiteDatabase createNew(SQLiteDatabase.CursorFactory factory, String password) {
        return createOld(factory, password);
    }

    public static SQLiteDatabase createNewAsync(SQLiteDatabase.CursorFactory factory, String password) {
        return createOldAsync(factory, password);
    }

    public static synchronized Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        return rawQueryWithFactoryAsync(db, cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
    }

    public static Cursor rawQueryWithFactoryAsync(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        // The signal is only logged and then dropped, so a query started here cannot be cancelled
        // through it; the same holds for the other three query methods below.
        Logger.d(LOG_TAG, "rawQueryWithFactory called with CancellationSignal, ignoring!");
        return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
    }

    public static synchronized Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        return queryWithFactoryAsync(db, cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
    }

    public static Cursor queryWithFactoryAsync(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        Logger.d(LOG_TAG, "queryWithFactory called with CancellationSignal, ignoring!");
        return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public static synchronized Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        return queryAsync(db, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
    }

    public static Cursor queryAsync(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        Logger.d(LOG_TAG, "query called with CancellationSignal, ignoring!");
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public static synchronized Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        return rawQueryAsync(db, sql, selectionArgs, cancellationSignal);
    }

    public static Cursor rawQueryAsync(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        Logger.d(LOG_TAG, "rawQuery called with CancellationSignal, ignoring!");
        return db.rawQuery(sql, selectionArgs);
    }

    public static synchronized boolean deleteDatabase(FPFile file) {
        return deleteDatabaseAsync(file);
    }

    public static boolean deleteDatabaseAsync(FPFile file) {
        // Uses the Android framework's deleteDatabase on the underlying File, not a SQLCipher
        // call, and returns its result.
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file.getFile());
    }

    public static synchronized int executeUpdateDelete(SQLiteStatement sts) {
        return executeUpdateDeleteAsync(sts);
    }

    public static int executeUpdateDeleteAsync(SQLiteStatement sts) {
        return sts.executeUpdateDelete();
    }

    // Bind parameter indices are 1-based.
    public static void bindAllArgsAsStrings(SQLiteStatement sts, String[] bindArgs) {
        // A null array binds nothing. Each element is bound as a string at index i + 1, so {"a",
        // "b"} puts "a" at 1 and "b" at 2.
        if (bindArgs != null) {
            for (int i = 0; i < bindArgs.length; ++i) {
                sts.bindString(i + 1, bindArgs[i]);
            }
        }
    }

    /**
     * Leaves the database unchanged.
     */
    public static void disableWriteAheadLogging(SQLiteDatabase db) {
    }

    public static boolean enableWriteAheadLogging(SQLiteDatabase db) {
        // Always reports false and changes nothing on the database.
        return false;
    }

    public static void loadLibsOld(Context context) {
        // This is a no-op.
    }

    public static void loadLibsNew(Context context) {
        // This is a no-op.
    }

    public static void loadLibsNewDir(Context context, FPFile dir) {
        // This is a no-op.
    }


	public static long countRows(SQLiteDatabase database, String table, String selection) {
		return countRowsWithArgs(database, table, selection, null);
	}

	public static long countRowsWithArgs(SQLiteDatabase database, String table, String selection, String[] selectionArgs) {
		// Table and selection are pasted in as raw SQL. For table "t" and selection "a=?", the
		// text is "select count(*) from t where a=?"; a null or empty selection drops the where
		// clause.
		String realSql = "select count(*) from " + table + (!TextUtils.isEmpty(selection) ? (" where " + selection) : "");
		// longForQuery returns the first column of the first row, the count; countRows passes null
		// arguments.
		return DatabaseUtils.longForQuery(database, realSql, selectionArgs);
	}

	public static ParcelFileDescriptor openBlobFile(SQLiteDatabase database, String sql, String[] selectionArguments) throws FileNotFoundException {
		// The blob from the query is exposed as an asset file, and its descriptor is what the
		// caller receives.
		return SQLiteContentHelper.getBlobColumnAsAssetFile(database, sql, selectionArguments).getParcelFileDescriptor();
	}

	public static int getStatementType(String sql) {
		// Classification uses the Android framework's DatabaseUtils, not SQLCipher's, and returns
		// one of its statement-type constants.
		return android.database.DatabaseUtils.getSqlStatementType(sql);
	}

	/**
	 * When a is null or empty, b itself is returned, not a copy, and it may be null; likewise a
	 * when b is null or empty.
	 */
	public static String[] concatArrays(String[] a, String[] b) {
		if (a == null || a.length == 0) {
			return b;
		}
		if (b == null || b.length == 0) {
			return a;
		}
		// For a = {"x"} and b = {"y", "z"}, the result is {"x", "y", "z"}, with a's entries first.
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static String buildQuery(SQLiteQueryBuilder builder, String[] projectionIn, String selection, String groupBy, String having, String sortOrder,
			String limit) {
		// The builder's selectionArgs position gets null, so arguments are not merged in and any ?
		// placeholders stay in the returned SQL.
		return builder.buildQuery(projectionIn, selection, null, groupBy, having, sortOrder, limit);
	}

	public static void setStrictProjection(SQLiteQueryBuilder builder, boolean flag) {
		builder.setStrictProjectionMap(flag);
	}

	//
	// Loaders
	//

	public static void dumpLoader(Loader loader, String prefix, FPFileDescriptor fd, PrintWriter writer, String[] args) {
		// The dump receives the descriptor that FPFileDescriptor.getOrig returns, not the wrapper
		// itself.
		loader.dump(prefix, fd.getOrig(), writer, args);
	}

	public static void dumpLoaderManager(LoaderManager manager, String prefix, FPFileDescriptor fd, PrintWriter writer, String[] args) {
		// Same unwrapping as dumpLoader, applied to a LoaderManager.
		manager.dump(prefix, fd.getOrig(), writer, args);
	}

	//
	// Misc
	//
	public static boolean sameUri(Uri u1, Object o) {
		// A Uri argument is compared after UriRewriter.rewriteFileUri, so u1 is matched against
		// the rewritten form; any other object goes to u1.equals unchanged.
		if (o instanceof Uri) {
			Uri u2 = UriRewriter.rewriteFileUri((Uri) o);
			return u1.equals(u2);
		} else {
			return u1.equals(o);
		}
	}
}
