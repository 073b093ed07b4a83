// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteContentHelper: the blob of the
// query's first column and row, handed out as a read-only AssetFileDescriptor (over an unlinked
// temporary file instead of the library's ashmem region).
package net.sqlcipher.database;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLiteContentHelper {
    public static AssetFileDescriptor getBlobColumnAsAssetFile(SQLiteDatabase db, String sql, String[] selectionArgs)
            throws FileNotFoundException {
        byte[] bytes = null;
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                bytes = cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        if (bytes == null) {
            throw new FileNotFoundException("No results.");
        }
        File tmp = null;
        try {
            tmp = File.createTempFile("sqlcipher-blob", null);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, bytes.length);
        } catch (IOException e) {
            FileNotFoundException fnf = new FileNotFoundException(e.getMessage());
            fnf.initCause(e);
            throw fnf;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
