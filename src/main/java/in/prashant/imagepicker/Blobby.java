package in.prashant.imagepicker;

import android.graphics.Bitmap;

import com.valmelix.transformer.wrapper.StaticWrappers;

import org.appcelerator.titanium.TiBlob;

/** Image blobs made from files. */
public final class Blobby {
    private Blobby() {
    }

    /**
     * The image at path scaled to width x height, or, keeping its aspect, to the largest size that
     * fits in width x height; null when the file is no image.
     */
    public static TiBlob rescale(String path, int width, int height, boolean keepAspect) {
        Bitmap image = StaticWrappers.decodeBitmapFile(path);
        if (image == null || width <= 0 || height <= 0) {
            return null;
        }
        int w = width, h = height;
        if (keepAspect) {
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        }
        return TiBlob.blobFromImage(Bitmap.createScaledBitmap(image, w, h, true));
    }
}
