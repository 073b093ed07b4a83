package com.valmelix.transformer.wrapper;

import android.content.Context;
import android.os.Environment;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the paths the app uses onto the host file system. The app's own directories (its data
 * directory, its external directory, the shared "AppConnect" area and the temp directory) are its
 * jails; a host path maps onto itself. Without the native VFS, everything below a jail is
 * encrypted by the Java layer and each host name below a jail carries the "._ac" suffix, so
 * virtual "a/b" is host "a._ac/b._ac". Paths that are neither in a jail nor above one lie
 * outside and look absent.
 */
public final class PathResolver {

    /** Where a path lies relative to the jails. */
    public enum FileState { OUTSIDE, JAIL_PARENT, JAIL, INSIDE, FAKE_EMPTY }

    static final String SUFFIX = "._ac";

    /** A mounted directory: its virtual path, the host path behind it and how the app may use it. */
    public static final class MountEntry {
        public final String path;
        public final String mountPath;
        /** {@code true} if the app owns the mount (a jail it may write in). */
        public final boolean mountFlag;
        /** {@code true} if files below are encrypted when the VFS is off. */
        public final boolean encrypt;

        /** A directory mapped onto itself that the app may only read. */
        public MountEntry(String path) {
            this(path, path, false, false);
        }

        public MountEntry(String path, String mountPath, boolean mountFlag, boolean encrypt) {
            this.path = path;
            this.mountPath = mountPath;
            this.mountFlag = mountFlag;
            this.encrypt = encrypt;
        }
    }

    /** The result of resolving one path; FPFile copies these fields. */
    public static final class ResolvedPath {
        public String path;
        public String absPath;
        public String pseudoCanonical;
        public String orig;
        public String jail;
        public String externalPath;
        public FileState state;
        public boolean encrypt;
    }

    private static final Set<String> BLOCKED = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("/data/data", "/data/user/0", "/data/user")));

    private static Context mountsFor;
    private static Map<String, MountEntry> mounts;

    private PathResolver() {
    }

    /** Sets up the mounts for the context the app has now; the app's own are added once it has one. */
    public static void initialize() {
        mounts();
    }

    private static synchronized Map<String, MountEntry> mounts() {
        Context ctx = LockSmithWrapper.appContext;
        if (mounts == null || ctx != mountsFor) {
            mounts = buildMounts(ctx);
            mountsFor = ctx;
        }
        return mounts;
    }

    private static Map<String, MountEntry> buildMounts(Context ctx) {
        Map<String, MountEntry> m = new LinkedHashMap<>();
        List<String> roots = new ArrayList<>();
        roots.add(System.getProperty("java.io.tmpdir"));
        if (ctx != null) {
            String dataDir = ctx.getApplicationInfo() != null ? ctx.getApplicationInfo().dataDir : null;
            if (dataDir == null && ctx.getFilesDir() != null) {
                dataDir = ctx.getFilesDir().getParent();
            }
            roots.add(dataDir);
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                roots.add(ext.getPath() + "/Android/data/" + ctx.getPackageName());
                roots.add(ext.getPath() + "/AppConnect");
            }
        }
        for (String root : roots) {
            if (root != null) {
                String p = normalize(new File(root).getAbsolutePath());
                m.put(p, new MountEntry(p, p, true, !JNIUtils.USE_VFS));
            }
        }
        return m;
    }

    /** The virtual jail roots and their mounts. */
    public static Map<String, MountEntry> knownPaths() {
        return Collections.unmodifiableMap(mounts());
    }

    /** Directories that are never listed. */
    public static Set<String> blockedPaths() {
        return BLOCKED;
    }

    /** The apps sharing the AppConnect area: this app. */
    public static Iterable<String> listAppNames() {
        Context ctx = LockSmithWrapper.appContext;
        return ctx == null ? Collections.<String>emptyList() : Collections.singletonList(ctx.getPackageName());
    }

    /** Resolves a path as the app names it. */
    public static ResolvedPath resolve(String pathname) {
        if (pathname == null) {
            throw new NullPointerException();
        }
        ResolvedPath r = new ResolvedPath();
        r.path = pathname;
        r.absPath = pathname.startsWith(File.separator) ? pathname
            : System.getProperty("user.dir", "/") + File.separator + pathname;
        String canonical = normalize(r.absPath);
        r.pseudoCanonical = canonical;

        MountEntry jail = findJail(canonical);
        if (jail == null) {
            r.state = isJailParent(canonical) ? FileState.JAIL_PARENT : FileState.OUTSIDE;
            r.orig = canonical.length() == 0 ? File.separator : canonical;
            r.externalPath = r.orig;
            return r;
        }
        r.jail = jail.mountPath;
        r.encrypt = jail.encrypt;
        if (canonical.equals(jail.path)) {
            r.state = FileState.JAIL;
            r.orig = jail.mountPath;
        } else {
            r.state = FileState.INSIDE;
            StringBuilder host = new StringBuilder(jail.mountPath);
            for (String part : canonical.substring(jail.path.length() + 1).split("/")) {
                host.append('/').append(part);
                if (jail.encrypt) {
                    host.append(SUFFIX);
                }
            }
            r.orig = host.toString();
        }
        r.externalPath = r.orig;
        return r;
    }

    /** Resolves a host file: host names below an encrypted jail lose their "._ac" suffix. */
    public static ResolvedPath fromFile(File f) {
        String p = f.getPath();
        if (f.isAbsolute()) {
            String canonical = normalize(p);
            MountEntry jail = findJail(canonical);
            if (jail != null && jail.encrypt && !canonical.equals(jail.path)) {
                StringBuilder virtual = new StringBuilder(jail.path);
                for (String part : canonical.substring(jail.path.length() + 1).split("/")) {
                    if (part.endsWith(SUFFIX) && part.length() > SUFFIX.length()) {
                        part = part.substring(0, part.length() - SUFFIX.length());
                    }
                    virtual.append('/').append(part);
                }
                p = virtual.toString();
            }
        }
        return resolve(p);
    }

    private static MountEntry findJail(String canonical) {
        MountEntry best = null;
        for (MountEntry e : mounts().values()) {
            if (e.mountFlag && (canonical.equals(e.path) || canonical.startsWith(e.path + "/"))
                && (best == null || e.path.length() > best.path.length())) {
                best = e;
            }
        }
        return best;
    }

    private static boolean isJailParent(String canonical) {
        for (MountEntry e : mounts().values()) {
            if (e.mountFlag && e.path.startsWith(canonical + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Absolute path without ".", "..", empty or trailing parts; the root is "". */
    static String normalize(String absolute) {
        List<String> parts = new ArrayList<>();
        for (String part : absolute.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append('/').append(part);
        }
        return sb.toString();
    }
}
