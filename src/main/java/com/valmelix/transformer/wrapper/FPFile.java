package com.valmelix.transformer.wrapper;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathResolver.FileState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An abstraction of File. <br>
 * <br>
 * FPFile provides an interface to a file on the host system. An instance of
 * FPFile consists of <br>
 * <ul>
 * <li>A <b>path</b>, which is either a directory or a file, possibly inside a
 * "jail" reserved for the current application. The path may be absolute
 * (leading "/") or relative to the current directory.</li>
 * <li>A <b>state</b> (e.g. {@link FileState#FAKE_EMPTY}), describing where the
 * file lies relative to the jail and which operations are allowed on it.</li>
 * <li><b>original path</b> that points to the location of the file on the host
 * file system.</li>
 * <li><b>path for external processes</b>.</li>
 * <li><b>canonical path</b> that is a resolved reference to the file.</li>
 * <li><b>absolute path</b> of the file.</li>
 * </ul>
 */
public class FPFile implements Serializable, Comparable<FPFile> {
    static {
        // Runs once when the class loads, so the resolver is set up before any constructor calls
        // PathResolver.resolve or fromFile.
        PathResolver.initialize();
    }

    private static final long serialVersionUID = 1L;

    private FileState state;

    /**
     * The class name used for log messages.
     */
    public static final String LOG_TAG = "FPFile";

    /**
     * The VM independent separator character.
     */
    public static final char separatorChar = File.separatorChar;

    /**
     * The VM independent separator.
     */
    public static final String separator = File.separator;

    /**
     * The VM independent sub-path separator character.
     */
    public static final char pathSeparatorChar = File.pathSeparatorChar;

    /**
     * The VM independent sub-path separator.
     */
    public static final String pathSeparator = File.pathSeparator;


    /**
     * Path of the file, possibly a reference to the internal sandbox.
     */
    private String path;

    /**
     * Resolved file on the host filesystem.
     */
    private File orig;

    /**
     * Path of the file that can be exposed to an external application.
     */
    private String externalPath;

    /** Path of the application's sandbox as seen from the outside. */
    private File jail;

    /** Absolute path of the file as seen from the outside. */
    private String absPath;

    /** Possibly imperfect equivalent to {@link #getCanonicalPath}. */
    private String pseudoCanonical;

    /** {@code true} if the data in the file needs to be encrypted before writing it
     * to the host file system.
     */
    private boolean encrypt;


    /** Cached result of {@link #exists()} for regular files, or {@code null} if not known yet. */
    private Boolean exists;

    /**
     * Creates an instance by processing {@code pathname} through
     * {@link PathResolver#resolve}.
     * @param pathname Basis for resolving.
     */
    public FPFile(String pathname) {
        init(PathResolver.resolve(pathname));
    }


    /**
     * Creates an instance by processing {@code file} through
     * {@link PathResolver#fromFile(File)}.
     */
    public FPFile(File file) {
        init(PathResolver.fromFile(file));
    }

    /**
     * Creates an instance for a file with {@code child} parent a path represented by {@code parent}.
     * @param parent The directory or file path to join with {@code child}.
     * @param child link to child file or directory.
     */
    public FPFile(FPFile parent, String child) {
        // A null parent is passed on as null, and the String constructor then resolves the child
        // alone.
        this(parent == null ? null : parent.getPath(), child);
    }

    /**
     * Creates an instance for a file with {@code child} parent {@code parent}.
     * @param parent The directory or file path to join with {@code child}.
     * @param child link to child file or directory.
     */
    public FPFile(String parent, String child) {
        // A null child always throws, even when parent is set; a null parent alone is allowed.
        if(child == null) {
            throw new NullPointerException();
        }
        // An empty or null parent must not be joined, or a relative child would become absolute:
        // ("", "a") resolves "a", not "/a".
        if(parent == null || parent.length() == 0) {
            init(PathResolver.resolve(child));
        } else if(child.length() == 0) {
            init(PathResolver.resolve(parent));
        } else {
            // For example, ("dir", "f.txt") resolves "dir/f.txt" where the separator is '/'.
            init(PathResolver.resolve(parent + separator + child));
        }
    }


    /**
     * Convert file {@link java.net.URI} to a new File.
     * @param newUri a file uri
     */
    public FPFile(URI newUri) {
        // new File(URI) throws IllegalArgumentException unless the URI is an absolute,
        // hierarchical "file" URI, so the resolver always gets an absolute path here.
        this(new File(newUri).getAbsolutePath());
    }



    /**
     * Initialize all constant variables described in {@link FPFile}.
     * @param resolved an object resolving the file path to what it will express.
     */
    public void init(PathResolver.ResolvedPath resolved) {
        // Replaces every resolved field; null orig and jail stay null. The cached exists flag is
        // left as it is.
        path = resolved.path;
        absPath = resolved.absPath;
        pseudoCanonical = resolved.pseudoCanonical;
        state = resolved.state;
        orig = (resolved.orig == null) ? null : new File(resolved.orig);
        jail = (resolved.jail != null) ? new File(resolved.jail) : null;
        encrypt = resolved.encrypt;
        externalPath = resolved.externalPath;
    }


    /**
     * Tells whether the file is presented as an empty placeholder.
     * @return {@code true} if the state is {@link FileState#FAKE_EMPTY},
     *      {@code false} otherwise.
     */
    public boolean isFakeEmpty() {
        return state == FileState.FAKE_EMPTY;
    }

    /**
     * Tells whether the file is encrypted or not inside an app's sandbox.
     * @return {@code true} if the file data are encrypted before writing
     *      to the filesystem.
     */
    public boolean encrypted() {
        return encrypt;
    }

    public File getFile() {
        // OUTSIDE and FAKE_EMPTY files never hand out a host File, so callers get null for them.
        return state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY ? null : orig;
    }

    public String getExternalPath() {
        // For OUTSIDE and FAKE_EMPTY the caller's own path is returned instead of a host location.
        return state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY ? this.path : externalPath;
    }

    public String getExternalPathThrowIfOutside() throws FileNotFoundException {
        if(state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            // Same states as getExternalPath, but this fails instead of falling back to the
            // caller's path.
            throw new FileNotFoundException("Cannot find file: " + pseudoCanonical);
        }
        return externalPath;
    }


    /**
     * Create the jail directory if there is one and it does not exist yet.
     */
    private void ensureJail() {
        // Skipped under VFS. A failed mkdirs is only logged; later File calls then simply report
        // the file as missing.
        if(jail != null && !JNIUtils.USE_VFS && !jail.exists() && !jail.mkdirs()) {
            Logger.d(LOG_TAG, "Unable to create directory : " + jail);
        }
    }


    @Override
    public int compareTo(FPFile another) {
        // Orders by the path string as given, not by canonical path, so "a" and "./a" differ; this
        // matches equals.
        return path.compareTo(another.path);
    }

    /**
     * Returns {@code true} if the file exists and has read permission.
     * @return {@code true} if the file is valid and can be read,
     *         {@code false} otherwise.
     */
    public boolean canRead() {
        if (state == FileState.OUTSIDE) {
            return false;
        }
        if (state == FileState.FAKE_EMPTY) {
            // A FAKE_EMPTY placeholder is readable even though it has no host file behind it.
            return true;
        }
        // The jail is created before the existence check so a fresh jail does not make its own
        // contents look missing.
        ensureJail();
        if (!exists()) {
            return false;
        }
        return orig.canRead();
    }

    /**
     * Return {@code true} if the file exists and the application has write access to this file.
     * @return {@code true} if the file can be written,
     *         {@code false} otherwise.
     */
    public boolean canWrite() {
        // JAIL_PARENT can be read but is never writable, like OUTSIDE and FAKE_EMPTY.
        if (state == FileState.OUTSIDE || state == FileState.JAIL_PARENT || state == FileState.FAKE_EMPTY) {
            return false;
        }
        ensureJail();
        if (!exists()) {
            return false;
        }
        return orig.canWrite();
    }

    /**
     * Returns {@code true} if the file or directory can be executed, {@code false} otherwise.
     * @return {@code true} if the file or directory is executable,
     *         {@code false} otherwise.
     */
    public boolean canExecute() {
        if (state == FileState.OUTSIDE || state == FileState.JAIL_PARENT || state == FileState.FAKE_EMPTY) {
            return false;
        }
        ensureJail();
        if (!exists()) {
            return false;
        }
        return orig.canExecute();
    }

    /**
     * Returns whether the name of the file or directory starts with a dot.
     * @return {@code true} if the file is hidden, {@code false} otherwise.
     */
    public boolean isHidden() {
        // Decided by the name only. An empty name, such as for a trailing separator, is never
        // hidden.
        return getName().startsWith(".");
    }

    /**
     * Sets the flag that exists() returns for existing regular files; only renameTo clears it
     * again.
     */
    protected void setExists(boolean b) {
        exists = b;
    }

    /**
     * Returns {@code true} if the file exists in the filesystem.
     * @return {@code true} if this file exists, {@code false} otherwise.
     */
    public boolean exists() {
        if (state == FileState.OUTSIDE) {
            return false;
        }
        if (state == FileState.FAKE_EMPTY) {
            return true;
        }
        ensureJail();
        // Directories and missing paths skip the cache and ask the host on every call.
        if (!orig.isFile()) {
            return orig.exists();
        }
        // Checked before the cache, so a file deleted on the host reports false even if true was
        // cached.
        if (!orig.exists()) {
            return false;
        }
        if (exists != null) {
            return exists;
        }
        try {
            // Check the head of the file first; if that is not conclusive,
            // the file must be openable through the encrypting wrapper.
            RandomAccessFile raf = new RandomAccessFile(orig.getPath(), "r");
            // The probe reads the file head through this channel; it is closed again before the
            // wrapper opens the file.
            FileChannel fc = raf.getChannel();

            boolean probable;
            try {
                probable = EncryptedFile.isProbableDatabase(fc, encrypt);
            } catch (IOException e) {
                // A failed probe still closes the file; the catch below then caches false.
                raf.close();
                throw e;
            }
            // A positive probe returns without caching, so the next call probes again.
            if(probable) {
                fc.close();
                raf.close();
                return true;
            }

            // Close all file descriptors to avoid leaking those
            fc.close();
            raf.close();

            // Try to open the file for reading
            new EncryptedRandomAccessFile(this, "r").close();
        } catch (IOException e) {
            // Any failure to open or probe caches false until setExists or renameTo changes it.
            return exists = false;
        }
        // Only a successful open through the wrapper caches true.
        return exists = true;
    }


    /**
     * Returns {@code true} if the path name represents a directory.
     * @return {@code true} if this file is a directory,
     *         {@code false} otherwise.
     */
    public boolean isDirectory() {
        // A FAKE_EMPTY placeholder is never a directory, only a file.
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return false;
        }
        ensureJail();
        return orig.isDirectory();
    }

    /**
     * Returns {@code true} if it is a file.
     * @return {@code true} if this file is a file,
     *         {@code false} otherwise.
     */
    public boolean isFile() {
        if(state == FileState.OUTSIDE) {
            return false;
        }
        if(state == FileState.FAKE_EMPTY) {
            // A FAKE_EMPTY placeholder counts as an existing regular file of length 0.
            return true;
        }
        ensureJail();
        if (!exists()) {
            return false;
        }
        return orig.isFile();
    }

    /**
     * Returns the size of the file in bytes.
     * @return the size of the file in bytes or 0L if the file does not exist
     *         or is not a regular file.
     */
    public long length() {
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return 0L;
        }
        ensureJail();
        // Directories and missing paths report 0 without opening anything.
        if(!orig.isFile()) {
            return 0;
        }
        try {
            // The size comes from the wrapper rather than orig.length(), so it is the length that
            // wrapper streams expose.
            try (EncryptedRandomAccessFile efile = new EncryptedRandomAccessFile(this, "r")) {
                return efile.length();
            }
        } catch (FileNotFoundException e) {
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns the time this file was last modified in milliseconds since
     * January 1, 1970.
     * @return the time this file was last modified, measured in milliseconds
     *         since January 1, 1970, or 0L if the file does not exist.
     */
    public long lastModified() {
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return 0;
        }
        ensureJail();
        if (!exists()) {
            return 0;
        }
        return orig.lastModified();
    }

    /**
     * Sets the time this file was last modified, measured in milliseconds
     * since January 1, 1970.
     * @param time
     *            New last modification time for the file.
     * @return {@code true} if this file was modified successfully,
     *         {@code false} otherwise.
     */
    public boolean setLastModified(long time) {
        // Only INSIDE files can be changed; the jail directory itself is refused.
        if (state != FileState.INSIDE) {
            return false;
        }
        if (!exists()) {
            return false;
        }
        return orig.setLastModified(time);
    }

    /**
     * Returns the number of bytes available on the filesystem containing this
     * file.
     * @return the number of bytes available or 0L if the receiver does not
     *         represent a valid file path in the filesystem.
     */
    public long getUsableSpace() {
        // No ensureJail or existence check: JAIL, JAIL_PARENT and INSIDE all report the host
        // filesystem figures.
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return 0;
        } else {
            return orig.getUsableSpace();
        }
    }

    /**
     * Returns the total number of bytes that the filesystem containing this
     * file is capable to store.
     * @return The total number of bytes of this file within the filesystem.
     */
    public long getTotalSpace() {
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return 0;
        } else {
            return orig.getTotalSpace();
        }
    }

    /**
     * Returns the number of unallocated bytes on the filesystem containing
     * this file.
     * @return The number of unallocated bytes or 0L if the receiver does not
     *         represent a valid file path in the filesystem.
     */
    public long getFreeSpace() {
        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return 0;
        } else {
            return orig.getFreeSpace();
        }
    }

    /**
     * Marks this file as read-only.
     * @return {@code true} if operation is successful, {@code false} otherwise.
     */
    public boolean setReadOnly() {
        if (state != FileState.INSIDE) {
            return false;
        }
        // Asks the host directly instead of exists(), so the cache and the head probe play no
        // part.
        if (!orig.exists()) {
            return false;
        }
        return orig.setReadOnly();
    }


    /**
     * A convenience method to set the owner's read permission for this file.
     * @param readable
     *            Indicates whether this file is readable.
     * @return {@code true} if operation is successful, {@code false} otherwise.
     */
    public boolean setReadable(boolean readable) {
        // ownerOnly defaults to true, as in java.io.File.
        return setReadable(readable, true);
    }

    /**
     * A convenience method to set the owner's write permission for this file.
     * @param writable Indicates whether this file is writable.
     * @return {@code true} if operation is successful, {@code false} otherwise.
     */
    public boolean setWritable(boolean writable) {
        return setWritable(writable, true);
    }

    /**
     * Sets the read permission for this file, and optionally, for everybody.
     * @param readable Indicates whether this file is readable.
     * @param ownerOnly Indicates whether the permission will apply to all or
     *                  only to owner.
     * @return <code>true</code> if and only if the operation succeeded.
     */
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        if (state != FileState.INSIDE) {
            return false;
        }
        if (!orig.exists()) {
            return false;
        }
        return orig.setReadable(readable, ownerOnly);
    }

    /**
     * Sets the write permission for this file, and optionally, for everybody.
     * @param writable Indicates whether this file is writable.
     * @param ownerOnly Indicates whether the permission will apply to all or
     *                  only to owner.
     * @return <code>true</code> if and only if the operation succeeded.
     */
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        if (state != FileState.INSIDE) {
            return false;
        }
        if (!orig.exists()) {
            return false;
        }
        return orig.setWritable(writable, ownerOnly);
    }

    /**
     * A convenience method to set the owner's execute permission for this file.
     * @param executable
     *            Indicates whether this file is executable.
     * @return {@code true} if operation is successful, {@code false} otherwise.
     */
    public boolean setExecutable(boolean executable) {
        return setExecutable(executable, true);
    }

    /**
     * Sets the execute permission for this file, and optionally, for everybody.
     * @param executable
     *            Indicates whether this file is executable.
     * @param ownerOnly
     *            Indicates whether the permission will apply to all or only to
     *            owner.
     * @return <code>true</code> if and only if the operation succeeded.
     */
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        if (state != FileState.INSIDE) {
            return false;
        }
        if (!orig.exists()) {
            return false;
        }
        return orig.setExecutable(executable, ownerOnly);
    }



    /**
     * Create a new empty file with the pathname specified by this File.
     * @return {@code true} if the file is created, {@code false} if the file already exists.
     * @throws IOException if an error occurs.
     */
    public boolean createNewFile() throws IOException {
        // The jail is created even when the call then fails below.
        ensureJail();

        // An empty path is an error, as in java.io.File.
        if(path.length() == 0) {
            throw new IOException();
        }

        if (state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            throw new IOException();
        }
        // JAIL and JAIL_PARENT are reported as already present rather than as an error.
        if (state != FileState.INSIDE) {
            return false;
        }

        try {
            if(orig.createNewFile()) {
                // Let the wrapper set up the new file
                new EncryptedRandomAccessFile(this, "rw").close();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // Logged with both host and caller paths, then rethrown unchanged.
            Logger.d(LOG_TAG, "Can't create: " + orig + "; "+path+"  "+e.getMessage());
            throw e;
        }
    }



    /**
     * Creates an empty temporary file in the given directory using the given
     * prefix and suffix as part of the file name.
     * @param prefix Prefix to the temporary file name.
     * @param suffix Suffix to the temporary file name.
     * @param directory The location to which the temporary file is to be
     *                  written, or null to use the default location for
     *                  temporary files.
     * @return The temporary file.
     * @throws IOException
     *             An error occurred when writing to the file.
     */
    public static FPFile createTempFile(String prefix, String suffix, FPFile directory) throws IOException {
        if(directory == null) {
            // Get the default temp directory
            String tmpDir = System.getProperty("java.io.tmpdir");
            if(tmpDir == null) {
                // With no temp property, the current directory is resolved instead.
                tmpDir = ".";
            } else {
                // Every occurrence of the package name in the temp path is replaced by the
                // effective package name before resolving.
                tmpDir = tmpDir.replace(LockSmithWrapper.appContext.getPackageName(),
                    StaticWrappers.getEffectivePackageName(LockSmithWrapper.appContext));
            }
            FPFile temp = new FPFile(tmpDir);
            // Created only if missing on the host; a failed mkdir is logged and
            // File.createTempFile then fails below.
            if((temp.orig != null) && !temp.orig.exists()) {
                if (!temp.mkdir()) {
                    Logger.w(LOG_TAG, "Can't create: " + temp.orig);
                }
            }
            directory = temp;
        }

        // Only the jail or a directory inside it may hold temp files; any other state throws.
        if(directory.state != FileState.JAIL && directory.state != FileState.INSIDE) {
            throw new IOException();
        }

        FPFile output;

        // Under VFS the host name is left as is; otherwise files in encrypted directories get
        // "._ac", which list() strips. Prefix "img" with null suffix gives "img<random>.tmp._ac",
        // listed as "img<random>.tmp".
        if(JNIUtils.USE_VFS) {
            File f = File.createTempFile(prefix, suffix == null ? ".tmp" : suffix, directory.orig);
            // Re-resolved from the host path, so the result carries the state of that location.
            output = new FPFile(f.getPath());
        } else {
            output = new FPFile(File.createTempFile(prefix,
                (suffix == null ? ".tmp" : suffix) + (directory.encrypt ? "._ac" : ""), directory.orig));
        }

        // Let the wrapper set up the new file
        new EncryptedRandomAccessFile(output, "rw").close();

        return output;
    }

    /**
     * Creates an empty temporary file in the default temp-file directory using
     * the given prefix and suffix as part of the file name.
     * @param prefix Prefix to the temporary file name.
     * @param suffix Suffix to the temporary file name.
     * @return The temporary file.
     * @throws IOException
     *             An error occurred when writing to the file.
     */
    public static FPFile createTempFile(String prefix, String suffix) throws IOException {
        return FPFile.createTempFile(prefix, suffix, null);
    }

    /**
     * Returns the name of the file or directory represented by this file.
     * @return this file's name or an empty string if there is no name part in
     * the file's path.
     */
    public String getName() {
        // "/a/b.txt" gives "b.txt", "/a/" gives "" and "b.txt" gives itself.
        int separatorIndex = path.lastIndexOf(separatorChar);
        return (separatorIndex < 0) ? path : path.substring(separatorIndex + 1);
    }

    /**
     * Deletes the file or directory denoted by this file. If this file denotes
     * a directory, then the directory must be empty in order to be deleted.
     * @return {@code true} if the file is successfully deleted, {@code false}
     * otherwise.
     */
    public boolean delete() {
        if (state != FileState.INSIDE) {
            return false;
        }
        ensureJail();
        if (!exists()) {
            return false;
        }
        return orig.delete();
    }

    /**
     * Schedules the file or directory denoted by this file to be deleted when
     * the VM terminates.
     */
    public void deleteOnExit() {
        if (state != FileState.INSIDE) {
            return;
        }

        orig.deleteOnExit();
    }

    /**
     * Creates the directory named by this file, assuming its parents exist.
     * @return {@code true} if the directory is successfully created,
     * {@code false} otherwise.
     */
    public boolean mkdir() {
        ensureJail();

        if (state != FileState.INSIDE) {
            return false;
        }
        return orig.mkdir();
    }

    /**
     * Create the directory named by this file, creating intermediate directories
     * if necessary.
     * @return {@code true} if the directory is successfully created,
     *                     {@code false} otherwise.
     */
    public boolean mkdirs() {
        ensureJail();
        if (state != FileState.INSIDE) {
            return false;
        }
        return orig.mkdirs();
    }

    /**
     * Returns a string containing the parent part of this file's path.
     * @return String containing the parent part of this file's path or null if
     *         the path does not have a parent part.
     */
    public String getParent() {
        int separatorIndex = path.lastIndexOf(separatorChar);
        int end = path.length();
        // "a" and "/a/" give null; for an empty path the -1 test short-circuits before charAt(-1)
        // is reached.
        if (separatorIndex == -1 || path.charAt(end - 1) == separatorChar) {
            return null;
        }
        // "/a" gives "/", while "/a/b" gives "/a".
        if (separatorIndex == 0) {
            return separator;
        }
        return path.substring(0, separatorIndex);
    }

    /**
     * Returns the parent of this file as a new File instance.
     * @return File object for the parent path
     */
    public FPFile getParentFile() {
        String tempParent = getParent();
        if (tempParent == null) {
            return null;
        }
        // The parent is resolved afresh, so its state may differ from this file's.
        return new FPFile(tempParent);
    }

    /**
     * Returns the canonical file path for this {@code File} instance.
     * @return the file's canonical path.
     */
    public String getCanonicalPath() {
        // An empty pseudo-canonical path stands for the root and is reported as the separator.
        return pseudoCanonical.length() == 0 ? separator : pseudoCanonical;
    }

    /**
     * Returns a new {@code File} instance with the canonical path of this File.
     * @return the canonical File.
     */
    public FPFile getCanonicalFile() {
        return new FPFile(getCanonicalPath());
    }

    /**
     * Returns the path of this File.
     * @return this file's path.
     */
    public String getPath() {
        return path;
    }


    /**
     * Returns whether the path of this File is absolute or not.
     * @return {@code true} if this file's path is absolute,
     *         {@code false} otherwise.
     */
    public boolean isAbsolute() {
        // Only a leading separator counts; resolution plays no part.
        return path.startsWith(separator);
    }

    /**
     * Returns the absolute path of this File.
     * @return the absolute path of this file.
     */
    public String getAbsolutePath() {
        return absPath;
    }

    /**
     * Returns a new File using the absolute path of this File
     * @return a new file instance with the absolute path of this file
     */
    public FPFile getAbsoluteFile() {
        return new FPFile(getAbsolutePath());
    }

    /**
     * Returns an array of the file roots for the filesystem.
     * @return an array of File objects, one for each root.
     */
    public static FPFile[] listRoots() {
        // The single root is the separator, resolved like any other path.
        return new FPFile[] {new FPFile(FPFile.separator) };
    }

    /**
     * Returns an array of strings with the file names in the directory
     * represented by this file. For directories outside the jail contents,
     * the names are taken from the paths known to {@link PathResolver}.
     * @return an array of strings with file names or null if the path does not
     *         represent a directory that can be listed.
     */
    public String[] list() {
        if(state == FileState.OUTSIDE || state == FileState.FAKE_EMPTY) {
            return null;
        }

        ensureJail();

        if(JNIUtils.USE_VFS) {
            // Under VFS the host names are returned with no suffix stripping or existence
            // filtering.
            return orig.list();
        }

        if(state == FileState.INSIDE || state == FileState.JAIL) {
            String[] files = orig.list();
            if(files == null) {
                return null;
            }

            ArrayList<String> out = new ArrayList<>();
            for(String file : files) {
                // In encrypted directories only names ending in "._ac" with at least one character
                // before it are kept; a bare "._ac" is dropped.
                if(encrypt && (!file.endsWith("._ac") || file.length() <= "._ac".length())) {
                    continue;
                }

                // Strip the suffix of encrypted files
                if(encrypt) {
                    // "a.txt._ac" is listed as "a.txt".
                    file = file.substring(0, file.length() - "._ac".length());
                }

                // Each entry is resolved and passed through exists(), which may open it, so
                // entries the wrapper cannot open are left out.
                if(file.equals(".ac_enctest") || !new FPFile(this, file).exists()) {
                    continue;
                }

                out.add(file);
            }
            return out.toArray(new String[out.size()]);
        }

        // Blocked paths cannot be listed.
        if(PathResolver.blockedPaths().contains(pseudoCanonical)) {
            return null;
        }

        // A set, because several known paths can share the same first component; the order is
        // unspecified.
        Set<String> out = new HashSet<>();
        // Same lock as renameTo, so known paths are not read while channels are being moved.
        synchronized (FPFile.class) {
            for (String p : PathResolver.knownPaths().keySet()) {
                if (p.startsWith(pseudoCanonical)) {
                    // The +1 skips the separator after the prefix: with "/data" and known path
                    // "/data/app/x", the entry is "app".
                    String sub = p.substring(pseudoCanonical.length() + 1);
                    int nextDir = sub.indexOf(separatorChar);
                    if (nextDir != -1) {
                        sub = sub.substring(0, nextDir);
                    }
                    out.add(sub);
                }
            }
        }
        return out.toArray(new String[out.size()]);
    }


    /**
     * Returns an array of strings with the file names in the directory
     * represented by this file. The result is {@code null} if this file is not
     * a directory.
     * <p>
     * If the contents of the directory change after this {@code File} has been
     * created, these changes are not reflected in the array returned.
     * @param fileNameFilter
     *            a filename filter to select a subset of the entries to be
     *            returned.
     * @return an array of strings with file names or null if the path does not
     *         represent a directory.
     */
    public String[] list(FPFileNameFilter fileNameFilter) {
        String[] filenames = list();
        // A null filter returns the list unfiltered.
        if (filenames == null || fileNameFilter == null) {
            return filenames;
        }
        List<String> result = new ArrayList<String>();
        for (String filename : filenames) {
            if (fileNameFilter.accept(this, filename)) {
                result.add(filename);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns an array of files contained in the directory represented by this
     * file. The result is {@code null} if this file does not represent a
     * directory.
     * <p>
     * If the contents of the directory change after this {@code File} has been
     * created, these changes are not reflected in the array returned.
     * @return an array of files contained in the directory or null if this file
     *         is not a directory.
     */
    public FPFile[] listFiles() {
        String[] fileNames = list();
        if (fileNames == null) {
            return null;
        }
        FPFile[] fileObjects = new FPFile[fileNames.length];
        for (int i = 0; i < fileObjects.length; ++i) {
            // Each child is resolved from this file's path plus its name.
            fileObjects[i] = new FPFile(this, fileNames[i]);
        }
        return fileObjects;
    }

    /**
     * Returns an array of files contained in the directory denoted by this
     * {@code File} that match the filter specified. The array is {@code null}
     * if this file is not a directory.
     * <p>
     * If the contents of the directory change after this {@code File} has been
     * created, these changes are not reflected in the array returned.
     * @param fileFilter
     *            a file filter to select a subset of the entries to be
     *            returned.
     * @return an array of Files or null if the receiver is not a directory.
     */
    public FPFile[] listFiles(FPFileFilter fileFilter) {
        FPFile[] files = listFiles();
        if (files == null || fileFilter == null) {
            return files;
        }
        ArrayList<FPFile> result = new ArrayList<FPFile>();
        for (FPFile file : files) {
            if (fileFilter.accept(file)) {
                result.add(file);
            }
        }
        return result.toArray(new FPFile[result.size()]);
    }

    /**
     * Returns an array of File denoted by this {@code File} that match the filter specified.
     * The array is {@code null} if this file is not a directory.
     * <p>
     * If the contents of the directory change after this {@code File} has been
     * created, these changes are not reflected in the array returned.
     * @param fileFilter
     *            a filename filter to select a subset of the entries to be
     *            returned.
     * @return an array of Files or null if the receiver is not a directory.
     */
    public FPFile[] listFiles(FPFileNameFilter fileFilter) {
        FPFile[] files = listFiles();
        if (files == null || fileFilter == null) {
            return files;
        }
        ArrayList<FPFile> result = new ArrayList<FPFile>();
        for (FPFile file : files) {
            // The name filter gets this directory and the child's name, not its full path.
            if (fileFilter.accept(this, file.getName())) {
                result.add(file);
            }
        }
        return result.toArray(new FPFile[result.size()]);
    }

    /**
     * Moves the registered channels of this file, or of all files below this
     * directory, from one external path to another. On failure inside a
     * directory, the children already moved are moved back.
     * @return {@code true} if all channels were moved, {@code false} otherwise.
     */
    private boolean prepareRename(File origFile, String oldPath, String newPath) {
        // Directories recurse into each host child with both external paths extended by the
        // child's name.
        if(isDirectory()) {
            File[] files = origFile.listFiles();
            if (files == null) {
                return false;
            }
            // Counts the children moved so far; only those are moved back, not the child that
            // failed.
            int renamed;
            boolean ok = true;
            for (renamed = 0; renamed < files.length; renamed++) {
                File child = files[renamed];
                ok = new FPFile(child).prepareRename(child, new File(oldPath, child.getName()).getPath(),
                    new File(newPath, child.getName()).getPath());
                if (!ok) {
                    break;
                }
            }
            if (!ok) {
                for (int j = 0; j < renamed; j++) {
                    File child = files[j];
                    // The same call with the paths swapped undoes the move.
                    new FPFile(child).prepareRename(child, new File(newPath, child.getName()).getPath(),
                        new File(oldPath, child.getName()).getPath());
                }
            }
            return ok;
        } else {
            // Leaf case: only a regular file has channels to relocate.
            return ChannelRegistry.relocateChannel(origFile, oldPath, newPath, encrypt);
        }
    }

    /**
     * Renames this file to the path specified by {@code dest}.
     * @return {@code true} if the file is successfully renamed, {@code false} otherwise.
     */
    public boolean renameTo(FPFile dest) {
        // Both ends must be INSIDE; the jail, its parents and outside paths cannot be renamed.
        if(state != FileState.INSIDE || dest.state != FileState.INSIDE) {
            return false;
        }
        // The cached exists flag is cleared before the host file changes, whatever the outcome.
        exists = null;

        if(JNIUtils.USE_VFS) {
            // Under VFS no channels are moved, only the host file.
            return orig.renameTo(dest.orig);
        }

        // Move the registered channels to the new external path before renaming,
        // and move them back if the rename fails
        synchronized(FPFile.class) {
            if(!prepareRename(orig, externalPath, dest.getExternalPath())) {
                // If any channel could not be moved, the host file is left untouched.
                return false;
            }

            boolean status = orig.renameTo(dest.orig);

            if(!status) {
                // Moves the channels back to the old external path when the host rename fails.
                prepareRename(orig, dest.getExternalPath(), externalPath);
            }
            return status;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares the raw path string, so "a" and "./a" are different files.
        return o instanceof FPFile && ((FPFile) o).path.equals(this.path);
    }

    /*
     * Must be implemented to make equals+hashCode work right, i.e. m1.equals(m2) ==>
     * m1.hashCode() == m2.hashCode()
     */
    @Override
    public int hashCode() {
        // Equal paths give equal hashes, which keeps this consistent with equals.
        return getPath().hashCode() ^ 1234321;
    }


    @Override
    public String toString() {
        return path;
    }


    /**
     * Returns a <code>java.net.URL</code> constructed from the absolute path of
     * this file.
     * @throws MalformedURLException
     * @return {@code URL} object pointing to this path.
     */
    public URL toURL() throws MalformedURLException {
        String absPathName = getAbsoluteName();
        // Empty host and port -1 give the default "file" URL without an authority.
        return new URL("file", "", -1, absPathName, null);
    }

    private String getAbsoluteName() {
        FPFile absoluteFile = getAbsoluteFile();
        String pathName = absoluteFile.getPath();
        // Directories get a trailing '/', as in java.io.File: "/data/dir" becomes "/data/dir/".
        if (!absoluteFile.isDirectory()) {
            return pathName;
        }
        return new StringBuilder(pathName.length() + 1).append(pathName).append('/').toString();
    }

    /**
     * Returns a <code>java.net.URI</code> for this file instance. The returned
     * URI is built from the absolute path and the file scheme.
     * @return the URI for this file instance, or null if the URI could not be created.
     */
    public URI toURI() {
        String absPath = getAbsoluteName();
        try {
            // The multi-argument URI constructor quotes illegal characters, so a space becomes
            // "%20".
            return new URI("file", null, absPath, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

}
