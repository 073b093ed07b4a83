package com.valmelix.transformer.wrapper;

import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.valmelix.UriRewriter;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteContentHelper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Helpers over the SQLCipher database classes, plus loader dumping and URI comparison.
 */
public final class SqlCipherWrappers {

	private SqlCipherWrappers() {
		// this class is not supposed to be instantiated or extend
	}

	public static long countRows(SQLiteDatabase database, String table, String selection) {
		return countRowsWithArgs(database, table, selection, null);
	}

	public static long countRowsWithArgs(SQLiteDatabase database, String table, String selection, String[] selectionArgs) {
		// Table and selection are concatenated into the SQL as given; only ? placeholders are
		// bound from selectionArgs. For example, table "t" with selection "a = ?" gives "select
		// count(*) from t where a = ?". A null or empty selection counts every row.
		String realSql = "select count(*) from " + table + (!TextUtils.isEmpty(selection) ? (" where " + selection) : "");
		return DatabaseUtils.longForQuery(database, realSql, selectionArgs);
	}

	public static ParcelFileDescriptor openBlobFile(SQLiteDatabase database, String sql, String[] selectionArguments) throws FileNotFoundException {
		return SQLiteContentHelper.getBlobColumnAsAssetFile(database, sql, selectionArguments).getParcelFileDescriptor();
	}

	public static int getStatementType(String sql) {
		return android.database.DatabaseUtils.getSqlStatementType(sql);
	}

	/**
	 * When a is null or empty, b itself is returned, not a copy, and it may be null.
	 */
	public static String[] concatArrays(String[] a, String[] b) {
		if (a == null || a.length == 0) {
			return b;
		}
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static String buildQuery(SQLiteQueryBuilder builder, String[] projectionIn, String selection, String groupBy, String having, String sortOrder,
			String limit) {
		// The builder's third argument is always passed as null.
		return builder.buildQuery(projectionIn, selection, null, groupBy, having, sortOrder, limit);
	}

	public static void setStrictProjection(SQLiteQueryBuilder builder, boolean flag) {
		builder.setStrictProjectionMap(flag);
	}

	//
	// Loaders
	//

	public static void dumpLoader(Loader loader, String prefix, FPFileDescriptor fd, PrintWriter writer, String[] args) {
		loader.dump(prefix, fd.getOrig(), writer, args);
	}

	public static void dumpLoaderManager(LoaderManager manager, String prefix, FPFileDescriptor fd, PrintWriter writer, String[] args) {
		manager.dump(prefix, fd.getOrig(), writer, args);
	}

	//
	// Misc
	//
	public static boolean sameUri(Uri u1, Object o) {
		if (o instanceof Uri) {
			// Only the other Uri goes through rewriteFileUri; u1 is compared as given.
			Uri u2 = UriRewriter.rewriteFileUri((Uri) o);
			return u1.equals(u2);
		} else {
			return u1.equals(o);
		}
	}
}
