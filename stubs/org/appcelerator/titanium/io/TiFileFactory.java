// Stand-in for Titanium's org.appcelerator.titanium.io.TiFileFactory: makes files from paths and
// file:// URLs (no app:// resources).
package org.appcelerator.titanium.io;

import java.io.File;

public final class TiFileFactory {
    private TiFileFactory() {
    }

    public static TiBaseFile createTitaniumFile(String path, boolean stream) {
        return createTitaniumFile(new String[]{path}, stream);
    }

    /** The first part is the base, each later part a child of it. */
    public static TiBaseFile createTitaniumFile(String[] parts, boolean stream) {
        File file = new File(strip(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            file = new File(file, parts[i]);
        }
        return new TiBaseFile(file);
    }

    private static String strip(String path) {
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path.startsWith("file:") ? path.substring("file:".length()) : path;
    }
}
