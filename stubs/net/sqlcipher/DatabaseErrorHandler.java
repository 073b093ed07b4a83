// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseErrorHandler (the AAR's native code
// can't run on a JVM); see database/SQLiteDatabase.java.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
