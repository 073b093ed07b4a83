package com.valmelix.transformer.wrapper;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The SQLCipher counterpart of the platform's SQLiteDatabase.OpenParams, for the open helper's
 * API 28 constructor: the cursor factory and error handler to open with (either may be null).
 */
public final class FPSQLiteOpenParams {
    private final SQLiteDatabase.CursorFactory mCursorFactory;
    private final DatabaseErrorHandler mErrorHandler;

    public FPSQLiteOpenParams(SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler errorHandler) {
        mCursorFactory = cursorFactory;
        mErrorHandler = errorHandler;
    }

    public SQLiteDatabase.CursorFactory getCursorFactory() {
        return mCursorFactory;
    }

    public DatabaseErrorHandler getErrorHandler() {
        return mErrorHandler;
    }
}
