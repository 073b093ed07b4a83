package com.valmelix.transformer.wrapper;

import com.valmelix.logger.Logger;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

public final class CipherMigrationDatabase {
  private static final String TAG = "SQLiteDatabaseMigrationHooks";
  private static final SQLiteDatabaseHook MIGRATION_HOOK = new SQLiteDatabaseHook() {
    @Override
    public void preKey(SQLiteDatabase database) {
    }

    @Override
    public void postKey(SQLiteDatabase database) {
      Logger.w(TAG, "doing cipher migration");
      database.rawExecSQL("PRAGMA cipher_migrate");
    }
  };

  private CipherMigrationDatabase() {
  }

  public static SQLiteDatabase openOrCreateDatabase(String filename, String password, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
    try {
      return SQLiteDatabase.openOrCreateDatabase(filename, password, factory, null, errorHandler);
    } catch (SQLiteException e) {
      Logger.e(TAG, "can't open database - retrying with cipher migration", e);
      return SQLiteDatabase.openOrCreateDatabase(filename, password, factory, MIGRATION_HOOK, errorHandler);
    }
  }

  public static SQLiteDatabase openOrCreateDatabaseDefault(String filename, String password, SQLiteDatabase.CursorFactory factory) {
    return openOrCreateDatabase(filename, password, factory, new DefaultDatabaseErrorHandler());
  }

  public static SQLiteDatabase openOrCreateFileDatabase(File file, String password, SQLiteDatabase.CursorFactory factory) {
    // A null File becomes a null path, which is passed on to SQLCipher unchanged.
    return openOrCreateDatabase(file == null ? null : file.getPath(), password, factory, new DefaultDatabaseErrorHandler());
  }

  public static SQLiteDatabase openDatabase(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, DatabaseErrorHandler errorHandler) {
    try {
      return SQLiteDatabase.openDatabase(path, password, factory, flags, null, errorHandler);
    } catch (SQLiteException e) {
      Logger.e(TAG, "can't open database - retrying with cipher migration", e);
      return SQLiteDatabase.openDatabase(path, password, factory, flags, MIGRATION_HOOK, errorHandler);
    }
  }

  public static SQLiteDatabase openDatabaseWithFlags(String path, String password, SQLiteDatabase.CursorFactory factory, int flags) {
    return openDatabase(path, password, factory, flags, new DefaultDatabaseErrorHandler());
  }
}
