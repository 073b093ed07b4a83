// Stand-in for Titanium's org.appcelerator.titanium.io.TiBaseFile (with its TiFile): a file on the
// device's file system.
package org.appcelerator.titanium.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TiBaseFile {
    private final File file;

    public TiBaseFile(File file) {
        this.file = file;
    }

    public File getNativeFile() {
        return file;
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /** The file:// URL of the file, as Titanium names native files. */
    public String nativePath() {
        return "file://" + file.getAbsolutePath();
    }
}
