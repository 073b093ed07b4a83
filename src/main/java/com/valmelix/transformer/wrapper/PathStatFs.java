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
		super((new FPFile(path)).getFile().getPath());
	}
	
	/**
	 * Applies the same FPFile path mapping as the constructor so an existing StatFs can be pointed
	 * at a new path without being rebuilt.
	 */
	public static void restatFile(StatFs statfs, String path) {
		FPFile f = new FPFile(path);
		File file = f.getFile();
		String extPath = file.getPath();
		statfs.restat(extPath);
	}

}
