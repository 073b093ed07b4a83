/*
 * Extends SQLCipher's SQLiteOpenHelper and keeps the hook passed to it, so subclasses can reach
 * that same hook object after construction.
 */
package com.valmelix.transformer.wrapper;

import android.content.Context;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

abstract class HookedSQLiteOpenHelper<T extends SQLiteDatabaseHook> extends SQLiteOpenHelper {

    private T mHook;

    HookedSQLiteOpenHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version, T hook, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, hook, errorHandler);
        this.mHook = hook;
    }

    T getDatabaseHook() {
        return mHook;
    }
}
