// Stand-in for SQLCipher for Android's net.sqlcipher.DefaultDatabaseErrorHandler: on corruption the
// database is closed and its file (with journal files) deleted, as the platform's handler does.
package net.sqlcipher;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public final class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {
    public DefaultDatabaseErrorHandler() {
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        String path = dbObj.getPath();
        try {
            dbObj.close();
        } catch (RuntimeException ignored) {
        }
        if (path != null && !":memory:".equalsIgnoreCase(path.trim())) {
            android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(path));
        }
    }
}
