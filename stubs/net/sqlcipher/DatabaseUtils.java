// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils: longForQuery over the
// stand-in SQLiteDatabase (arguments bound as strings, as SQLCipher does).
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DatabaseUtils {
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        SQLiteStatement prog = db.compileStatement(query);
        try {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    prog.bindString(i + 1, selectionArgs[i]);
                }
            }
            return prog.simpleQueryForLong();
        } finally {
            prog.close();
        }
    }
}
