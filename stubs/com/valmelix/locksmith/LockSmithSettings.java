/*
 * Stand-in for the LockSmith app's own settings and state (the device's management client, not
 * available): read from stubs/locksmith.properties (or -Dlocksmith.settings=<file>), with the
 * packages whose unlock prompt has been answered.
 */
package com.valmelix.locksmith;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class LockSmithSettings {
    private static Properties settings;
    private static final Set<String> unlocked = new HashSet<>();

    private LockSmithSettings() {
    }

    public static synchronized Properties get() {
        if (settings == null) {
            Properties p = new Properties();
            String file = System.getProperty("locksmith.settings", "stubs/locksmith.properties");
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("LockSmith stand-in: cannot read " + file, e);
            }
            settings = p;
        }
        return settings;
    }

    /** Sets one setting until reset(). */
    public static synchronized void put(String key, String value) {
        get().setProperty(key, value);
    }

    /** Forgets set settings and answered prompts. */
    public static synchronized void reset() {
        settings = null;
        unlocked.clear();
    }

    public static synchronized void unlock(String packageName) {
        unlocked.add(packageName);
    }

    public static synchronized boolean isUnlocked(String packageName) {
        return unlocked.contains(packageName);
    }

    /** The package's key: SHA-256 of "<key.secret>:<package>". */
    public static byte[] keyFor(String packageName) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest((get().getProperty("key.secret") + ":" + packageName).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
