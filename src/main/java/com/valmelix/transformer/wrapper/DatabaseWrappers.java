/*
 * Opens SQLite databases only after their name or path has been passed through
 * AbstractFPSQLiteOpenHelper.fixDatabaseName or fixDatabasePath. resolveName and resolvePath turn
 * a null answer into SQLiteException, so these openers never fall back to the caller's original
 * name. The path-based openers pass a null Context to the fixer, while the Context-based ones use
 * the caller's Context. The FPFile opener skips fixing entirely.
 */
package com.valmelix.transformer.wrapper;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class DatabaseWrappers {
	public static final String DATABASE_TAG = "DatabaseWrappers";

	private DatabaseWrappers() {
		// this class is not supposed to be instantiated or extend
	}

	//
	// Shortcut Resolvers
	// Fix database paths and names, throwing SQLiteException when no fixed value is available.
	//
	static String resolvePath(Context context, String path) {
		// A null result means no fixed path is available. The SQLiteException is thrown without a
		// message.
		String newPath = AbstractFPSQLiteOpenHelper.fixDatabasePath(context, path);
		if (newPath == null) {
			throw new SQLiteException();
		}
		return newPath;
	}

	static String resolveName(Context context, String name) {
		String newName = AbstractFPSQLiteOpenHelper.fixDatabaseName(context, name);
		if (newName == null) {
			throw new SQLiteException();
		}
		return newName;
	}

	public static SQLiteDatabase openOrCreateContextDatabase(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory) {
		String fixedName = resolveName(context, name);
		return context.openOrCreateDatabase(fixedName, mode, factory);
	}

	public static SQLiteDatabase openOrCreateContextDatabaseWithHandler(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		String fixedName = resolveName(context, name);
		return context.openOrCreateDatabase(fixedName, mode, factory, errorHandler);
	}

	public static SQLiteDatabase openDatabaseWithHandler(String path, SQLiteDatabase.CursorFactory factory, int flags, DatabaseErrorHandler errorHandler) {
		// The Context is null here, so fixDatabasePath must cope without one on every path-based
		// opener.
		String fixedPath = resolvePath(null, path);
		return SQLiteDatabase.openDatabase(fixedPath, factory, flags, errorHandler);
	}

	public static SQLiteDatabase openDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags) {
		String fixedPath = resolvePath(null, path);
		return SQLiteDatabase.openDatabase(fixedPath, factory, flags);
	}

	public static SQLiteDatabase openOrCreateDatabase(String file, SQLiteDatabase.CursorFactory factory) {
		String fixedPath = resolvePath(null, file);
		return SQLiteDatabase.openOrCreateDatabase(fixedPath, factory);
	}

	public static SQLiteDatabase openOrCreateDatabaseWithHandler(String file, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		String fixedPath = resolvePath(null, file);
		return SQLiteDatabase.openOrCreateDatabase(fixedPath, factory, errorHandler);
	}

	public static SQLiteDatabase openOrCreateDatabaseFromFile(final FPFile file, SQLiteDatabase.CursorFactory factory) {
		// No fixing step: file.getFile() is opened as given.
		return SQLiteDatabase.openOrCreateDatabase(file.getFile(), factory);
	}
}
