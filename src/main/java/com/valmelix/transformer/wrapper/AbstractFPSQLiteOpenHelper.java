package com.valmelix.transformer.wrapper;

import android.content.Context;

import com.valmelix.UriRewriter;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

/**
 * Binds the helper to a CipherMigrationHook, so the hook can reach this instance's migration flag
 * through getDatabaseHook().
 */
public abstract class AbstractFPSQLiteOpenHelper extends HookedSQLiteOpenHelper<AbstractFPSQLiteOpenHelper.CipherMigrationHook> {

    private static final String LOG_TAG = "AbstractFPSQLiteOpenHelper";

    /**
     * True only during the second open attempt. It is cleared after any successful open, so later
     * opens never repeat the migration.
     */
    private boolean mDoMigration;

    public AbstractFPSQLiteOpenHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, new DefaultDatabaseErrorHandler());
    }

    public AbstractFPSQLiteOpenHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version,
                                      DatabaseErrorHandler errorHandler) {
        // A name that can't be mapped fails with SQLiteException, as in the other wrappers, rather
        // than becoming null (an in-memory database); only a null name stays the in-memory one.
        super(context, name == null ? null : SQLCipherWrappers.fixDatabaseName(context, name), factory, version,
                new CipherMigrationHook(), errorHandler);
        // The hook is created inside the super call, where this cannot be passed yet, so the link
        // is made here. Until then postKey sees a null helper and does nothing.
        getDatabaseHook().setHelper(this);
    }

    public AbstractFPSQLiteOpenHelper(Context context, String name,
                                      int version, FPSQLiteOpenParams params) {
        // A null error handler in params is replaced by a DefaultDatabaseErrorHandler. The cursor
        // factory is passed on as given.
        this(context, name, params.getCursorFactory(), version,
                params.getErrorHandler() != null ? params.getErrorHandler() : new DefaultDatabaseErrorHandler());
    }

    private synchronized boolean shouldDoMigration() {
        return this.mDoMigration;
    }

    /**
     * The first call passes retry=true. If super throws, the flag is set and the method calls
     * itself with retry=false, so super runs once more and postKey runs cipher_migrate. If that
     * second attempt also throws, the exception reaches the caller. The method is synchronized,
     * and the hook reads the flag through the synchronized shouldDoMigration on the same thread,
     * so the reentrant monitor lets both proceed.
     */
    private synchronized SQLiteDatabase getWritableDatabase(String password, boolean retry) {
        try {
            SQLiteDatabase db = super.getWritableDatabase(password);
            mDoMigration = false;
            return db;
        } catch (SQLiteException ex) {
            if (!retry) {
                throw ex;
            }
            Logger.e(LOG_TAG, "can't open database - trying to migrate cipher");
            mDoMigration = true;
            return getWritableDatabase(password, false);
        }
    }

    /**
     * Same one-retry scheme as the writable variant, built on super.getReadableDatabase.
     */
    private synchronized SQLiteDatabase getReadableDatabase(String password, boolean retry) {
        try {
            SQLiteDatabase db = super.getReadableDatabase(password);
            mDoMigration = false;
            return db;
        } catch (SQLiteException ex) {
            if (!retry) {
                throw ex;
            }
            Logger.e(LOG_TAG, "can't open database - trying to migrate cipher");
            mDoMigration = true;
            return getReadableDatabase(password, false);
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        // The passphrase is the signature from UriRewriter.getSignatureBase64(false). It goes to
        // the retry variant without passing through DatabaseNameNormalizer.
        String sig = UriRewriter.getSignatureBase64(false);
        return getReadableDatabase(sig, true);
    }

    public SQLiteDatabase getWritableDatabase() {
        String sig = UriRewriter.getSignatureBase64(false);
        return getWritableDatabase(sig, true);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase(String passphrase) {
        // The normalized passphrase is used for both the first and the retried open.
        passphrase = DatabaseNameNormalizer.normalize(passphrase);
        return getReadableDatabase(passphrase, true);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String passphrase) {
        passphrase = DatabaseNameNormalizer.normalize(passphrase);
        return getWritableDatabase(passphrase, true);
    }

    /**
     * Null, empty and ":memory:" names pass through unchanged. Absolute paths are mapped through
     * FPFile and give null if there is no backing file. Other names with a separator are rejected,
     * and plain names resolve through StaticWrappers.getDatabaseFile (null if it has no file).
     */
    public static String fixDatabaseName(Context _context, String _databaseName) {
        if( _databaseName == null || _databaseName.length() == 0 ||
                _databaseName.equalsIgnoreCase(":memory:")) {
            return _databaseName;
        } else if( _databaseName.charAt(0) == File.separatorChar ) {
            FPFile origFile = new FPFile(_databaseName);
            return origFile.getFile() == null ? null : origFile.getFile().getAbsolutePath();
        } else if( _databaseName.indexOf(File.separatorChar) != -1 ) {
            throw new IllegalArgumentException("File " + _databaseName + " contains a path separator");
        } else {
            // A null context falls back to LockSmithWrapper.appContext before the database file is
            // resolved.
            _context = (_context != null) ? _context : LockSmithWrapper.appContext;
            FPFile newFile = StaticWrappers.getDatabaseFile(_context, _databaseName);
            return newFile == null || newFile.getFile() == null ? null : newFile.getFile().getAbsolutePath();
        }
    }

    /**
     * Unlike fixDatabaseName, any non-empty name other than ":memory:" goes through FPFile,
     * relative or not, and no separator check is made. The result is null when FPFile has no
     * backing file.
     */
    public static String fixDatabasePath(Context _context, String _databasePath) {
        if (_databasePath != null &&
            _databasePath.length() != 0 &&
            !_databasePath.equalsIgnoreCase(":memory:")) {

            FPFile origFile = new FPFile(_databasePath);
            return origFile.getFile() == null ? null : origFile.getFile().getAbsolutePath();

        } else {
            return _databasePath;
        }
    }

    /**
     * SQLCipher calls this hook around keying the database. Only postKey acts, and only when the
     * linked helper has asked for migration.
     */
    static class CipherMigrationHook implements SQLiteDatabaseHook {

        private AbstractFPSQLiteOpenHelper helper;

        public void setHelper(AbstractFPSQLiteOpenHelper helper) {
            this.helper = helper;
        }

        @Override
        public void preKey(SQLiteDatabase database) {
            // noop
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            if (this.helper != null) {
                if(helper.shouldDoMigration()) {
                    Logger.w(LOG_TAG, "doing cipher migration");
                    // Runs after the key is set, as SQLCipher requires for cipher_migrate. It only
                    // runs on the retry pass, because shouldDoMigration is false otherwise.
                    database.rawExecSQL("PRAGMA cipher_migrate");
                }
            }
        }
    }

}
