// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteQueryBuilder: hands on to the
// platform's SQLiteQueryBuilder.
package net.sqlcipher.database;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    /** Projection columns missing from the projection map are refused. */
    public void setStrictProjectionMap(boolean flag) {
        mBuilder.setStrictColumns(flag);
    }

    @SuppressWarnings("deprecation")
    public String buildQuery(String[] projectionIn, String selection, String[] selectionArgs, String groupBy,
                             String having, String sortOrder, String limit) {
        return mBuilder.buildQuery(projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
