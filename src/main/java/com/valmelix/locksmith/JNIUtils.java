package com.valmelix.locksmith;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.valmelix.cache.CommonUtils;
import com.valmelix.logger.Logger;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.transformer.wrapper.PathResolver;
import com.valmelix.transformer.wrapper.TransformerLibs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Native entry points and file, process and tunnel helpers used by the wrapper.
 */
public final class JNIUtils {

    public static final String LOG_TAG                   = "JNIUtils";
    /**
     * These flags are read once, when the class is loaded, and stay fixed for the life of the
     * process.
     */
    public static final boolean ENABLE_NATIVE_DEBUG      = TransformerLibs.isDebugBuild();
    public static final boolean USE_STUB_WRAPPERS        = TransformerLibs.isTransformDisabled();
    public static final boolean USE_VFS                  = TransformerLibs.isSupported();
    public static final boolean ENABLE_TCP_TUNNEL        = TransformerLibs.isModern();
    public static final boolean ENABLE_JNI_PATCHING      = TransformerLibs.isEnabled();
    /**
     * This is true when any of the three checks holds, so it is never false while USE_VFS,
     * ENABLE_TCP_TUNNEL or ENABLE_JNI_PATCHING is true.
     */
    public static final boolean USE_FUNCTION_PATCHING    = TransformerLibs.isSupported() || TransformerLibs.isModern() || TransformerLibs.isEnabled();
    public static final long    WRAPPER_VERSION          = 8500L;
    
    private JNIUtils()
    {
        /* not used */
    }
    
    /**
     * Collects the mount and lib path mappings into arrays, adding the system
     * directories when the VFS is used.
     * 
     * @param separator                 not used
     * @param mountMap                  the mount entries by path
     * @param libPathMap                the mapping of lib dirs
     * @param patchSet                  a set of package names
     * @return                          always <code>true</code>
     */
    public static boolean setupJails(char separator, Map<String, PathResolver.MountEntry> mountMap, Map<String, String> libPathMap, Set<String> patchSet)
    {
        // The copies let the system entries below be added without changing the caller's maps.
        final Map<String, PathResolver.MountEntry> copyMountMap = new HashMap<>(mountMap);
        final Map<String, String> copyLibPath = new HashMap<>(libPathMap);
        // put() replaces any caller entry for these paths, so under the VFS each system directory
        // always maps onto itself, whatever the input held.
        if (USE_VFS)
        {
            // Map the system directories onto themselves.
            copyMountMap.put("/sys", new PathResolver.MountEntry("/sys"));
            copyLibPath.put("/sys", "/sys");
            copyMountMap.put("/proc", new PathResolver.MountEntry("/proc"));
            copyLibPath.put("/proc", "/proc");
            copyMountMap.put("/etc", new PathResolver.MountEntry("/etc"));
            copyLibPath.put("/etc", "/etc");
            copyMountMap.put("/dev", new PathResolver.MountEntry("/dev"));
            copyLibPath.put("/dev", "/dev");
            copyMountMap.put("/data/local/tmp", new PathResolver.MountEntry("/data/local/tmp", "/data/local/tmp", true, false));
            copyLibPath.put("/data/local/tmp", "/data/local/tmp");
            copyMountMap.put("/vendor", new PathResolver.MountEntry("/vendor"));
            copyLibPath.put("/vendor", "/vendor");
            copyMountMap.put("/data/data/com.valmelix.locksmith", new PathResolver.MountEntry("/data/data/com.valmelix.locksmith"));
            copyLibPath.put("/data/data/com.valmelix.locksmith", "/data/data/com.valmelix.locksmith");
        }
        // aliasTo[i], mountPath[i] and mountUV[i] are filled from the same entry and share an
        // index. HashMap order is unspecified, so index i here bears no relation to index i in the
        // lib arrays.
        final String[] aliasTo = new String[copyMountMap.size()];
        final String[] mountPath = new String[copyMountMap.size()];
        // The lib arrays are sized from their own map, which can differ in size from the mount
        // map.
        final String[] libDirPath = new String[copyLibPath.size()];
        final String[] libDirEntries = new String[copyLibPath.size()];
        final boolean[] mountUV = new boolean[copyMountMap.size()];
        {
            int i = 0;
            for (final Map.Entry<String, PathResolver.MountEntry> entry : copyMountMap.entrySet())
            {
                aliasTo[i] = entry.getKey();
                final PathResolver.MountEntry mountBinding = entry.getValue();
                mountPath[i] = mountBinding.mountPath;
                mountUV[i] = mountBinding.mountFlag;
                ++i;
            }
        }
        {
            int i = 0;
            for (final Map.Entry<String, String> entry : copyLibPath.entrySet())
            {
                libDirPath[i] = entry.getKey();
                libDirEntries[i] = entry.getValue();
                ++i;
            }
        }
        final String[] patch = new String[patchSet.size()];
        {
            int i = 0;
            for (final String packageName : patchSet)
            {
                patch[i++] = packageName;
            }
        }
        return true;
    }
    
    /**
     * Gets the TCP tunneling rules engine information for a specific rule,
     * encoded into a hash map.
     * 
     * @param serviceToMatch			the service to lookup in the rules engine
     * @return                          a hash map containing the parsed rule
     */
    public static HashMap<String, String> getTcpTunnelingRuleInfo(final String serviceToMatch, final int localPort, final boolean ipv6)
    {
        return TunnelManager.getServiceInfo(serviceToMatch, localPort, ipv6);
    }
    
    /**
     * Retrieves the Sentry query parameters for the given value.
     * 
     * @param authHeader                the value to look up
     * @return                          the query parameter as a string
     */
    public static String getSentryQueryParams(String authHeader)
    {
        return TunnelManager.getHeaderValue(authHeader);
    }
    
    public static byte[] getSentryCert(long sentryId)
    {
        return TunnelManager.getSentryCertificate(sentryId);
    }
    
    public static HashMap<String, byte[]> getInnerTunnelCertInfo(String serviceToMatch)
    {
        return TunnelManager.getInnerTunnelCerts(serviceToMatch);
    }
    
    /**
     * Checks if the specified service rule should tunnel in a tunnel.
     * 
     * @param serviceToMatch            the service to lookup in the rules
     * @return                          a boolean flag indicating whether or not the service should tunnel in a tunnel
     */
    public static boolean checkTunnelInTunnel(String serviceToMatch)
    {
        boolean tunnelInTunnel = false;
        String authServices = null;
        // A null or empty service returns false before the provider is queried.
        if (serviceToMatch == null || serviceToMatch.length() <= 0)
        {
            return false;
        }
        final ContentResolver contentResolver = LockSmithWrapper.appContext.getContentResolver();
        // Only the first column of the first row is read. The app's own package name is passed as
        // the projection.
        final Cursor cursor = contentResolver.query(LockSmithWrapper.ES_CERT_AUTH_URI, new String[] { LockSmithWrapper.appContext.getPackageName() }, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                authServices = cursor.getString(0);
            }
            else
            {
                Logger.d(LOG_TAG, "Failed to retrieve cert based auth services.");
            }
            cursor.close();
        }
        else
        {
            Logger.d(LOG_TAG, "Did not receive cert based auth services.");
        }
        if (authServices != null)
        {
            // Entries are trimmed but serviceToMatch is not, and the match is case-sensitive. For
            // example, "a; b" matches "b" but not " b" or "B".
            final String[] services = authServices.split(";");
            if (services != null)
            {
                for (final String auth : services)
                {
                    if (auth.trim().equals(serviceToMatch))
                    {
                        tunnelInTunnel = true;
                        break;
                    }
                }
            }
        }
        return tunnelInTunnel;
    }
    
    public static int queryTCPIdleTimeout()
    {
        // An absent key and a malformed value are handled differently. An absent key, which
        // includes every call before the first refresh, gives -1. An unparseable value gives 60000
        // ms. The value is trimmed, so " 30000 " parses to 30000.
        final String timeoutMsVal = AppConfigCache.getCache().get("MI_AC_TCP_IDLE_TIMEOUT_MS");
        if (timeoutMsVal == null)
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(timeoutMsVal.trim());
        }
        catch (final NumberFormatException ex)
        {
            return 60000; // 60 seconds default
        }
    }
    
    public static HashMap<String, String> getCachedAppConfig()
    {
        return AppConfigCache.getCache();
    }

    /**
     * Reads a file entirely into a byte buffer.
     * 
     * @param filepath                  the path to the file to read
     * @return                          the byte buffer containing the contents of the
     *                                  file or {@code null} on failure
     */
    public static byte[] rawRead(String filepath)
    {
        // With the VFS, the read goes through native code, and none of the size or short-read
        // checks below apply.
        if (USE_VFS)
        {
            return fnPatchBypassRawRead(filepath);
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(filepath);
            final long fileSize = fis.getChannel().size();
            // Java arrays are indexed by int. Larger files throw a RuntimeException rather than
            // returning null, so null means only that an IOException occurred.
            if (fileSize > Integer.MAX_VALUE)
            {
                fis.close();
                throw new RuntimeException("rawRead doesn't support huge files!");
            }
            final byte[] array = new byte[(int) fileSize];
            // read() may return fewer bytes than requested, so the loop continues until the array
            // is full. If the file shrinks after its size was taken, end of stream (-1) is reached
            // and the method throws. Bytes appended after that point are not read.
            for (int off = 0; off < array.length; )
            {
                final int readBytes = fis.read(array, off, array.length - off);
                if (readBytes <= 0)
                {
                    fis.close();
                    throw new RuntimeException("Weird error or race condition while reading in rawRead!");
                }
                off += readBytes;
            }
            fis.close();
            return array;
        }
        catch (IOException ex)
        {
            CommonUtils.closeQuietly(fis);
            return null;
        }
    }

    /**
     * Writes a byte-array to a file, replacing it completely. 
     * 
     * @param filepath                  the path to the file to write
     * @param data                      the byte-array with the data to write
     * @return                          {@code true} if the write operation succeeded or {@code false} on failure
     */
    public static boolean rawWrite(String filepath, byte[] data)
    {
        if (USE_VFS)
        {
            return fnPatchBypassRawWrite(filepath, data);
        }
        try
        {
            // Opening the stream truncates an existing file, so a failed write leaves it short or
            // empty rather than unchanged. The finally block closes the stream even when write()
            // throws.
            final FileOutputStream fos = new FileOutputStream(filepath);
            try
            {
                fos.write(data);
            }
            finally
            {
                fos.close();
            }
            return true;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the contents of the given directory, keeping its top-level "lib" directory.
     * 
     * @param packageName               the path of the directory to clear
     * @return                          {@code true} if the wipe operation succeeded or {@code false} on failure
     */
    public static boolean clearData(String packageName)
    {
        if (USE_VFS)
        {
            return fnPatchBypassClearData(packageName);
        }
        // The root is passed with rootSkip set: the root itself is kept, and only its direct "lib"
        // child is spared.
        return recClearData(new File(packageName), true);
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete() fails on a
     * non-empty directory. It stops at the first failure and leaves earlier deletions in place. If
     * the root is a plain file, it is left alone and true is returned.
     */
    private static boolean recClearData(File file, boolean rootSkip)
    {
        if (file.isDirectory())
        {
            final File[] list = file.listFiles();
            // listFiles() returns null on an I/O error or missing permission. This aborts the wipe
            // with false.
            if (list == null)
            {
                Logger.d(LOG_TAG, "clearDir: listFiles is null: " + file);
                return false;
            }
            for (final File e : list)
            {
                // The root's "lib" directory is kept.
                if ((!rootSkip || !e.getName().equals("lib")) && !recClearData(e, false))
                {
                    return false;
                }
            }
        }
        // Only the root has rootSkip set, so it is never deleted.
        if (rootSkip)
        {
            return true;
        }
        if (!file.delete())
        {
            Logger.d(LOG_TAG, "failed to delete file/directory: " + file);
            return false;
        }
        return true;
    }

    /**
     * The exit code sits in bits 8-15 and the terminating signal in bits 0-6. For example, 0x0100
     * gives exit code 1 and 0x0009 gives signal 9.
     */
    public static int WEXITSTATUS(int status)
    {
        return (status & 0xFF00) >> 8;
    }

    public static int WTERMSIG(int status)
    {
        return status & 0x7F;
    }

    public static int WSTOPSIG(int status)
    {
        // A stop signal occupies the same bits as the exit code. For example, 0x137F gives
        // WSTOPSIG 19 and WIFSTOPPED true, because its low seven bits are 127.
        return WEXITSTATUS(status);
    }

    public static boolean WIFEXITED(int status)
    {
        return WTERMSIG(status) == 0;
    }

    public static boolean WIFSTOPPED(int status)
    {
        return WTERMSIG(status) == 127;
    }

    public static boolean WIFSIGNALED(int status)
    {
        // Adding 1 maps a low-bit value of 0 (exited) to 1 and 127 (stopped) to 0, so only 1-126
        // reach 2 or more. For example, status 9 gives 10, which is true, and 0x7F gives 0, which
        // is false.
        return WTERMSIG(status + 1) >= 2;
    }

    /**
     * These are the same values as Linux's WNOHANG and SIGKILL.
     */
    public static final int WNOHANG = 1;
    public static final int SIGKILL = 9;

    public final static class MutableInt
    {
        public final int value;

        public MutableInt(int value)
        {
            this.value = value;
        }
    }

    public static native boolean wrapNativeFunctions(boolean loadWrappers, boolean useVfs);

    public static native void loadWrapper(String libName);

    public static native void loadLibraryWrapper(String dependency);

    public static native void setTraceLogging(boolean on);
    
    public static native void disableLazyLoad();

    public static native void disableCaching();
    
    public static native void disableForksafeMutex();
    
    public native static boolean removePackage(String packageName);

    public native static boolean transformLib(String realDir, String jailedDir);
    
    public native static boolean setupVFSJails(String root, String libDir, String[] permissibleDirectories, String customPermissibleDirectory);

    public native static boolean addReadOnlyPackage(String packageName);

    public native static boolean addPackage(String packageName);
    
    public native static String getRealPath(String path);
    
    public native static boolean createRealDir(String path);
    
    public native static boolean nativeSetupSentryCerts(byte[] clientCertDer, byte[] clientKeyPkcs8Der, boolean supportDer);

    public native static boolean initKey(byte[] libNameBuffer, int libNameLen);
    
    public native static boolean initKey(byte[] libNameBuffer, int libNameLen, int commandLen);

    public native static void fpkill(int pid, int signal) throws IOException;

    public native static int executeProcess(String[] argv, String[] envp, String dir, ParcelFileDescriptor[] stdin, ParcelFileDescriptor[] stdout, ParcelFileDescriptor[] stderr, boolean redirectErrorStream);
    
    public native static void enableRuntimeExec();

    public native static int fpwaitpid(int pid, MutableInt state, int options) throws IOException;
    
    /**
     * These back rawRead, rawWrite and clearData when USE_VFS is true.
     */
    private native static byte[] fnPatchBypassRawRead(String filepath);

    private native static boolean fnPatchBypassRawWrite(String filepath, byte[] data);
    
    private native static boolean fnPatchBypassClearData(String packageName);
}
