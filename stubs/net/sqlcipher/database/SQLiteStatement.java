// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: a platform
// SQLiteStatement of the stand-in database, errors rethrown as SQLCipher's SQLiteException.
package net.sqlcipher.database;

/**
 * Unlike SQLCipher's statement, which extends SQLiteProgram, this one has no base class and only
 * the members shown.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        try {
            mStatement.bindString(index, value);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            return mStatement.executeUpdateDelete();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public long simpleQueryForLong() {
        try {
            return mStatement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void close() {
        mStatement.close();
    }
}
