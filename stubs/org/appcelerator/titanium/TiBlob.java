// Stand-in for Titanium's org.appcelerator.titanium.TiBlob: binary data handed to JavaScript,
// here an image in memory or a file.
package org.appcelerator.titanium;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.io.TiBaseFile;

public class TiBlob extends KrollProxy {
    private Bitmap image;
    private final TiBaseFile file;

    private TiBlob(Bitmap image, TiBaseFile file) {
        this.image = image;
        this.file = file;
    }

    public static TiBlob blobFromImage(Bitmap image) {
        return new TiBlob(image, null);
    }

    /** The blob JavaScript gets for a file. */
    public static TiBlob blobFromFile(TiBaseFile file) {
        return new TiBlob(null, file);
    }

    /** The file's path for a file blob; null for an image in memory. */
    public String getNativePath() {
        return file == null ? null : file.nativePath();
    }

    public Bitmap getImage() {
        if (image == null && file != null) {
            image = BitmapFactory.decodeFile(file.getNativeFile().getAbsolutePath());
        }
        return image;
    }

    public int getWidth() {
        Bitmap b = getImage();
        return b == null ? 0 : b.getWidth();
    }

    public int getHeight() {
        Bitmap b = getImage();
        return b == null ? 0 : b.getHeight();
    }
}
