package com.valmelix.transformer.wrapper;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;

import android.net.Uri;

/**
 * Android library wrapper class
 *
 */
public final class JarFileOpener {

    private JarFileOpener() {
        super();
    }

    public static JarArchive openJarFile(JarURLConnection connection) 
            throws IOException {
        // Only the decoded path of the jar file's own URL is used. The entry name, the scheme and the host
        // are dropped.
        URL url = connection.getJarFileURL();
        String filename = Uri.decode(url.getPath());
        return new JarArchive(filename);
    }

}
