/*
 * Routes many Android framework calls through static replacements. Paths become FPFile objects,
 * and content URIs, provider authorities and package names are mapped through UriRewriter.
 * Providers and packages that fail the accessibility or package-name checks are hidden from the
 * caller. File and directory getters go through toAppFile and ensureDirectory, which create a
 * missing directory before returning it. Descriptor openers record a path and mode per
 * FileDescriptor in fdPathCache, which the later wrap, stream and size helpers read to reopen the
 * file by path instead of through the raw descriptor; provider access results are memoized per
 * authority in providerAccessCache.
 */
package com.valmelix.transformer.wrapper;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.SyncRequest;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.LocalSocket;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.SyncStateContract;
import android.util.Pair;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import com.valmelix.FPAccount;
import com.valmelix.FPIntent;
import com.valmelix.UriRewriter;
import com.valmelix.TransformHelpers;
import com.valmelix.cache.ValmelixUtils;
import com.valmelix.logger.Logger;
import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.annotations.AssumeExternal;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static replacements for framework calls that take file paths, URIs, package names or provider authorities.
 */
public final class StaticWrappers {
    public static final String LOG_TAG = "StaticWrappers";

    /**
     * Holds only static members, so the constructor is private and never called.
     */
    private StaticWrappers() {
    }

    /**
     * A null cache directory from the context comes back as null, because toAppFile passes null
     * through. Otherwise the directory is created if it is missing.
     */
    public static FPFile getCacheDir(Context ctx) {
    	File f = ctx.getCacheDir();
    	return StaticWrappers.toAppFile(f);
    }
    
    /**
     * When the context returns null, this falls back to dataDir + "/files/" of the wrapper
     * application's info and creates that folder. So listFiles and deleteFileInDir do not depend
     * on the context having a files directory.
     */
    public static FPFile getFilesDir(Context ctx) {
        File f = ctx.getFilesDir();
        if(f != null) {
            return StaticWrappers.toAppFile(f);
        } else {
            FPFile file = new FPFile(LockSmithWrapper.instance.getApplicationInfo().dataDir + "/files/");
            return ensureDirectory(file);
        }
    }
    
    /**
     * type is passed straight to the context, and a null result from it comes back as null.
     */
    public static FPFile getExternalFilesDir(Context ctx, String type) {
    	File f = ctx.getExternalFilesDir(type);
    	return StaticWrappers.toAppFile(f);
    }
    
    /**
     * Reports a single-entry array holding only the primary external files directory; that element
     * is null when the directory is unavailable.
     */
    public static FPFile[] getExternalFilesDirs(Context ctx, String type) {
        return new FPFile[] { getExternalFilesDir(ctx, type) };
    }
    
    /**
     * Converts every entry in order. A null entry stays null through toAppFile, and each non-null
     * entry is created if missing.
     */
    public static FPFile[] getExternalMediaDirs(Context ctx) {
        File[] files = ctx.getExternalMediaDirs();
        FPFile[] fileDirs = new FPFile[files.length];
        for(int i=0; i<files.length; i++) {
            fileDirs[i] = toAppFile(files[i]);
        }
        return fileDirs;
    }
    
    public static FPFile getObbDirectory(Context ctx) {
    	return StaticWrappers.toAppFile(ctx.getObbDir());
    }
    
    /**
     * Like getExternalFilesDirs, this gives a one-element array built from the single OBB
     * directory.
     */
    public static FPFile[] getObbDirectories(Context ctx) {
        return new FPFile[] { getObbDirectory(ctx) };
    }

    /**
     * Converts File to Valmelix's FPFile.
     * 
     * @param f : File : normal Java's File object.
     * @return FPFile equivalent of the normal File, or null for a null file.
     */
    public static FPFile toAppFile(File f) {
    	// Null maps to null rather than to an FPFile around null, which lets the directory getters
    	// above pass context results through without their own checks.
    	if(f == null)
    		return null;
        // Wrapping and then calling ensureDirectory means any path converted here is created as a
        // directory if it does not yet exist. Do not use this for a path meant to become a regular
        // file.
        FPFile fp = new FPFile(f);
        return StaticWrappers.ensureDirectory(fp);
    }
    
	public static FPFile getExternalCacheDir(Context ctx) {
		return StaticWrappers.toAppFile(ctx.getExternalCacheDir());
	}
	
    /**
     * Gives a one-element array from the single external cache directory, which may be null.
     */
    public static FPFile[] getExternalCacheDirs(Context ctx) {
        return new FPFile[] { getExternalCacheDir(ctx) };
    }
    
    /**
     * Uses the same fallback scheme as getFilesDir, with dataDir + "/code_cache/" when the context
     * has no code cache directory.
     */
    public static FPFile getCodeCacheDir(Context ctx) {
        File f = ctx.getCodeCacheDir();
        if(f != null) {
            return StaticWrappers.toAppFile(f);
        } else {
            FPFile fp = new FPFile(LockSmithWrapper.instance.getApplicationInfo().dataDir + "/code_cache/");
            return ensureDirectory(fp);
        }
    }
    
    /**
     * Uses the same fallback scheme, with dataDir + "/no_backup/" when the context returns null.
     */
    public static FPFile getNoBackupFilesDir(Context ctx) {
        File f = ctx.getNoBackupFilesDir();
        if(f != null) {
            return StaticWrappers.toAppFile(f);
        } else {
            FPFile fp = new FPFile(LockSmithWrapper.instance.getApplicationInfo().dataDir + "/no_backup/");
            return ensureDirectory(fp);
        }
    }
    
    /**
     * Resolves a plain name under the context's file stream location; getFileStreamDir creates the
     * parent folder of that location.
     */
    public static RandomFileOutputStream openFileOutput(Context ctx, String name, int mode) throws FileNotFoundException {
    	// Rejects a name such as "a/b.txt" before any file or folder is touched.
    	if (name.indexOf(File.separator) >= 0) {
            throw new IllegalArgumentException("File " + name + " contains a path separator");
        }
        FPFile f = getFileStreamDir(ctx, name);
        File aFile = f.getFile();
		// Only the world-readable, world-writable and append bits of mode are read; every other
		// bit has no effect here.
		boolean worldReadable = (mode & Context.MODE_WORLD_READABLE) != 0;
		boolean worldWritable = (mode & Context.MODE_WORLD_WRITEABLE) != 0;
		boolean append = (mode & Context.MODE_APPEND) != 0;

		try {
			// Opening in append mode and closing at once creates an empty file when none exists,
			// without truncating an existing one, so the permission change below has a file to act
			// on. A failure is only logged and left to the stream constructor below.
			new FileOutputStream(aFile, true).close();
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
		
		// Owner read and write are always set. Read and write for everyone follow the world flags,
		// because setFilePermissions passes ownerOnly as the inverse of each flag; owner execute
		// is cleared.
		setFilePermissions(aFile, true, worldReadable, true, worldWritable, false, false);

        // append decides whether writes continue after the existing content or replace it.
        return new RandomFileOutputStream(f, append);
    }

    public static FPFileInputStream openFileInput(Context ctx, String name) throws FileNotFoundException {
        // The name goes to getFileStreamPath as given, and the parent folder is created as a side
        // effect before the stream opens.
        FPFile f = getFileStreamDir(ctx, name);
        return new FPFileInputStream(f);
    }

    /**
     * Returns an empty array instead of null when the files directory cannot be listed, so callers
     * can iterate the result directly.
     */
    public static String[] listFiles(Context ctx) {
        String[] names = getFilesDir(ctx).list();
        if (names == null) {
            names = new String[0];
        }
        return names;
    }
    
    /**
     * Converts FPFile to Android's Uri.
     * 
     * @param f : FPFile : FPFile object.
     * @return Uri equivalent to FPFile.
     */
    public static Uri toUri(FPFile f) {
    	if(f == null)
    		return Uri.fromFile(null);
        File file = new File(f.getAbsolutePath());
        return Uri.fromFile(file);
    }
    
    public static Uri.Builder appendQueryParameter(Uri.Builder builder, String key, String value) {
    	// Only the "account_type" key has its value mapped as a provider authority; every other
    	// pair is appended unchanged. Either way the framework's returned builder is passed back,
    	// so call chaining still works.
    	if("account_type".equals(key)) {
    		return builder.appendQueryParameter(key, UriRewriter.mapProviderAuthority(value));
    	}
    	return builder.appendQueryParameter(key, value);
    }
    
    /* 
     * This function handles the logic of creating a non-existing directory.
     * It also creates all the necessary parent directories if its parent directory doesn't exist. 
     */
    public static FPFile ensureDirectory(FPFile f) {
        // A null file, or one whose underlying File is null, yields null. This is also where the
        // recursion on getParentFile stops once a parent lookup gives null.
        if(f == null || f.getFile() == null)
            return null;
    	// We need to create the subdirectory only if directory doesn't exist.
        if(!f.exists()) {
        	// Parents are created first through the recursion, outermost first, because mkdir
        	// makes only one level. Each directory created here ends up readable and executable by
        	// everyone and writable by its owner only. An existing path is returned untouched,
        	// even if it is a regular file.
        	StaticWrappers.ensureDirectory(f.getParentFile());
       		f.mkdir();
       		setFilePermissions(f.getFile(), true, true, true, false, true, true);
        }
        return f;
    }
    
	public static FPFile getAppConnectSubdir(String subdirName) {
		// The named subfolder sits under the root from getAppConnectDir, which also rebuilds the
		// per-app folders before this subfolder is created.
		FPFile subdir = new FPFile(getAppConnectDir(), subdirName);
		return StaticWrappers.ensureDirectory(subdir);
	}
    
	/**
	 * Environment paths pass through toAppFile as well, so each one is created as a directory if
	 * it is missing.
	 */
	public static FPFile getDataDirectory() {
		File f = Environment.getDataDirectory();
		return StaticWrappers.toAppFile(f);		
	}
	
	public static FPFile getDownloadCacheDirectory() {
		File f = Environment.getDownloadCacheDirectory();
		return StaticWrappers.toAppFile(f);
	}
	
	public static FPFile getRootDirectory() {
		File f = Environment.getRootDirectory();
		return StaticWrappers.toAppFile(f);
	}
	
	public static FPFile getAppConnectDir() {
		// Every call rebuilds the layout: "Android/data" under the "AppConnect" folder of external
		// storage, plus one appName + "._ac" folder there for each name from
		// PathResolver.listAppNames. mkdirs and mkdir results are ignored, so folders that already
		// exist are not an error.
		FPFile connectRoot = new FPFile(new File(Environment.getExternalStorageDirectory(), "AppConnect"));
    	FPFile connectSub = new FPFile(connectRoot, "Android" + File.separator + "data");
    	connectSub.mkdirs();
    	
    	for(String appName: PathResolver.listAppNames()) {
    		// Create a "._ac" directory for each app.
    		if(JNIUtils.USE_VFS)
    			JNIUtils.createRealDir(JNIUtils.getRealPath(connectSub.getAbsolutePath()) + File.separator + appName + "._ac");
    		else
    			new File(connectSub.getFile(), appName + "._ac").mkdir();
    	}
		return connectRoot;
	}
	
	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable(FPFile fp) {
		return Environment.isExternalStorageRemovable(fp.getFile());
	}
	
	public static String getStorageState(FPFile fp) {
		return Environment.getStorageState(fp.getFile());
	}

	public static String getPackageCodePath(Context c) {
		// The code path goes through ensureDirectory. An existing APK path is returned unchanged,
		// but a missing one would be created as a directory.
		FPFile fp = new FPFile(c.getPackageCodePath());
		return StaticWrappers.ensureDirectory(fp).getAbsolutePath();
	}

	public static String getPackageResourcePath(Context c) {
		return c.getPackageResourcePath();
	}
	
	/**
	 * Limits reads to the byte range an AssetFileDescriptor describes: the constructor skips to
	 * the start offset and remembers the length. A negative length, which AssetFileDescriptor uses
	 * for unknown length (UNKNOWN_LENGTH is -1), turns every bound off, and each override then
	 * defers to the parent stream.
	 */
	public static class BoundedInputStream extends FPFileInputStream {
		/**
		 * Bytes left in the range. It drops with each read and skip and reaches 0 at the end of
		 * the range; a negative value means the stream is unbounded.
		 */
		private long remainingLength;
		public BoundedInputStream(AssetFileDescriptor descriptor, boolean fromSocket) throws IOException {
			super(descriptor.getFileDescriptor(), fromSocket);
			// The parent's skip is called directly because the overriding skip would do nothing
			// here. At this point remainingLength is still 0, and that method returns 0 for an
			// exhausted range.
			super.skip(descriptor.getStartOffset());
			remainingLength = descriptor.getLength();
		}

		@Override
		public int available() throws IOException {
			// Reports the remaining length capped at Integer.MAX_VALUE without asking the
			// underlying stream what is buffered. For example, 3,000,000,000 bytes left reports
			// 2147483647.
			if(remainingLength >= 0) {
				if(remainingLength < Integer.MAX_VALUE)
					return (int) remainingLength;
				else
					return Integer.MAX_VALUE;
			} else {
				return super.available();
			}
		}

		@Override
		public int read() throws IOException {
			// We cannot rely on super.read() because it doesn't take into account remainingLength.
			byte[] bytes = new byte[1];
			// Routing the single-byte read through the array read keeps the bound check and the
			// remainingLength update in one place.
			int result = read(bytes, 0, 1);
			if(result != -1)
				return bytes[0] & 0xff; // We should return only the LSB!
			else
				return -1;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			if(remainingLength >= 0) {
				if(remainingLength == 0)
					return -1;
				// Shrinks the request to what is left. With 10 bytes remaining, a 4096-byte
				// request reads at most 10, and the next call returns -1.
				if(byteCount > remainingLength)
					byteCount = (int) remainingLength;
				int result = super.read(buffer, byteOffset, byteCount);
				// Only a non-negative count is subtracted, so an end-of-stream -1 from the parent
				// never grows the remaining range.
				if(result >= 0)
					remainingLength -= result;
				return result;
			} else {
				return super.read(buffer, byteOffset, byteCount);
			}
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the bounded three-argument read so the whole array request is clamped
			// the same way.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public long skip(long byteCount) throws IOException {
			if(remainingLength >= 0) {
				if(remainingLength == 0)
					return 0;
				// Clamps skips like reads. With 5 bytes left, skip(100) skips at most 5, and a
				// later skip returns 0.
				if(byteCount > remainingLength)
					byteCount = remainingLength;
				long result = super.skip(byteCount);
				if(result >= 0)
					remainingLength -= result;
				return result;
			} else {
				return super.skip(byteCount);
			}
		}

		@Override
		public synchronized void mark(int readLimit) {
			// In a bounded stream, mark and reset do nothing and markSupported reports false. A
			// reset would move the position back without restoring remainingLength.
			if(remainingLength < 0) 
				super.mark(readLimit);
		}

		@Override
		public boolean markSupported() {
			if(remainingLength < 0)
				return super.markSupported();
			return false;
		}

		@Override
		public synchronized void reset() throws IOException {
			if(remainingLength < 0)
				super.reset();
		}
		
	}
	/**
	 * Ties each returned stream or wrapper to its AssetFileDescriptor. The weak key lets an entry
	 * go once the stream is unreachable, while the strong value keeps the descriptor object
	 * reachable for as long as the stream is.
	 */
	private static WeakHashMap<Object, AssetFileDescriptor> streamDescriptors = new WeakHashMap<Object, AssetFileDescriptor>();
	public static FPFileInputStream openAssetInput(AssetFileDescriptor descriptor) throws IOException {
		FPFileInputStream is = null;
		// Picks a stream from what fdPathCache records for the descriptor. An "android.resource"
		// record, written by openAssetFd, reads the descriptor itself as a bounded stream with the
		// socket flag set. Any other record is a path, which is reopened by name.
		String[] info = fdPathCache.getValue(descriptor.getFileDescriptor());
		if(info != null) {
			if("android.resource".equals(info[0])) {
				is = new BoundedInputStream(descriptor, true);
			} else {
				try {
					is = new FPFileInputStream(info[0]);
				} catch (FileNotFoundException e) {
					Logger.e(LOG_TAG, e.getMessage());
					is = null;
				}
			}
		}
		// With no record, or when the recorded path no longer opens, the descriptor is read as a
		// bounded stream with the socket flag clear.
		if(is == null) {
			is = new BoundedInputStream(descriptor, false);
		}
		streamDescriptors.put(is, descriptor);
		return is;
	}
	public static RandomFileOutputStream openAssetOutput(AssetFileDescriptor descriptor) {
		// A nonzero start offset is only logged; the offset is not passed to any of the streams
		// created below.
		if(descriptor.getStartOffset() > 0) {
			Logger.e(LOG_TAG, "AssetFileDescriptor createOutputStream called with start offset: " + descriptor.getStartOffset());
		}
		RandomFileOutputStream os = null;
		String[] info = fdPathCache.getValue(descriptor.getFileDescriptor());
		if(info != null) {
			// The resource case returns at once, so this stream is not entered in
			// streamDescriptors, unlike the two outcomes below.
			if("android.resource".equals(info[0])) {
				return new RandomFileOutputStream(descriptor.getFileDescriptor(), true);
			} else {
				try {
					// The recorded path is reopened by name. If that fails, the raw descriptor is
					// written instead.
					os = new RandomFileOutputStream(info[0]);
				} catch (FileNotFoundException e) {
					Logger.e(LOG_TAG, e.getMessage());
					os = null;
				}
			}
		}
		if(os == null)
			os = new RandomFileOutputStream(descriptor.getFileDescriptor());
		streamDescriptors.put(os, descriptor);
		return os;
	}

	public static FPFile getAppDir(Context ctx, String dirname, int mode) {
        // Without USE_VFS the folder name gets the "._ac" suffix before the context creates it, so
        // "images" becomes "images._ac". With USE_VFS the name is passed as given.
        if(!JNIUtils.USE_VFS)
            dirname += "._ac";
		File f = ctx.getDir(dirname, mode);
		return StaticWrappers.toAppFile(f);		
	}
	
	@AssumeExternal
	public static FPFile getDataDirReflective(Context ctx) {
		File d = null;
		try {
			// Looks up getDataDir by reflection on the context's runtime class. Any failure,
			// including a platform with no such public method, is rethrown as an unchecked
			// RuntimeException rather than returning null.
			Method dataDirMethod = ctx.getClass().getMethod("getDataDir");
			d = (File) dataDirMethod.invoke(ctx);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return StaticWrappers.toAppFile(d);
	}
	
	public static Document parseXml(DocumentBuilder builder, FPFile file) throws IOException, SAXException {
		// The parser reads an FPFileInputStream for the file rather than a path. The stream is
		// handed over and not closed here.
		return builder.parse(new FPFileInputStream(file));
	}
	
	public static void parseSax(SAXParser parser, FPFile file, DefaultHandler handler) throws IllegalArgumentException, IOException, SAXException {
		// The SAX parser also reads through an FPFileInputStream, which this method does not
		// close.
		parser.parse(new FPFileInputStream(file), handler);
	}
	
	/***
	 * Class for caching file descriptors which we might want to open as a normal streams.<br>
	 * FileDescriptor is used as a key and the String array is as follows:</br>
	 * <tt>String[0] -> absolute path of the file</tt><br>
	 * <tt>String[1] -> mode of accessing the file </tt>
	 */
	private static class SynchronizedWeakMap<K, V> {
		/**
		 * Every access locks on this wrapper, because WeakHashMap itself is not thread-safe and
		 * all reads and writes of this cache go through the three methods below.
		 */
		private final WeakHashMap<K, V> backingMap;
		
		public SynchronizedWeakMap(WeakHashMap<K, V> map) {
			this.backingMap = map;
		}
		
		/**
		 * Each method holds the lock for a single call only. A containsKey followed by getValue is
		 * therefore not atomic, and an entry can vanish in between once its key is collected.
		 */
		public boolean containsKey(K key) {
			synchronized(this) {
				return backingMap.containsKey(key);
			}
		}
		
		public V getValue(K key) {
			synchronized(this) {
				return backingMap.get(key);
			}
		}

		public V putValue(K key, V value) {
			synchronized(this) {
				return backingMap.put(key, value);
			}
		}
	}

	/**
	 * Memo for isProviderAccessible, keyed by authority string. Authorities that do not resolve to
	 * a provider are never stored, so they are looked up again on every call.
	 */
	private static WeakHashMap<String, Boolean> providerAccessCache = new WeakHashMap<String, Boolean>();
	/**
	 * Path-and-mode records per descriptor. They come from openFileDescriptor and
	 * openAssetFileDescriptor for file URIs, from openParcelFd and openParcelFdWithListener with
	 * the canonical path, and from openAssetFd with the "android.resource" marker. A record
	 * disappears once its FileDescriptor object is collected.
	 */
	private static SynchronizedWeakMap<FileDescriptor, String[]> fdPathCache = new SynchronizedWeakMap<FileDescriptor, String[]>(new WeakHashMap<FileDescriptor, String[]>());
	/**
	 * Records whether the URI a descriptor came from had the USB documents authority, as
	 * openFileDescriptor stores it. wrapParcelFd reads it back and treats a missing entry as
	 * false.
	 */
	private static WeakHashMap<FileDescriptor, Boolean> fdAuthorityCache = new WeakHashMap<FileDescriptor, Boolean>();
	
	public static InputStream openInputStream(ContentResolver cr, Uri uri) throws FileNotFoundException {
		// Content URIs of inaccessible providers fail as if no provider existed. File URIs are
		// read by path through FPFileInputStream without going to the resolver.
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
				!isProviderAccessible(uri.getAuthority())) {
			throw new FileNotFoundException("No content provider: " + uri);
		}
		InputStream is = null;
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			is = new FPFileInputStream(uri.getPath());
		} else {
			// Other schemes open a read descriptor on the URI rewritten with the second argument
			// true, as in the other descriptor openers here.
			AssetFileDescriptor desc = cr.openAssetFileDescriptor(UriRewriter.rewriteUri(uri, true), "r");
			// A descriptor with an fdPathCache record is read as a bounded stream over its range.
			// I/O failures are turned into FileNotFoundException so the method keeps the
			// resolver's declared exception.
			if(fdPathCache.containsKey(desc.getFileDescriptor())) {
				try {
                    is = new BoundedInputStream(desc, false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
				} catch (IOException e) {
                    e.printStackTrace();
                    throw new FileNotFoundException();
                }
			} else {
				FileInputStream fis = new FileInputStream(desc.getFileDescriptor());
				try {
					// Without a record, a channel size of 0 keeps the plain FileInputStream, and
					// any other size gets the bounded stream. If the size query throws, is stays
					// null, and the bounded stream below is used.
					if(fis.getChannel().size() == 0) {
						is = fis;
					}
				} catch (IOException e) {
                    e.printStackTrace();
                }
				if(is == null) {
					try {
						is = new BoundedInputStream(desc, false);
					} catch (IOException e) {
                        e.printStackTrace();
                        throw new FileNotFoundException();
                    }
				}
			}
			// Keeps the descriptor reachable for as long as the returned stream is.
			streamDescriptors.put(is, desc);
		}
		return is;
	}
	
	public static InputStream openUrlStream(URL url) throws IOException {
		// file: URLs are opened by their decoded path, so "/sdcard/My%20File.txt" becomes
		// "/sdcard/My File.txt". jar: URLs are refused with UnsupportedOperationException, and
		// every other protocol opens as usual.
		if("file".equals(url.getProtocol())) {
			return new FPFileInputStream(Uri.decode(url.getPath()));
		} else if("jar".equals(url.getProtocol())) {
			throw new UnsupportedOperationException("Unhandled scheme jar in URL.openStream");
		} else {
			return url.openStream();
		}
	}
	
	public static ParcelFileDescriptor openFileDescriptor(ContentResolver cr, Uri uri, String mode) throws FileNotFoundException {
		// Delegates with a null cancellation signal, so both overloads share the checks and cache
		// records.
		return openFileDescriptor(cr, uri, mode, null);
	}

	public static ParcelFileDescriptor openFileDescriptor(ContentResolver cr, Uri uri, String mode, CancellationSignal cancellationSignal) throws FileNotFoundException {
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
				!isProviderAccessible(uri.getAuthority())) {
			throw new FileNotFoundException("No content provider: " + uri);
		}
		ParcelFileDescriptor pfd;
		// The overload taking a cancellation signal is used only from KITKAT on; older releases
		// drop the signal.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			pfd = cr.openFileDescriptor(UriRewriter.rewriteUri(uri, true), mode, cancellationSignal);
		} else {
			pfd = cr.openFileDescriptor(UriRewriter.rewriteUri(uri, true), mode);
		}
		// Path and mode are recorded only for file URIs, using the URI path as given. The
		// USB-documents flag is recorded for every descriptor.
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			fdPathCache.putValue(pfd.getFileDescriptor(), new String[]{uri.getPath(), mode});
		}
		fdAuthorityCache.put(pfd.getFileDescriptor(), UriRewriter.isUsbDocumentsAuthority(uri.getEncodedAuthority()));
		return pfd;
	}
	
	public static AssetFileDescriptor openAssetFd(AssetManager am, String filename) throws IOException {
		AssetFileDescriptor afd = am.openFd(filename);
		// Stores "android.resource" in the path slot and the asset name in the mode slot.
		// openAssetInput and openAssetOutput test for that marker to keep using the descriptor
		// itself, and wrapAssetFd passes both values on unchanged as path and mode.
		fdPathCache.putValue(afd.getFileDescriptor(), new String[]{"android.resource", filename});
		return afd;
	}

	public static FPFileDescriptor wrapAssetFd(AssetFileDescriptor afd) {
		// Without a record both path and mode are null, so the wrapper has only the raw
		// descriptor. The asset descriptor is kept alive with the wrapper in streamDescriptors.
		String[] pathAndMode = fdPathCache.getValue(afd.getFileDescriptor());
		FPFileDescriptor fpfd = new FPFileDescriptor(afd.getFileDescriptor(), pathAndMode != null ? pathAndMode[0] : null, pathAndMode != null ? pathAndMode[1] : null);
		streamDescriptors.put(fpfd, afd);
		return fpfd;
	}
	
	public static AssetFileDescriptor openAssetFileDescriptor(ContentResolver cr, Uri uri, String mode) throws FileNotFoundException {
		// Delegates with a null signal to the full overload below.
		return openAssetFileDescriptor(cr, uri, mode, null);
	}
	public static AssetFileDescriptor openAssetFileDescriptor(ContentResolver cr, Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
				!isProviderAccessible(uri.getAuthority())) {
			throw new FileNotFoundException("No content provider: " + uri);
		}
		AssetFileDescriptor afd;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			afd = cr.openAssetFileDescriptor(UriRewriter.rewriteUri(uri, true), mode, signal);
		} else {
			afd = cr.openAssetFileDescriptor(UriRewriter.rewriteUri(uri, true), mode);
		}
		// As in openFileDescriptor, only file URIs get a path record, but no USB-documents flag is
		// stored for asset descriptors.
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			fdPathCache.putValue(afd.getFileDescriptor(), new String[]{uri.getPath(), mode});
		}
		return afd;
	}

	public static FPFileDescriptor wrapParcelFd(ParcelFileDescriptor pfd) {
		// Combines the path record with the USB flag from fdAuthorityCache. The result is not
		// entered in streamDescriptors.
		String[] pathAndMode = fdPathCache.getValue(pfd.getFileDescriptor());
		Boolean usbDocs = fdAuthorityCache.get(pfd.getFileDescriptor());
		return new FPFileDescriptor(pfd.getFileDescriptor(), pathAndMode != null ? pathAndMode[0] : null, pathAndMode != null ? pathAndMode[1] : null, usbDocs != null ? usbDocs : false);
	}

	public static FPFileDescriptor wrapSocketFd(LocalSocket pfd) {
		// Socket descriptors get a path and mode only if a record happens to exist for that
		// FileDescriptor object.
		String[] pathAndMode = fdPathCache.getValue(pfd.getFileDescriptor());
		return new FPFileDescriptor(pfd.getFileDescriptor(), pathAndMode != null ? pathAndMode[0] : null, pathAndMode != null ? pathAndMode[1] : null);
	}

	public static long getAvailableSize(ParcelFileDescriptor pfd) {
		// Opens a temporary stream over the descriptor, with the cached path and mode when known,
		// and reports its available() count before closing it in the finally block. An IOException
		// yields -1, and a failure to close is only logged.
		String[] pathAndMode = fdPathCache.getValue(pfd.getFileDescriptor());
		FPFileInputStream itemInputStream = null;
		try {
			itemInputStream = new FPFileInputStream(new FPFileDescriptor(pfd.getFileDescriptor(), pathAndMode != null ? pathAndMode[0] : null, pathAndMode != null ? pathAndMode[1] : null));
			return itemInputStream.available();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(itemInputStream != null)
					itemInputStream.close();
			} catch(IOException e) {
				Logger.d(LOG_TAG, "Exception when closing ParcelFileDescriptor in getStatSize");
			}
		}
		return -1;
	}
	
	public static SharedPreferences getSharedPreferencesWrapped(Context ctx, String name, int mode) {
		// The framework is asked first only to see which implementation class it returns. Only a
		// class in the android.app package leads to the renaming and the WrapperPreferences choice
		// below; any other store is fetched again with the same name and mode.
		SharedPreferences sp = ctx.getSharedPreferences(name, mode);
		if(sp.getClass().getPackage().getName().startsWith(androidAppPackage)) {
			// A name that contains the effective package name but not the real one is renamed, and
			// its entries are moved there first. If the effective name is X and the real one Y,
			// "X_prefs" becomes "Y_prefs".
			if(name.contains(getEffectivePackageName(ctx)) && !name.contains(ctx.getPackageName())) {
				String newName = name.replace(getEffectivePackageName(ctx), ctx.getPackageName());
				copySharedPreferences(ctx, name, newName);
				name = newName;
			}
			// WrapperPreferences replaces the platform store only when USE_VFS is off and
			// LockSmithWrapper.hasValidKey() is true.
			if(!JNIUtils.USE_VFS && LockSmithWrapper.hasValidKey()) {
				sp = new WrapperPreferences(ctx, name, mode);
			} else {
				sp = ctx.getSharedPreferences(name, mode);
			}
		} else {
			sp = ctx.getSharedPreferences(name, mode);
		}
		return sp;	
	}
	
	public static void setDefaultValues(Context context, String newSharedPreferencesName, int newSharedPreferencesMode, int resId, boolean readAgain) {
		// newSharedPreferencesName and newSharedPreferencesMode are not read. The
		// "_has_set_default_values" flag lives in a store of that same name fetched through
		// getSharedPreferencesWrapped, and inflation runs only when readAgain is true or the flag
		// is not yet set.
		SharedPreferences defaultValueSp =
			getSharedPreferencesWrapped(context,
									    "_has_set_default_values",
									    Context.MODE_PRIVATE);
		if(readAgain || !defaultValueSp.getBoolean("_has_set_default_values", false)) {
			PreferenceManager pm = ValmelixUtils.createPreferenceManager(context);
			if (pm == null) {
	            Logger.w(LOG_TAG, "SetDefaultValues failed");
				return;
			}
			ValmelixUtils.injectPreferences(pm, context);
			try {
				// inflateFromResource is reached by reflection. A failure is only logged, and the
				// flag below is still set, so a later call without readAgain does not retry.
				PreferenceManager.class.getMethod("inflateFromResource",
					Context.class,
					int.class,
					PreferenceScreen.class)
					.invoke(pm,
						context,
						resId,
						null);
			} catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
				Logger.printStackTrace(e);
			}
			SharedPreferences.Editor editor = defaultValueSp.edit().putBoolean("_has_set_default_values", true);
			// apply is tried first. If the store implementation throws AbstractMethodError for it,
			// the flag is written with commit instead.
			try {
				editor.apply();
			} catch(AbstractMethodError e) {
				editor.commit();
			}
		}
	}
	
	public static void setDefaultValuesFromResource(Context context, int resId, boolean readAgain) {
		// Takes the name and mode that WrapperPreferences reports for the default store;
		// setDefaultValues does not read them.
		setDefaultValues(context, WrapperPreferences.getPrefsName(context), WrapperPreferences.getPrefsMode(), resId, readAgain);
	}
	
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		// Default preferences use the same name and mode as setDefaultValuesFromResource, so both
		// reach the same store.
		return getSharedPreferencesWrapped(context, WrapperPreferences.getPrefsName(context), WrapperPreferences.getPrefsMode());
	}
	
	@Deprecated
	public static void addPreferencesFromResource(PreferenceActivity activity, int preferencesResId) {
		// Preferences are injected into the activity's manager before inflation, so the injection
		// is already in place when the items are inflated.
		ValmelixUtils.injectPreferences(activity.getPreferenceManager(), activity);
		activity.addPreferencesFromResource(preferencesResId);
	}
	
	@Deprecated
	public static void addPreferencesFromIntent(PreferenceActivity activity, Intent intent) {
		ValmelixUtils.injectPreferences(activity.getPreferenceManager(), activity);
		activity.addPreferencesFromIntent(intent);
	}
	
	public static void addFragmentPreferencesFromResource(PreferenceFragment fragment, int preferencesResId) {
		// Fragment variants inject with the wrapper application instance, not the fragment's
		// activity, and then inflate in the same order.
		ValmelixUtils.injectPreferences(fragment.getPreferenceManager(), LockSmithWrapper.instance);
		fragment.addPreferencesFromResource(preferencesResId);
	}
	
	public static void addFragmentPreferencesFromIntent(PreferenceFragment fragment, Intent intent) {
		ValmelixUtils.injectPreferences(fragment.getPreferenceManager(), LockSmithWrapper.instance);
		fragment.addPreferencesFromIntent(intent);
	}
	
	/***
	 * Copies preferences to a new name and clears the old ones.
	 * @param context context of the app calling the function.
	 */
	public static void copySharedPreferences(Context context, String oldName, String newName) {
		// Copy shared preferences from original name to real name.
		SharedPreferences oldPref = context.getSharedPreferences(oldName, Context.MODE_PRIVATE);
		// Each value is copied with the putter matching its runtime type. A string set is copied
		// only from HONEYCOMB on, and a value of any other type is dropped.
		Map<String,?> prefsMap = oldPref.getAll();
		// An empty old store returns early without opening the new one.
		if(prefsMap.isEmpty())
			return;
		SharedPreferences newPref = context.getSharedPreferences(newName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = newPref.edit();
		for(Map.Entry<String, ?> entry: prefsMap.entrySet()) {
			if (entry.getValue() instanceof Integer) {
				edit.putInt(entry.getKey(), (Integer) entry.getValue());
			} else if (entry.getValue() instanceof Boolean) {
				edit.putBoolean(entry.getKey(), (Boolean) entry.getValue());
			} else if (entry.getValue() instanceof Long) {
				edit.putLong(entry.getKey(), (Long) entry.getValue());
			} else if (entry.getValue() instanceof String) {
				edit.putString(entry.getKey(), ((String) entry.getValue()));
			} else if (entry.getValue() instanceof Float) {
				edit.putFloat(entry.getKey(), (Float) entry.getValue());
			} else if (entry.getValue() instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Set<String> set = (Set<String>) entry.getValue();
				edit.putStringSet(entry.getKey(), set);
			}
		}
		// The new store is written before the old one is cleared, so the entries exist under at
		// least one name at every step.
		edit.apply();
		oldPref.edit().clear().apply();
	}
	
	public static void dumpActivity(Activity receiver, String prefix, FPFileDescriptor fileDescriptor, PrintWriter writer, String[] args) {
		// Always throws UnsupportedOperationException; no dump is attempted.
		throw new UnsupportedOperationException("Activity.dump not yet supported.");
	}

	public static void dumpFragment(Fragment receiver, String prefix, FPFileDescriptor fileDescriptor, PrintWriter writer, String[] args) {
		try {
			// The descriptor argument is not passed on; null goes in its place. A
			// NullPointerException from the platform is reported as UnsupportedOperationException
			// with the original as cause.
			receiver.dump(prefix, null, writer, args);
		} catch(NullPointerException e) {
			throw new UnsupportedOperationException("Fragment.dump crashes with NPE", e);
		}
	}
	
	public static void setNotificationUri(Cursor receiver, ContentResolver cr, Uri uri) {
		// The cursor is bound to the rewritten URI, and getNotificationUri maps it back with
		// rewriteFileUri for the caller.
		receiver.setNotificationUri(cr, UriRewriter.rewriteUriDefault(uri));
	}

	public static Uri getNotificationUri(Cursor receiver) {
		return UriRewriter.rewriteFileUri(receiver.getNotificationUri());
	}
	
	private static int indexOfTaskSuffix(String procName) {
		if(procName == null)
			return -1;
		// Uses the last "-T" in the name, digits or not. "app:svc-T3" gives 7, "my-Tool" gives 2,
		// and a null name or one without "-T" gives -1.
		return procName.lastIndexOf("-T");
	}
	
	/***
	 * Strips -Tnn from the process name.
	 * @param procName including the task suffix
	 * @return process name without the task suffix
	 */
	public static String stripTaskSuffix(String procName) {
		int lastIndex = indexOfTaskSuffix(procName);
		// "app:svc-T3" becomes "app:svc". A name without the suffix, or null, comes back
		// unchanged.
		return lastIndex != -1 ? procName.substring(0, lastIndex) : procName;
	}

	/**
	 * Returns the task suffix in the process name
	 * @param procName process including task name
	 * @return -Tnum form of the task
	 */
	public static String getTaskSuffix(String procName) {
		int lastIndex = indexOfTaskSuffix(procName);
		// "app:svc-T3" gives "-T3", and a name without a suffix gives null.
		return lastIndex == -1 ? null : procName.substring(lastIndex);
	}
	
	/***
	 * Looks up a package and rejects packages that fail the package name check.
	 * 
	 * @param pm PackageManager object.
	 * @param packageName Package name to look up.
	 * @return the package info, or null if the package manager returned none
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
		// The name is resolved with resolveResourceAuthority before the lookup. A found package
		// that fails FPIntent.checkPackageName is reported as not found, and an accepted one is
		// passed through TransformHelpers.unwrapPackageInfo.
		PackageInfo pi = pm.getPackageInfo(UriRewriter.resolveResourceAuthority(packageName), flags);
		if(pi == null)
			return pi;
		if(!FPIntent.checkPackageName(pm, pi.packageName))
			throw new PackageManager.NameNotFoundException();
		return TransformHelpers.unwrapPackageInfo(pi);
	}

	/**
	 * The package that defines WRITE_EXTERNAL_STORAGE, looked up once on first need and then
	 * reused. Permissions from that package skip the package-name check in getPermissionInfo.
	 */
	private static String storagePermissionPackage;
	public static PermissionInfo getPermissionInfo(PackageManager pm, String name, int flags) throws PackageManager.NameNotFoundException {
		PermissionInfo pi = null;
		try {
			// The mapped permission name is tried first, and the name as given only when the
			// mapped one is not found.
			pi = pm.getPermissionInfo(UriRewriter.mapPackageName(name), flags);
		} catch(PackageManager.NameNotFoundException notFound) {
			pi = pm.getPermissionInfo(name, flags);
		}
		if(pi == null)
			return pi;
		if(storagePermissionPackage == null)
			storagePermissionPackage = pm.getPermissionInfo("android.permission.WRITE_EXTERNAL_STORAGE", 0).packageName;
		if(!storagePermissionPackage.equals(pi.packageName) && !FPIntent.checkPackageName(pm, pi.packageName))
			throw new PackageManager.NameNotFoundException(name);
		return (PermissionInfo) TransformHelpers.unwrapItemInfo(pi);
	}

	public static ProviderInfo resolveProviderInfo(PackageManager pm, String authority, int flags) throws PackageManager.NameNotFoundException {
		// Callers that ValmelixUtils.isCallerFrom matches to
		// "android.support.v4.content.FPFileProvider" get the raw info without the package check
		// or unwrapping. Other callers get the same not-found treatment as getPackageInfo.
		ProviderInfo pi = pm.resolveContentProvider(UriRewriter.mapProviderAuthority(authority), flags);
		if(pi == null)
			return pi;
		if(ValmelixUtils.isCallerFrom("android.support.v4.content.FPFileProvider"))
			return pi;
		if(!FPIntent.checkPackageName(pm, pi.packageName))
			throw new PackageManager.NameNotFoundException();
		return (ProviderInfo) TransformHelpers.unwrapItemInfo(pi);
	}
	
	public static Intent getLeanbackLaunchIntent(PackageManager pm, String packageName) {
		// Launch intent lookups use the resolved package name, so the caller can pass the name it
		// knows.
		return pm.getLeanbackLaunchIntentForPackage(UriRewriter.resolveResourceAuthority(packageName));
	}
	
	public static Intent getLaunchIntent(PackageManager pm, String packageName) {
		return pm.getLaunchIntentForPackage(UriRewriter.resolveResourceAuthority(packageName));
	}
	
	/**
	 * Each sync wrapper below follows one pattern. It returns a neutral value, or does nothing,
	 * when the authority is not accessible; otherwise it wraps the account with
	 * FPAccount.wrapAccountOrNull and maps the authority. Here the neutral value is -1, which
	 * ContentResolver uses for an unknown syncable state.
	 */
	public static int getIsSyncable(Account account, String authority) {
		if(!isProviderAccessible(authority))
			return -1;
		return ContentResolver.getIsSyncable(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}

	public static void setIsSyncable(Account account, String authority, int syncable) {
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.setIsSyncable(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority), syncable);
	}

	public static boolean getSyncAutomatically(Account account, String authority) {
		if(!isProviderAccessible(authority))
			return false;
		return ContentResolver.getSyncAutomatically(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}

	public static void setSyncAutomatically(Account account, String authority, boolean sync) {
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.setSyncAutomatically(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority), sync);
	}

	public static void requestSync(Account account, String authority, Bundle extras) {
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.requestSync(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority), extras);
	}
	
	public static SyncRequest.Builder setSyncAdapterRequest(SyncRequest.Builder builder, Account account, String authority) {
		// An inaccessible authority leaves the builder unchanged, so the request is built without
		// a sync adapter.
		if(!isProviderAccessible(authority))
			return builder;
		return builder.setSyncAdapter(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}
	
	public static void registerObserver(ContentResolver cr, Uri uri, boolean notifyForDescendants, ContentObserver observer) {
		// Unlike the sync wrappers, registration has no accessibility check; the observer is
		// attached to the rewritten URI.
		cr.registerContentObserver(UriRewriter.rewriteUriDefault(uri), notifyForDescendants, observer);
	}
	
	public static ContentProviderClient acquireClient(ContentResolver cr, Uri url) {
		// Gives null for an inaccessible provider, the same value the resolver returns when it
		// finds no provider.
		if(!isProviderAccessible(url.getAuthority()))
			return null;
		return cr.acquireContentProviderClient(UriRewriter.rewriteUriDefault(url));
	}

	public static ContentProviderClient acquireClientByAuthority(ContentResolver cr, String authority) {
		if(!isProviderAccessible(authority))
			return null;
		return cr.acquireContentProviderClient(UriRewriter.mapProviderAuthority(authority));
	}
	
	public static String getResolverType(ContentResolver cr, Uri uri) {
		// The MIME type is requested for the rewritten URI only after the access check passes; an
		// inaccessible provider gives null.
		if(!isProviderAccessible(uri.getAuthority()))
			return null;
		return cr.getType(UriRewriter.rewriteUriDefault(uri));
	}
	
	public static Cursor managedQuery(Activity receiver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if(!isProviderAccessible(uri.getAuthority()))
			return null;
		// A selection mentioning "account_type" is rewritten by
		// FPAccount.rewriteSelectionAccountTypes with the arguments before the query.
		// selectionArgs is passed on as the same array object.
		if(selection != null && selection.contains("account_type")) {
			selection = FPAccount.rewriteSelectionAccountTypes(selection, selectionArgs);
		}
		return receiver.managedQuery(UriRewriter.rewriteUriDefault(uri), projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns the shortened component name for a given activity.
	 * Basically, we return the full class name with the package name removed.
	 */
	public static String getActivityShortName(Activity c) {
		// Strips the effective package name plus a dot. With effective package "com.x.app",
		// "com.x.app.MainActivity" gives "MainActivity", and a class outside that package keeps
		// its full name.
		String defPrefix = getEffectivePackageName(c) + ".";
		String className = c.getComponentName().getClassName();
		if(className.startsWith(defPrefix)) {
			return className.substring(defPrefix.length());
		} else {
			return className;
		}
	}
	
	public static boolean deleteFile(Context c, String filename) {
		// Resolves the name as a database path, not a files-directory path, and for a bare name
		// creates the database folder before deleting.
		return getDatabaseFile(c, filename).delete();
	}
	
	public static boolean deleteFileInDir(Context c, String filename) {
		// Deletes inside the files directory, which getFilesDir creates first if it is missing.
		return new FPFile(getFilesDir(c), filename).delete();
	}
	
	public static String[] listDatabases(Context c) {
		String[] databaseList = c.databaseList();
		for(int i=0; i<databaseList.length; i++) {
			// Strips a trailing "._ac" from each name in place, so "notes.db._ac" becomes
			// "notes.db". Names without it are kept as listed.
			if(databaseList[i].endsWith("._ac")) {
				databaseList[i] = databaseList[i].substring(0, databaseList[i].lastIndexOf("._ac"));
			}
		}
		return databaseList;	
	}
	
	/**
	 * Matches a trailing key clause: whitespace, "key", whitespace, then one single- or
	 * double-quoted string and optional trailing spaces. For example it matches " key 'abc'" at
	 * the end of "ATTACH 'a.db' AS b key 'abc'". The match is case-sensitive, so "KEY" is not
	 * matched.
	 */
	private static Pattern keyClausePattern = Pattern.compile("\\skey\\s+(('[^']*')|(\"[^\"]*\"))\\s*$");
	/***
	 * <p>Detects an ATTACH statement at the start of the SQL statement and rewrites the filename inside to the real file name</p>
	  * The string <tt>key '&lt;key&gt;'</tt> is then appended to the SQL command</br>.
	 * @param query SQL query to execute.
	 * @return SQL query with modified string included
	 */
	public static String rewriteAttachStatement(String query) {
		// lowerQuery is used only to detect the prefix; all slicing works on the original query,
		// so the name keeps its case. For "ATTACH DATABASE 'my x.db' AS aux key 'k'", the name
		// becomes its external path inside the quotes, " key 'k'" is removed, and a new key clause
		// is appended.
		String lowerQuery = query;
		if(query != null) {
			lowerQuery = query.toLowerCase();
			if(lowerQuery.startsWith("attach ")) {
				// The longer "attach database " prefix is tried first, and otherwise the name
				// starts right after "attach ". Both prefixes have the same length in lower and
				// original case, so their offsets line up with the original text.
				String attachPrefix = "attach database ";
				if(!lowerQuery.startsWith(attachPrefix)) {
					attachPrefix = "attach ";
				}
				// The name is the first token after the prefix; a quoted name runs to its closing
				// quote, spaces included. For "ATTACH DATABASE 'my x.db' AS aux" the name is
				// "my x.db".
				String databaseName = query.substring(attachPrefix.length());
				int nameStart = attachPrefix.length();
				// nameStart moves past the opening quote, so the replacement starts inside the
				// quotes. An unclosed quote takes the rest of the statement as the name.
				if(databaseName.startsWith("'") || databaseName.startsWith("\"")) {
					int closing = databaseName.indexOf(databaseName.charAt(0), 1);
					databaseName = databaseName.substring(1, closing > 0 ? closing : databaseName.length());
					nameStart++;
				} else if(databaseName.indexOf(" ") > 0) {
					databaseName = databaseName.substring(0, databaseName.indexOf(" "));
				}
				if(JNIUtils.USE_VFS) {
					throw new RuntimeException("Old unsupported code path invoked!");
				} else {
					// Only the name after ATTACH is replaced with the external path.
					query = query.substring(0, nameStart) + new FPFile(databaseName).getExternalPath()
							+ query.substring(nameStart + databaseName.length());
				}
				// Add the key clause at the end
				String keyStr = UriRewriter.getSignatureBase64(false);
				// A trailing key clause that the caller wrote is removed first, so the one
				// appended here is not doubled at the end.
				query = stripKeyClause(query);
				query = query + " key '" + keyStr + "'";
			}
		}
		return query;
	}
	
	public static String stripKeyClause(String query) {
		// Check if query contains key clause at end
		Matcher keyMatcher = keyClausePattern.matcher(query);
		if(keyMatcher.find()) {
			return query.substring(0, keyMatcher.start());
		}
		return query;
	}
	
	/**
	 * Returns null for a missing or unreadable file, and also whenever BitmapFactory cannot decode
	 * the data.
	 */
	public static Bitmap decodeBitmapFile(String path) {
		Bitmap bitmap = null;
		// The stream is closed once decoded; a failure to close is ignored like a missing file.
		try (InputStream in = new FPFileInputStream(path)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch(IOException e) {
		}
		return bitmap;
	}

	/**
	 * Same as decodeBitmapFile but passes the caller's options through, so bounds-only decodes
	 * fill opts and return null.
	 */
	public static Bitmap decodeBitmapFileWithOptions(String path, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		// The stream is closed once decoded; a failure to close is ignored like a missing file.
		try (InputStream in = new FPFileInputStream(path)) {
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} catch(IOException e) {
		}
		return bitmap;
	}
	
	/**
	 * Below O this and the other image source builders throw UnsupportedOperationException, with
	 * the current level in the message.
	 */
	public static ImageDecoder.Source createImageSource(FPFile file) {
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("Android version too low current: "+ Build.VERSION.SDK_INT +", required: 26");
		}
		return ImageDecoder.createSource(file.getFile());
	}
	
	/**
	 * Reads the whole file through EncryptedRandomAccessFile into memory and builds the source
	 * from that buffer. An IOException is logged, and a source over the plain File is returned
	 * instead. The random access file is closed by try-with-resources once the bytes are copied.
	 */
	public static ImageDecoder.Source createImageSourceSafely(FPFile file) {
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("Android version too low current: "+ Build.VERSION.SDK_INT +", required: 26");
		}
		ImageDecoder.Source source;
		try (EncryptedRandomAccessFile randomAccess = new EncryptedRandomAccessFile(file, "r")) {
			source = createImageSourceFromRandomAccess(randomAccess);
		} catch (IOException e) {
			Logger.e(LOG_TAG, "can't load image", e);
			source = ImageDecoder.createSource(file.getFile());
		}
		return source;
	}
	
	public static ImageDecoder.Source createImageSourceFromUri(ContentResolver contentResolver, Uri uri) {
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("Android version too low current: "+ Build.VERSION.SDK_INT +", required: 26");
		}
		ImageDecoder.Source source;
		// The URI goes through openFileDescriptor, so the access check and the descriptor caches
		// apply. A null from getFile(true) becomes FileNotFoundException, which reaches the same
		// fallback: a resolver-based source for the original URI.
		try (EncryptedRandomAccessFile randomAccess = wrapParcelFd(openFileDescriptor(contentResolver, uri, "r")).getFile(true)) {
			if (randomAccess == null) throw new FileNotFoundException("Can't open " + uri);
			source = createImageSourceFromRandomAccess(randomAccess);
		} catch (IOException e) {
			Logger.e(LOG_TAG, "can't load image", e);
			source = ImageDecoder.createSource(contentResolver, uri);
		}
		return source;
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private static ImageDecoder.Source createImageSourceFromRandomAccess(EncryptedRandomAccessFile randomAccess) throws IOException {
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("Android version too low current: "+ Build.VERSION.SDK_INT +", required: 26");
		}
		long fileSize = randomAccess.length();
		// A file over Integer.MAX_VALUE bytes cannot fit one array and is refused with
		// IOException, which sends both callers to their fallback source.
		if (fileSize > Integer.MAX_VALUE) {
			throw new IOException("too big size");
		}
		byte[] bytes = new byte[(int) fileSize];
		randomAccess.readFully(bytes);
		return ImageDecoder.createSource(ByteBuffer.wrap(bytes));
	}

	public static Bitmap decodeBitmapUri(Uri uri) throws FileNotFoundException, IOException {
		InputStream is = null;
		// Opens the URI through openInputStream with the wrapper application's resolver, so the
		// access check and file-URI handling apply. The stream is closed even when decoding
		// throws.
		try {
			is = openInputStream(LockSmithWrapper.instance.getContentResolver(), uri);
			return BitmapFactory.decodeStream(is);
		} finally {
			if(is != null) {
				is.close();
			}
		}
	}
	
	public static BitmapRegionDecoder newRegionDecoder(String path, boolean isShareable) throws IOException {
		// The stream is handed to the decoder and not closed here.
		return BitmapRegionDecoder.newInstance(new FPFileInputStream(path), isShareable);
	}
	
	public static BitmapRegionDecoder newRegionDecoderFromWrapper(FPFileDescriptor fpfd, boolean isShareable) throws IOException {
		// Reads through the wrapper's own input stream, opened with the flag true, rather than the
		// raw descriptor.
		return BitmapRegionDecoder.newInstance(fpfd.openInputStream(true), isShareable);
	}
	
	public static byte[] getSyncState(ContentProviderClient provider, Uri collectionUri, Account account) throws RemoteException {
		// The sync-state helpers return null or do nothing for an inaccessible authority.
		// Otherwise they use the rewritten collection URI and the wrapped account; the two
		// operation builders below have no access check.
		if(!isProviderAccessible(collectionUri.getAuthority())) {
			return null;
		}
		return SyncStateContract.Helpers.get(provider, UriRewriter.rewriteUriDefault(collectionUri), FPAccount.wrapAccountOrNull(account));
	}
	
	public static void setSyncState(ContentProviderClient provider, Uri collectionUri, Account account, byte[] data) throws RemoteException {
		if(!isProviderAccessible(collectionUri.getAuthority())) {
			return;
		}
		SyncStateContract.Helpers.set(provider, UriRewriter.rewriteUriDefault(collectionUri), FPAccount.wrapAccountOrNull(account), data);
	}
	
	public static Pair<Uri, byte[]> getSyncStateWithUri(ContentProviderClient provider, Uri collectionUri, Account account) throws RemoteException {
		if(!isProviderAccessible(collectionUri.getAuthority())) {
			return null;
		}
		return SyncStateContract.Helpers.getWithUri(provider, UriRewriter.rewriteUriDefault(collectionUri), FPAccount.wrapAccountOrNull(account));
	}
	
	public static Uri insertSyncState(ContentProviderClient provider,
            Uri collectionUri,
            Account account,
            byte[] data) throws RemoteException {
		if(!isProviderAccessible(collectionUri.getAuthority())) {
			return null;
		}
		return SyncStateContract.Helpers.insert(provider, UriRewriter.rewriteUriDefault(collectionUri), FPAccount.wrapAccountOrNull(account), data);
	}
	
	public static ContentProviderOperation newSetSyncStateOperation(Uri collectionUri,
			   Account account,
               byte[] data) {
		// Builds the operation without an accessibility check, since no provider is contacted
		// until the batch is applied.
		return SyncStateContract.Helpers.newSetOperation(UriRewriter.rewriteUriDefault(collectionUri), FPAccount.wrapAccountOrNull(account), data);
	}
	
	public static ContentProviderOperation newUpdateSyncStateOperation(Uri backReference,
																	   byte[] data) {
		return SyncStateContract.Helpers.newUpdateOperation(UriRewriter.rewriteUriDefault(backReference), data);
	}
	
	public static void updateSyncState(ContentProviderClient provider,
            Uri collectionUri,
            byte[] data) throws RemoteException {
		if(!isProviderAccessible(collectionUri.getAuthority())) {
			return;
		}
		SyncStateContract.Helpers.update(provider, UriRewriter.rewriteUriDefault(collectionUri), data);
	}
	
	public static void addPeriodicSync(Account account, String authority, Bundle extras, long pollFrequency) throws IllegalArgumentException {
		// Periodic sync changes follow the same pattern: skip an inaccessible authority, otherwise
		// map it and wrap the account.
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.addPeriodicSync(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority), extras, pollFrequency);
	}
	
	public static void cancelSync(Account account, String authority) {
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.cancelSync(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}
	
	public static void cancelResolverSync(ContentResolver resolver, Uri uri) {
		// The resolver variant checks the URI's authority and cancels sync for the rewritten URI.
		if(!isProviderAccessible(uri.getAuthority()))
			return;
		resolver.cancelSync(UriRewriter.rewriteUriDefault(uri));
	}

	public static List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
		// Returns null, not an empty list, for an inaccessible authority.
		if(!isProviderAccessible(authority))
			return null;
		return ContentResolver.getPeriodicSyncs(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}
	
	public static boolean isSyncActive(Account account, String authority) {
		if(!isProviderAccessible(authority))
			return false;
		return ContentResolver.isSyncActive(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}
	
	public static boolean isSyncPending(Account account, String authority) {
		if(!isProviderAccessible(authority))
			return false;
		return ContentResolver.isSyncPending(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority));
	}
	
	public static SyncAdapterType[] getSyncAdapterTypes() {
		// Keep only sync adapters whose content providers are accessible.
		SyncAdapterType[] allTypes = ContentResolver.getSyncAdapterTypes();
		ArrayList<SyncAdapterType> accessibleTypes = new ArrayList<SyncAdapterType>();
		if(allTypes != null) {
			for(SyncAdapterType sat : allTypes) {
				// Adapters with a null authority are left out. A kept adapter's authority and
				// account type both go through rewriteAuthority into a new SyncAdapterType, and a
				// null platform array gives an empty result.
				if(sat.authority != null && isProviderAccessible(sat.authority)) {
					accessibleTypes.add(new SyncAdapterType(
							UriRewriter.rewriteAuthority(sat.authority),
							UriRewriter.rewriteAuthority(sat.accountType),
							sat.isUserVisible(),
							sat.supportsUploading()
							));
				}
			}
		}
		return accessibleTypes.toArray(new SyncAdapterType[accessibleTypes.size()]);
	}
	
	public static void notifyChangeWithSync(ContentResolver cr, Uri uri, ContentObserver observer, boolean syncToNetwork) {
		// Change notifications have no access check and go to the rewritten URI.
		cr.notifyChange(UriRewriter.rewriteUriDefault(uri), observer, syncToNetwork);
	}
	
	public static void notifyChange(ContentResolver cr, Uri uri, ContentObserver observer) {
		cr.notifyChange(UriRewriter.rewriteUriDefault(uri), observer);
	}
	
	public static OutputStream openOutputStream(ContentResolver cr, Uri uri) throws FileNotFoundException {
		// Opens with mode "w"; all scheme handling is in openOutputStreamWithMode.
		return openOutputStreamWithMode(cr, uri, "w");
	}
	
	public static OutputStream openOutputStreamWithMode(ContentResolver cr, Uri uri, String mode) throws FileNotFoundException {
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
				!isProviderAccessible(uri.getAuthority())) {
			throw new FileNotFoundException("No content provider: " + uri);
		}
		OutputStream os;
		// File URIs are written by path and append when the mode contains "a", as in "wa".
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			os = new RandomFileOutputStream(uri.getPath(), mode.contains("a"));
		} else if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
			// Content URIs open an asset descriptor. If fdPathCache has a record for it, writing
			// goes to the recorded path instead of the descriptor, and the descriptor is not kept
			// in streamDescriptors.
			AssetFileDescriptor af = cr.openAssetFileDescriptor(UriRewriter.rewriteUriDefault(uri), mode);
			String[] pathAndMode = fdPathCache.getValue(af.getFileDescriptor());
			if(pathAndMode != null) {
				return new RandomFileOutputStream(pathAndMode[0]);
			}
			// The USB-documents flag of the URI's authority is passed to the stream, and the asset
			// descriptor stays tied to the stream.
			os = new RandomFileOutputStream(af.getFileDescriptor(), UriRewriter.isUsbDocumentsAuthority(uri.getEncodedAuthority()));
			streamDescriptors.put(os, af);
		} else {
			// Any other scheme goes to the resolver's own openOutputStream on the rewritten URI.
			os = cr.openOutputStream(UriRewriter.rewriteUriDefault(uri), mode);
		}
		return os;
	}
	
	public static void removePeriodicSync(Account account, String authority, Bundle extras) {
		if(!isProviderAccessible(authority))
			return;
		ContentResolver.removePeriodicSync(FPAccount.wrapAccountOrNull(account), UriRewriter.mapProviderAuthority(authority), extras);
	}
	
	public static void startSync(ContentResolver cr, Uri uri, Bundle extras) {
		if(!isProviderAccessible(uri.getAuthority()))
			return;
		// Checks the URI's authority before starting sync on the rewritten URI.
		cr.startSync(UriRewriter.rewriteUriDefault(uri), extras);
	}
	
	public static String getEffectivePackageName(Context c) {
		// Returns the real package name only for callers that isCallerFrom matches: the two listed
		// prefixes when FPIntent's access flag is set, or the third prefix when
		// ExceptionHandlerWrappers.ENABLED is set. Every other caller gets the name mapped back by
		// toOriginalNameSafe.
		if((FPIntent.ALLOW_ACCESS_GOOGLE && 
				(ValmelixUtils.isCallerFrom("com.google.android.m4b.maps.") || ValmelixUtils.isCallerFrom("com.google.firebase"))) ||
				(ExceptionHandlerWrappers.ENABLED && ValmelixUtils.isCallerFrom("io.fabric"))) {
			Logger.d(LOG_TAG, "getPackageName: returning the original package name");
			return c.getPackageName();
		} else {
			return UriRewriter.toOriginalNameSafe(c.getPackageName());
		}
	}
	
	public static void attachBaseContext(Application receiver, Context ctx) {
		// The receiver is never attached to ctx here. A context other than the wrapper context is
		// only logged and passed to attachContext.
		if(ctx != LockSmithWrapper.wrapperContext) {
			Logger.w(LOG_TAG, "User wanted to call attachBaseContext with wrapped context users = " + ctx + ", our = " + LockSmithWrapper.wrapperContext);
			LockSmithWrapper.wrapperContext.attachContext(ctx);
		}
		// Passing the wrapper context itself does nothing beyond this log line.
		Logger.i(LOG_TAG, "attachBaseContext user call");
	}
	
	public static Context getBaseContextForApp(Context fpc) {
		// Activities, applications and services always get the wrapper application instance. Any
		// other context gets it too, unless its getApplicationContext() is null, in which case
		// null is returned.
		if(!(fpc instanceof Activity) &&
		   !(fpc instanceof Application) &&
		   !(fpc instanceof Service)) {
			return fpc.getApplicationContext() != null ? LockSmithWrapper.instance : null;
		} else {
			return LockSmithWrapper.instance;
		}
	}
	
	public static Context createPackageContext(Context c, String packageName, int flags) throws PackageManager.NameNotFoundException {
		// The package name is resolved before the context is created.
		return c.createPackageContext(UriRewriter.resolveResourceAuthority(packageName), flags);
	}
	
	public static FPFile getDatabaseFile(Context context, String filename) {
		// A null path from the context gives null. Only a bare name such as "notes.db" has its
		// parent folder created; a name containing a separator is returned without creating
		// anything.
		File dbFile = context.getDatabasePath(filename);
		if(dbFile == null)
			return null;
		FPFile aDbFile = new FPFile(dbFile);
		if(filename.indexOf(FPFile.separatorChar) == -1) {
			// Plain names need their parent directory to exist.
			StaticWrappers.ensureDirectory(aDbFile.getParentFile());
		}
		return aDbFile;
	}
	
	public static void setDatabasePath(WebSettings receiver, String databasePath) {
		try {
			if(JNIUtils.USE_VFS) {
				throw new RuntimeException("Old unsupported code path invoked!");
			} else {
				// Without VFS the setting receives the external path. A path that
				// getExternalPathThrowIfOutside rejects raises FileNotFoundException, and the
				// setting is cleared to null instead.
				receiver.setDatabasePath(new FPFile(databasePath).getExternalPathThrowIfOutside());
			}
		} catch(FileNotFoundException e) {
			receiver.setDatabasePath(null);
		}
	}
	
	/**
	 * All URI permission checks, enforcements, grants and revokes below pass the URI through
	 * rewriteUriDefault. The Names variants also map the read and write permission names, and
	 * grantUriPermission resolves the target package.
	 */
	public static int checkCallingOrSelfUriPermission(Context receiver, Uri uri, int modeFlags) {
		return receiver.checkCallingOrSelfUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags);
	}
	
	public static int checkCallingUriPermission(Context receiver, Uri uri, int modeFlags) {
		return receiver.checkCallingUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags);
	}
	
	public static int checkUriPermissionPids(Context receiver, Uri uri, int pid, int uid, int modeFlags) {
		return receiver.checkUriPermission(UriRewriter.rewriteUriDefault(uri), pid, uid, modeFlags);
	}

	public static int checkUriPermissionNames(Context receiver, Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
		return receiver.checkUriPermission(UriRewriter.rewriteUriDefault(uri), UriRewriter.mapPackageName(readPermission), UriRewriter.mapPackageName(writePermission), pid, uid, modeFlags);
	}
	
	public static void enforceCallingOrSelfUriPermission(Context receiver, Uri uri, int modeFlags, String message) {
		receiver.enforceCallingOrSelfUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags, message);
	}
	
	public static void enforceCallingUriPermission(Context receiver, Uri uri, int modeFlags, String message) {
		receiver.enforceCallingUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags, message);
	}
	
	public static void enforceUriPermissionPids(Context receiver, Uri uri, int pid, int uid, int modeFlags, String message) {
		receiver.enforceUriPermission(UriRewriter.rewriteUriDefault(uri), pid, uid, modeFlags, message);
	}

	public static void enforceUriPermissionNames(Context receiver, Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
		receiver.enforceUriPermission(UriRewriter.rewriteUriDefault(uri), UriRewriter.mapPackageName(readPermission), UriRewriter.mapPackageName(writePermission), pid, uid, modeFlags, message);
	}
	
	public static void grantUriPermission(Context receiver, String toPackage, Uri uri, int modeFlags) {
		receiver.grantUriPermission(UriRewriter.resolveResourceAuthority(toPackage), UriRewriter.rewriteUriDefault(uri), modeFlags);
	}

	public static void revokeUriPermission(Context receiver, Uri uri, int modeFlags) {
		receiver.revokeUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags);
	}
	
	public static FPFile getFileStreamDir(Context ctx, String name) {
		// Returns the stream file itself, not a directory, and creates only its parent, so
		// openFileOutput can then create the file there.
		File streamDir = ctx.getFileStreamPath(name);
		FPFile fp = new FPFile(streamDir);
		
		StaticWrappers.ensureDirectory(fp.getParentFile());

		return fp;
	}
	
	public static Process execCommand(Runtime receiver, String command) throws IOException {
		if (JNIUtils.USE_VFS) {
			// If NativeProcess reports no support, IOException is thrown rather than falling back
			// to Runtime.exec.
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			// The command line is split on runs of whitespace, so "ls  -l /data" runs ["ls", "-l",
			// "/data"]. Quotes are not treated specially, so a quoted argument with spaces becomes
			// several words.
			String[] words = command.trim().split("\\s+");
			return NativeProcess.start(new ProcessBuilder(words));
		}
		// Without USE_VFS the platform Runtime.exec runs the command unchanged.
		return receiver.exec(command);
	}
	
	public static Process execArgs(Runtime receiver, String[] args) throws IOException {
		if (JNIUtils.USE_VFS) {
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			return NativeProcess.start(new ProcessBuilder(args));
		}
		return receiver.exec(args);
	}
	
	public static Process execWithEnv(Runtime receiver, String[] args, String[] env) throws IOException {
		if (JNIUtils.USE_VFS) {
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			// The environment is passed through with no working directory.
			return NativeProcess.startWithOptions(new ProcessBuilder(args), env, null);
		}
		return receiver.exec(args, env);
	}
	
	public static Process execWithEnvDir(Runtime receiver, String[] args, String[] env, FPFile file) throws IOException {
		if (JNIUtils.USE_VFS) {
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			// The FPFile directory goes to NativeProcess as is, while the non-VFS branch unwraps
			// it, so file must not be null there.
			return NativeProcess.startWithOptions(new ProcessBuilder(args), env, file);
		}
		return receiver.exec(args, env, file.getFile());
	}

	public static Process execCommandWithEnv(Runtime receiver, String cmd, String[] env) throws IOException {
		if (JNIUtils.USE_VFS) {
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			String[] words = cmd.trim().split("\\s+");
			// The command string is split the same way as in execCommand before the environment is
			// applied.
			return NativeProcess.startWithOptions(new ProcessBuilder(words), env, null);
		}
		return receiver.exec(cmd, env);
	}

	public static Process execCommandWithEnvDir(Runtime receiver, String cmd, String[] env, FPFile file) throws IOException {
		if (JNIUtils.USE_VFS) {
			if (!NativeProcess.isSupported()) {
				throw new IOException("Runtime.exec() wrapping is not enabled for app. Please contact support for runtime flag.");
			}
			String[] words = cmd.trim().split("\\s+");
			return NativeProcess.startWithOptions(new ProcessBuilder(words), env, file);
		}
		return receiver.exec(cmd, env, file.getFile());
	}
	
	public static ProcessBuilder setDirectory(ProcessBuilder receiver, FPFile fp) {
		// Unwraps to the plain File, so fp must not be null.
		return receiver.directory(fp.getFile());
	}

	public static Object wrapParcelableValue(Object v) {
		// Only Parcelable values pass through TransformHelpers.transformParcelable; anything else,
		// null included, is returned as is. writeValueWrapped, writeMessageToParcel and
		// sendMessage all route their values through here.
		if(v instanceof Parcelable)
			return TransformHelpers.transformParcelable((Parcelable) v);
		return v;
	}
	
	public static void writeValueWrapped(Parcel dest, Object v) {
		dest.writeValue(wrapParcelableValue(v));
	}
	
	public static void writeFileDescriptorWrapped(Parcel dest, FPFileDescriptor value) {
		// The parcel receives the wrapper's original descriptor.
		dest.writeFileDescriptor(value.getOrig());
	}
	
	public static ParcelFileDescriptor openParcelFd(FPFile file, int mode) throws FileNotFoundException {
		ParcelFileDescriptor retFileDescriptor = null;
		// A null file returns null without opening anything.
		if(file != null) {
			// Create a new file if file not found otherwise android throws error
			if ( ((mode & ParcelFileDescriptor.MODE_CREATE) != 0) ||
				 ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) ||
				 ((mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE) ) {
				if (!file.exists()) {
					try {
						if (!file.getParentFile().exists()) {
							if (!file.getParentFile().mkdirs()) {
								Logger.d(LOG_TAG, "ParcelFileDescriptor.open : not able to create directory : " + file.getParentFile());
							}
						}
						file.createNewFile();
					} catch (IOException e) {
						Logger.d(LOG_TAG, "IOException when creating a new file " + file);
						e.printStackTrace();
					}
				}
			}

			retFileDescriptor = ParcelFileDescriptor.open(file.getFile(), mode);

			String modeStr = null;
			// The two access bits choose the mode string kept with the path: read-only gives "r",
			// write-only "w", and read-write "rw".
			switch( mode & ParcelFileDescriptor.MODE_READ_WRITE )
			{
			case ParcelFileDescriptor.MODE_READ_ONLY:
			case 0: modeStr = "r"; break;
			case ParcelFileDescriptor.MODE_WRITE_ONLY: modeStr = "w"; break;
			case ParcelFileDescriptor.MODE_READ_WRITE: modeStr = "rw"; break;
			}

			// Append, create or truncate imply write access
			boolean append = ((ParcelFileDescriptor.MODE_APPEND & mode) != 0) ||
							 ((mode & ParcelFileDescriptor.MODE_CREATE) != 0) ||
							 ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0);

			if(modeStr == null && append) {
				modeStr = "rw";
			}
			// The canonical path is recorded, so later lookups by descriptor reopen the resolved
			// file; a path through a symbolic link is stored as its target.
			fdPathCache.putValue(retFileDescriptor.getFileDescriptor(), new String[]{file.getCanonicalPath(), modeStr});
		}
		return retFileDescriptor;
	}
	
	public static ParcelFileDescriptor openParcelFdWithListener(FPFile file,
			int mode,
			Handler handler,
			ParcelFileDescriptor.OnCloseListener listener) throws IOException {
		ParcelFileDescriptor retFileDescriptor = null;
		// Follows the same creation and recording steps as openParcelFd, with the handler and
		// close listener passed to the platform open.
		if(file != null) {
			// Create a new file if file not found otherwise android throws error
			if ( ((mode & ParcelFileDescriptor.MODE_CREATE) != 0) ||
					((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) ||
					((mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE) ) {
				if (!file.exists()) {
					try {
						if (!file.getParentFile().exists()) {
							if (!file.getParentFile().mkdirs()) {
								Logger.d(LOG_TAG, "ParcelFileDescriptor.open : not able to create directory : " + file.getParentFile());
							}
						}
						file.createNewFile();
					} catch (IOException e) {
						Logger.d(LOG_TAG, "IOException when creating a new file " + file);
						e.printStackTrace();
					}
				}
			}

			retFileDescriptor = ParcelFileDescriptor.open(file.getFile(), mode, handler, listener);

			String modeStr = null;
			switch( mode & ParcelFileDescriptor.MODE_READ_WRITE )
			{
			case ParcelFileDescriptor.MODE_READ_ONLY:
			case 0: modeStr = "r"; break;
			case ParcelFileDescriptor.MODE_WRITE_ONLY: modeStr = "w"; break;
			case ParcelFileDescriptor.MODE_READ_WRITE: modeStr = "rw"; break;
			}

			// Append, create or truncate imply write access
			boolean append = ((ParcelFileDescriptor.MODE_APPEND & mode) != 0) ||
					((mode & ParcelFileDescriptor.MODE_CREATE) != 0) ||
					((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0);

			if(modeStr == null && append) {
				modeStr = "rw";
			}
			fdPathCache.putValue(retFileDescriptor.getFileDescriptor(), new String[]{file.getCanonicalPath(), modeStr});
		}
		return retFileDescriptor;
	}
	
	public static void addSubValue(Entity receiver, Uri uri, ContentValues values) {
		// The sub-value is stored under the rewritten URI, and getSubValues maps it back.
		receiver.addSubValue(UriRewriter.rewriteUriDefault(uri), values);
	}
	
	public static ArrayList<Entity.NamedContentValues> getSubValues(Entity receiver) {
		ArrayList<Entity.NamedContentValues> subValues = receiver.getSubValues();
		// Replaces each entry in the returned list with a copy whose URI is mapped by
		// rewriteFileUri. The values object is shared, not copied.
		for(int i=0; i<subValues.size(); i++) {
			Entity.NamedContentValues nc = subValues.get(i);
			subValues.set(i, new Entity.NamedContentValues(UriRewriter.rewriteFileUri(nc.uri), nc.values));
		}
		return subValues;
	}
	
	public static Bitmap decodeBitmapWrapped(FPFileDescriptor descriptor) {
		try {
			// Returns null after logging on an IOException. The stream is not closed here.
			return BitmapFactory.decodeStream(descriptor.openInputStream(true));
		} catch(IOException e) {
			Logger.printStackTrace(e);
			return null;
		}
	}
	
	public static Bitmap decodeBitmapWrappedRegion(FPFileDescriptor descriptor, Rect outPadding, BitmapFactory.Options opts) {
		try {
			// Options and padding go to BitmapFactory unchanged, and an IOException gives null
			// after logging.
			return BitmapFactory.decodeStream(descriptor.openInputStream(true), outPadding, opts);
		} catch(IOException e) {
			Logger.printStackTrace(e);
			return null;
		}
	}
	
	public static void setImageUri(ImageView v, Uri uri) {
		// A null URI clears the image, and file URIs are decoded by path here. With USE_VFS the
		// view loads the rewritten URI itself; otherwise the bitmap is decoded through
		// openInputStream. A decode failure clears the image after logging.
		if(uri == null) {
			v.setImageURI(null);
		} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			v.setImageBitmap(decodeBitmapFile(uri.getPath()));
		} else if (JNIUtils.USE_VFS) {
			v.setImageURI(UriRewriter.rewriteUriDefault(uri));
		} else {
			try {
				v.setImageBitmap(decodeBitmapUri(uri));
			} catch (IOException e) {
				Logger.e(LOG_TAG, "Failed to decode uri: " + uri, e);
				v.setImageBitmap(null);
			}
		}
	}
	
	public static Bitmap getBitmapFromMediaStore(ContentResolver cr, Uri uri) throws FileNotFoundException, IOException {
		// A null URI is rejected at once with NullPointerException.
		if(uri == null)
			throw new NullPointerException("uri is null");
		// With USE_VFS, MediaStore decodes the image, and only non-file URIs are rewritten.
		// Without it, the local decoders are used, so a missing file gives null rather than an
		// exception.
		if(JNIUtils.USE_VFS) {
			if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				return MediaStore.Images.Media.getBitmap(cr, uri);
			} else {
				return MediaStore.Images.Media.getBitmap(cr, UriRewriter.rewriteUriDefault(uri));
			}
		} else {
			if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				return decodeBitmapFile(uri.getPath());
			} else {
				return decodeBitmapUri(uri);
			}
		}
	}
	
	public static void assignContactUri(QuickContactBadge receiver, Uri uri) {
		// The badge is bound to the rewritten contact URI.
		receiver.assignContactUri(UriRewriter.rewriteUriDefault(uri));
	}
	
	public static void setRetrieverDataSource(MediaMetadataRetriever mediaMetadataRetriever, FPFileDescriptor fpfd, long offset, long length) {
		// The player and retriever receive the wrapper's original descriptor with the caller's
		// offset and length.
		mediaMetadataRetriever.setDataSource(fpfd.getOrig(), offset, length);
	}
	
	public static void setPlayerDataSource(MediaPlayer mediaPlayer, FPFileDescriptor fpfd, long offset, long length) throws IOException {
		mediaPlayer.setDataSource(fpfd.getOrig(), offset, length);
	}
	
	public static Resources getResourcesForApp(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
		// Resource lookups for another package use its resolved name.
		return pm.getResourcesForApplication(UriRewriter.resolveResourceAuthority(packageName));
	}
	
	/**
	 * Package prefix that getSharedPreferencesWrapped compares the preference implementation's
	 * package against.
	 */
	private static final String androidAppPackage = "android.app";
	public static ComponentName toPrimaryComponent(ComponentName component) {
		if(component == null)
			return null;
		// Drops a trailing "FPAlias" from the class name, so "com.x.MainActivityFPAlias" becomes
		// "com.x.MainActivity", then resolves the package. A null component gives null.
		if(component.getClassName().endsWith("FPAlias"))
			component = new ComponentName(component.getPackageName(), component.getClassName().substring(0, component.getClassName().length() - "FPAlias".length()));
		return new ComponentName(UriRewriter.resolveResourceAuthority(component.getPackageName()), component.getClassName());
	}
	
	public static ComponentName toOriginalComponent(ComponentName component) {
		if(component == null)
			return null;
		// Only the package is mapped back; the class name is kept.
		return new ComponentName(UriRewriter.toOriginalNameSafe(component.getPackageName()), component.getClassName());
	}

	public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags) throws Exception {
		// The package is resolved before the lookup, and the result is unwrapped; any failure
		// propagates as a generic Exception.
		return (ApplicationInfo) TransformHelpers.unwrapItemInfo(
				pm.getApplicationInfo(UriRewriter.resolveResourceAuthority(packageName), flags));
	}
	public static ApplicationInfo getAppInfo(Context ctx) {
		// The context's own application info is unwrapped the same way as looked-up infos.
		return (ApplicationInfo) TransformHelpers.unwrapItemInfo(ctx.getApplicationInfo());
	}
	public static int getApplicationEnabledSetting(PackageManager pm, String packageName) throws Exception {
		return pm.getApplicationEnabledSetting(UriRewriter.resolveResourceAuthority(packageName));
	}
	public static Drawable getApplicationIcon(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
		return pm.getApplicationIcon(UriRewriter.resolveResourceAuthority(packageName));
	}
	
	public static Drawable createDrawableFromFile(String path) {
		Drawable dr = null;
		try {
			dr = Drawable.createFromStream(new FPFileInputStream(path), null);
		} catch (FileNotFoundException e) {
		}
		return dr;
	}
	
	public static String getInstallerPackage(PackageManager pm, String packageName) {
		// Both directions are mapped: the query uses the resolved name, and the installer name is
		// mapped back to its original form.
		return UriRewriter.toOriginalNameSafe(pm.getInstallerPackageName(UriRewriter.resolveResourceAuthority(packageName)));
	}

	public static int getComponentEnabledSetting(PackageManager pm, ComponentName component) {
		// Reads the state of the primary component even when the alias name is given.
		return pm.getComponentEnabledSetting(toPrimaryComponent(component));
	}

	public static void setComponentEnabledSetting(PackageManager pm, ComponentName component, int newState, int flags) {
		// The same state goes to the primary component and then to the class name + "FPAlias" in
		// the resolved package. An IllegalArgumentException from the alias call is logged and
		// ignored.
		pm.setComponentEnabledSetting(toPrimaryComponent(component), newState, flags);
		try {
			pm.setComponentEnabledSetting(new ComponentName(UriRewriter.resolveResourceAuthority(component.getPackageName()), component.getClassName() + "FPAlias"), newState, flags);
		} catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	public static ActivityInfo getReceiverInfo(PackageManager pm, ComponentName component, int flags) throws PackageManager.NameNotFoundException {
		// Receiver, activity and service lookups go through toPrimaryComponent, so an alias name
		// reaches the primary component, and the info is then unwrapped.
		return (ActivityInfo) TransformHelpers.unwrapItemInfo(pm.getReceiverInfo(toPrimaryComponent(component), flags));
	}
	
	public static ActivityInfo getActivityInfo(PackageManager pm, ComponentName component, int flags) throws PackageManager.NameNotFoundException {
		return (ActivityInfo) TransformHelpers.unwrapItemInfo(pm.getActivityInfo(toPrimaryComponent(component), flags));
	}

	public static String[] getPackagesForUid(PackageManager pm, int uid) {
		String[] packages = pm.getPackagesForUid(uid);
		if(packages == null)
			return null;
		ArrayList<String> accessiblePackages = new ArrayList<String>();
		for(int i=0; i<packages.length; i++) {
			// Drops packages that UriRewriter.isAccessible rejects and maps the rest to original
			// names. An empty result becomes null, matching the platform's null for an unknown
			// uid.
			if(UriRewriter.isAccessible(packages[i])) {
				accessiblePackages.add(UriRewriter.toOriginalNameSafe(packages[i]));
			}
		}
		if(accessiblePackages.size() == 0)
			return null;
		return accessiblePackages.toArray(new String[accessiblePackages.size()]);
	}
	
	public static int getResourceIdentifier(Resources res, String name, String defType, String defPackage) {
		// The first lookup qualifies the name with the original package. If that is "orig", then
		// "@string/title" becomes "@orig:string/title", a bare "title" becomes "orig:title", and
		// an already qualified "pkg:string/x" is kept. A result of 0 retries with the name as
		// given.
		int id = res.getIdentifier(
			name.startsWith("@") && !name.contains(":") ?
			"@" + UriRewriter.toOriginalNameSafe(defPackage) + ":" + name.substring(1) :
			name.contains(":") ?
			name :
			UriRewriter.toOriginalNameSafe(defPackage) + ":" +
			name,
			defType,
			UriRewriter.resolveResourceAuthority(defPackage)
		);
		if(id > 0)
			return id;
		else
			return res.getIdentifier(
				name,
				defType,
				UriRewriter.resolveResourceAuthority(defPackage)
			);
	}
	 
	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		if(procInfos != null) {
			for(ActivityManager.RunningAppProcessInfo ai: procInfos) {
				// Each process name is mapped back in place on the platform's objects; the list is
				// neither filtered nor copied.
				ai.processName = UriRewriter.toOriginalNameSafe(ai.processName);
			}
		}
		return procInfos;
	}
	
	public static void killBackgroundProcesses(ActivityManager am, String packageName) {
		am.killBackgroundProcesses(UriRewriter.resolveResourceAuthority(packageName));
	}
	
	public static List<ActivityManager.RunningTaskInfo> getRunningTasks(ActivityManager am, int maxTasks) {
		// Asks for every task rather than maxTasks, because tasks failing
		// FPIntent.checkPackageName are dropped. Collection stops once the accepted list reaches
		// maxTasks.
		List<ActivityManager.RunningTaskInfo> tis = am.getRunningTasks(Integer.MAX_VALUE);
		List<ActivityManager.RunningTaskInfo> fpTis = new ArrayList<ActivityManager.RunningTaskInfo>();
		PackageManager pm = LockSmithWrapper.instance.getPackageManager();
		if(tis != null && tis.size() > 0) {
			for(ActivityManager.RunningTaskInfo ti: tis) {
				// If a locksmith or trampoline activity is on top, report the base activity instead
				if(ti.topActivity != null && FPIntent.checkPackageName(pm, ti.topActivity.getPackageName())) {
					// A top activity from the locksmith package, or the trampoline activity, is
					// replaced by the base activity, and the activity count drops by one (3
					// becomes 2).
					if(ti.topActivity.getPackageName().equals("com.valmelix.locksmith") ||
							ti.topActivity.getClassName().equals(FPTrampolineActivity.class.getName())) {
						ti.topActivity = ti.baseActivity;
						ti.numActivities--;
					}
					// If locksmith activity is the base activity, then make that as top activity
					if(ti.baseActivity != null && ti.baseActivity.getPackageName().equals("com.valmelix.locksmith")) {
						ti.baseActivity = ti.topActivity;
						ti.numActivities -= ti.numActivities > 2 ? 2 : 1;
					}
					// Both components are reported with original package names.
					ti.baseActivity = toOriginalComponent(ti.baseActivity);
					ti.topActivity = toOriginalComponent(ti.topActivity);
					fpTis.add(ti);
				}
				if(fpTis.size() == maxTasks)
					break;
			}
		}
		return fpTis;
	}
	
	public static int addAppTask(ActivityManager am, Activity activity, Intent intent, ActivityManager.TaskDescription description, Bitmap thumbnail) {
			// The intent is made parcelable before it is stored in the task.
			return am.addAppTask(activity, FPIntent.makeParcelable(intent), description, thumbnail);		
	}

	public static FPFile getCacheFileBaseDir() {
		// The folder is created through toAppFile if it is missing.
		File cacheBaseDir = CacheManager.getCacheFileBaseDir();
		return StaticWrappers.toAppFile(cacheBaseDir);		
	}
	
	public static boolean isProviderAccessible(String authority) {
		// An authority is accessible if its mapped provider is signed with the same certificates
		// as "com.valmelix.locksmith" (checkSignatures is non-negative only for a match). It is
		// also accessible if it is a contacts or calendar authority with that feature enabled, or
		// if UriRewriter.isAllowedPackage accepts it.
		if(!providerAccessCache.containsKey(authority)) {
			PackageManager pm = LockSmithWrapper.instance.getPackageManager();
			ProviderInfo pi = pm.resolveContentProvider(UriRewriter.mapProviderAuthority(authority), 0);
			// Only inner app content providers are handled
			if(pi == null)
				return false;
			boolean accessible = pm.checkSignatures(
					"com.valmelix.locksmith", pi.packageName) >= 0 ||
					(UriRewriter.contactsEnabled && UriRewriter.isContactsAuthority(authority)) ||
					(UriRewriter.calendarEnabled && UriRewriter.isCalendarAuthority(authority)) ||
					UriRewriter.isAllowedPackage(authority);
			providerAccessCache.put(authority, accessible);
			return accessible;
		}
		return providerAccessCache.get(authority);
	}
	
	public static void setFilePermissions(File file,
    		boolean setReadable,
    		boolean readable,
    		boolean setWritable,
    		boolean writable,
    		boolean setExecutable,
    		boolean executable
    		) {
		// Each setter gets (flag, ownerOnly), with ownerOnly as the inverse of the world flag. So
		// readable true applies the read flag to everyone, while false applies it to the owner
		// only: (true, false) sets owner read alone. Only a failed write change is logged.
		file.setReadable(setReadable, !readable);
        if (!file.setWritable(setWritable, !writable)) {
        	Logger.d(LOG_TAG, "Unable to set the worldWritable property");
        }
		file.setExecutable(setExecutable, !executable);
	}
	
	public static int checkPermissionWrapped(PackageManager pm, String permission, String packageName) {
		// The mapped permission name is checked first. Only a PERMISSION_DENIED result retries
		// with the name as given, both times against the resolved package.
		int permResult = pm.checkPermission(UriRewriter.mapPackageName(permission),
				UriRewriter.resolveResourceAuthority(packageName));
		if(PackageManager.PERMISSION_DENIED == permResult) {
			permResult = pm.checkPermission(permission,
					UriRewriter.resolveResourceAuthority(packageName));
		}
		return permResult;
	}
	
	public static ServiceInfo getServiceInfo(PackageManager pm, ComponentName component, int flags) throws PackageManager.NameNotFoundException {
		return (ServiceInfo) TransformHelpers.unwrapItemInfo(pm.getServiceInfo(toPrimaryComponent(component), flags));
	}

	public static boolean isPermissionRevokedByPolicy(PackageManager pm, String permission, String packageName) throws PackageManager.NameNotFoundException{
		// The permission name is passed unmapped; only the package is resolved.
		return pm.isPermissionRevokedByPolicy(permission, UriRewriter.resolveResourceAuthority(packageName));
	}
	
	public static StorageStats queryStatsForPackage(StorageStatsManager receiver, UUID storageUuid, String packageName, UserHandle user) throws PackageManager.NameNotFoundException, IOException {
		// Storage stats are queried for the resolved package name.
		return receiver.queryStatsForPackage(storageUuid, UriRewriter.resolveResourceAuthority(packageName), user);
	}
	
	public static void notifyWithSound(NotificationManager notificationManager, int id, Notification notification) {
		// The notification is changed in place, so its sound field keeps the rewritten URI after
		// the call.
		notification.sound = UriRewriter.rewriteUriDefault(notification.sound);
		notificationManager.notify(id, notification);		
	}

	public static void notifyTaggedWithSound(NotificationManager notificationManager, String tag, int id, Notification notification) {
		notification.sound = UriRewriter.rewriteUriDefault(notification.sound);
		notificationManager.notify(tag, id, notification);
	}

	public static HttpResponseCache installHttpCache(FPFile dir, long maxSize) throws IOException {
		// Refused with IOException unless USE_VFS is on; then the cache is installed in the plain
		// directory.
		if(!JNIUtils.USE_VFS)
			throw new IOException("HttpResponseCache.install disabled");
		return HttpResponseCache.install(dir.getFile(), maxSize);
	}
	
	public static PrintJob print(PrintManager receiver, String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		// Printing never starts: a null manager throws, and otherwise null is returned in place of
		// a PrintJob. Posting the long toast with the translated "print_not_supported" text to the
		// main looper lets it show even when this is called off the main thread.
		if (receiver == null) {
			throw new NullPointerException();
		}
		Logger.w(LOG_TAG, "PrintManager print called, not supported");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LockSmithWrapper.instance, LockSmithWrapper.translateString("print_not_supported"), Toast.LENGTH_LONG).show();
			}
		});
		return null;
    }

	public static void writeMessageToParcel(Message msg, Parcel dest, int flags) {
		// The message's obj is replaced in place before the message writes itself.
		msg.obj = wrapParcelableValue(msg.obj);
		msg.writeToParcel(dest, flags);
	}
	
	public static void writeStringWrapped(Parcel dest, String val) {
		// Only a string equal to the app's original package name is swapped for the resolved one
		// on write. readStringWrapped reverses the swap, so a parcel round trip gives back the
		// original name while the parcel itself holds the resolved one.
		if(val != null) {
			String packageName = LockSmithWrapper.packageInfo.packageName;
			if(val.equals(UriRewriter.toOriginalNameSafe(packageName))) {
				val = UriRewriter.resolveResourceAuthority(packageName);
			}
		}
		dest.writeString(val);
	}
	
	public static String readStringWrapped(Parcel src) {
		String target = src.readString();
		if(target != null) {
			String packageName = LockSmithWrapper.packageInfo.packageName;
			// Only an exact match of the resolved name is mapped back; other strings come back as
			// read.
			if(target.equals(UriRewriter.resolveResourceAuthority(packageName))) {
				target = UriRewriter.toOriginalNameSafe(packageName);
			}
		}
		return target;
	}
	
	public static void sendMessage(Messenger receiver, Message message) throws RemoteException {
		// obj is transformed in place before sending, so the caller's message keeps the
		// transformed value.
		message.obj = wrapParcelableValue(message.obj);
		receiver.send(message);
	}
	
	public static void loadLibrary(String libName) {
		JNIUtils.loadLibraryWrapper(libName);
	}
	
	public static void loadLibraryByName(String libName) {
		JNIUtils.loadWrapper(libName);
	}
	
	public static List<RestrictionEntry> getManifestRestrictions(RestrictionsManager receiver, String pkg) {
		// A request for the original package name is redirected to the real package name; any
		// other package is queried as given, and pkg must not be null.
		String origPackage = UriRewriter.toOriginalNameSafe(LockSmithWrapper.getPackageName());
		if(pkg.equals(origPackage))
			pkg = LockSmithWrapper.getPackageName();
		return receiver.getManifestRestrictions(pkg);
	}
	public static Bundle getApplicationRestrictions(UserManager userManager, String pkg) {
		// Uses the same original-to-real redirection as getManifestRestrictions before the
		// restrictions are read.
		String origPackage = UriRewriter.toOriginalNameSafe(LockSmithWrapper.getPackageName());
		if(pkg.equals(origPackage))
			pkg = LockSmithWrapper.getPackageName();
		return userManager.getApplicationRestrictions(pkg);
	}
	public static void _5_writeToParcel_0(Parcelable parcelable, Parcel dest, int flags) {
		// A Message has its obj transformed first through writeMessageToParcel; every other
		// parcelable writes itself unchanged.
		if(parcelable instanceof Message) {
			writeMessageToParcel((Message) parcelable, dest, flags);
		} else {
			parcelable.writeToParcel(dest, flags);
		}
	}
	
	public static boolean isDisabled() {
		// Always reports false.
		return false;
	}
}
