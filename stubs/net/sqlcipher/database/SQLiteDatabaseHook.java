// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: called around
// keying by the stand-in SQLiteDatabase's openers.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
