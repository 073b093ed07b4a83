package com.valmelix.transformer.wrapper;

import android.os.StatFs;

import java.io.File;

/**
 * Android library wrapper class
 *
 */
public class PathStatFs extends StatFs {

	/* (non-Javadoc)
	 * @see android.os.StatFs#StatFs(java.lang.String)
	 */
	public PathStatFs(String path) {
		// StatFs gets the path as mapped by FPFile, so it reports on the filesystem that actually
		// backs the file and not on the literal path given.
		super(hostPath(path));
	}
	
	/**
	 * Applies the same FPFile path mapping as the constructor so an existing StatFs can be pointed
	 * at a new path without being rebuilt.
	 */
	public static void restatFile(StatFs statfs, String path) {
		statfs.restat(hostPath(path));
	}

	/** Paths outside the jail have no host file; they are refused as StatFs refuses a bad path. */
	private static String hostPath(String path) {
		File file = new FPFile(path).getFile();
		if (file == null) {
			throw new IllegalArgumentException("Invalid path: " + path);
		}
		return file.getPath();
	}

}
