/*
 * Stand-in for the LockSmith app's content provider (the device's management client, not
 * available), at the authority of LockSmithWrapper's URIs. It answers from LockSmithSettings:
 * the licence (always refused), the key (once the package's unlock prompt was answered), app
 * config rows, and the tunnelling and cert-auth rows.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

public class LockSmithProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String pkg = projection != null && projection.length > 0 ? projection[0] : getCallingPackage();
        switch (String.valueOf(uri.getLastPathSegment())) {
            case "license": {
                // This stand-in grants no licence.
                MatrixCursor c = new MatrixCursor(new String[] {"valid", "retire", "reason"});
                c.addRow(new Object[] {0, 0, "LockSmith holds no licence for " + pkg});
                return c;
            }
            case "key": {
                MatrixCursor c = new MatrixCursor(new String[] {"key"});
                if (pkg != null && LockSmithSettings.isUnlocked(pkg)) {
                    c.addRow(new Object[] {LockSmithSettings.keyFor(pkg)});
                }
                return c;
            }
            case "appconfig": {
                MatrixCursor c = new MatrixCursor(new String[] {"key", "value"});
                String prefix = "appconfig." + pkg + ".";
                for (Map.Entry<Object, Object> e : LockSmithSettings.get().entrySet()) {
                    String k = (String) e.getKey();
                    if (k.startsWith(prefix)) {
                        c.addRow(new Object[] {k.substring(prefix.length()), e.getValue()});
                    }
                }
                return c;
            }
            // Tunnelling and cert-auth rows: "tunneling", "innertunnelcert",
            // "escertauth" are answered here from the settings' tunnel.*, innertunnelcert.* and
            // escertauth.* entries.
            default:
                return TunnelRows.query(LockSmithSettings.get(), uri.getLastPathSegment(), projection);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("LockSmith's provider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("LockSmith's provider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("LockSmith's provider is read-only");
    }
}
