// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: what the stand-in
// SQLiteDatabase throws for every failure of the platform SQLite it hands on to, and for a wrong key.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
