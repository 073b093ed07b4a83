// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: the platform
// helper's lifecycle (create/upgrade/downgrade in a transaction, then open; read-only fallback)
// over the stand-in SQLiteDatabase, keyed with the password given to get*Database.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;
    private final SQLiteDatabaseHook mHook;
    private final DatabaseErrorHandler mErrorHandler;
    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
        mHook = hook;
        mErrorHandler = errorHandler;
    }

    public String getDatabaseName() {
        return mName;
    }

    /**
     * Only String passwords are taken here, unlike SQLCipher's helper, which also has get*Database
     * overloads taking char[] passwords.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return openWritable(password);
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        try {
            return openWritable(password);
        } catch (SQLiteException e) {
            if (mName == null) {
                throw e;
            }
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }
        SQLiteDatabase db = null;
        mIsInitializing = true;
        try {
            String path = mContext.getDatabasePath(mName).getPath();
            db = SQLiteDatabase.openDatabase(path, password, mFactory, SQLiteDatabase.OPEN_READONLY, mHook, mErrorHandler);
            if (db.getVersion() != mNewVersion) {
                throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion()
                        + " to " + mNewVersion + ": " + path);
            }
            onOpen(db);
            mDatabase = db;
            return db;
        } finally {
            mIsInitializing = false;
            if (db != null && db != mDatabase) {
                db.close();
            }
        }
    }

    private SQLiteDatabase openWritable(String password) {
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        boolean success = false;
        SQLiteDatabase db = null;
        mIsInitializing = true;
        try {
            if (mName == null) {
                db = SQLiteDatabase.create(null, password);
            } else {
                File file = mContext.getDatabasePath(mName);
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, mFactory, mHook, mErrorHandler);
            }
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else if (version > mNewVersion) {
                        onDowngrade(db, version, mNewVersion);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            success = true;
            return db;
        } finally {
            mIsInitializing = false;
            if (success) {
                if (mDatabase != null && mDatabase != db) {
                    mDatabase.close();
                }
                mDatabase = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    public synchronized void close() {
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
