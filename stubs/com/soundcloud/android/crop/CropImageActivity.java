// Stand-in for android-crop's com.soundcloud.android.crop.CropImageActivity: without its touch UI,
// it takes the largest centred area of the asked aspect, scales it down to fit max_x/max_y, writes
// it as JPEG to the output Uri and answers RESULT_OK with the output, or Crop.RESULT_ERROR with the
// error.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getData();
        Uri output = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            if (source == null || output == null) {
                throw new IllegalArgumentException("source and output are required");
            }
            Bitmap image;
            try (InputStream is = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(is);
            }
            if (image == null) {
                throw new IOException("Cannot decode " + source);
            }
            Rect area = cropArea(image.getWidth(), image.getHeight(),
                in.getIntExtra(Crop.EXTRA_ASPECT_X, 0), in.getIntExtra(Crop.EXTRA_ASPECT_Y, 0));
            int[] size = outputSize(area.width(), area.height(),
                in.getIntExtra(Crop.EXTRA_MAX_X, 0), in.getIntExtra(Crop.EXTRA_MAX_Y, 0));
            Bitmap cropped = Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());
            if (size[0] != area.width() || size[1] != area.height()) {
                cropped = Bitmap.createScaledBitmap(cropped, size[0], size[1], true);
            }
            try (OutputStream os = getContentResolver().openOutputStream(output)) {
                if (os == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                    throw new IOException("Cannot write " + output);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** The largest centred area of aspect x:y (the whole image when no aspect is asked). */
    static Rect cropArea(int width, int height, int aspectX, int aspectY) {
        int w = width, h = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                w = (int) ((long) height * aspectX / aspectY);
            } else {
                h = (int) ((long) width * aspectY / aspectX);
            }
        }
        int left = (width - w) / 2, top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Scales w x h down, keeping its aspect, to fit maxX x maxY (0 means no limit). */
    static int[] outputSize(int w, int h, int maxX, int maxY) {
        double scale = 1;
        if (maxX > 0 && w > maxX) {
            scale = Math.min(scale, (double) maxX / w);
        }
        if (maxY > 0 && h > maxY) {
            scale = Math.min(scale, (double) maxY / h);
        }
        return new int[]{Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale))};
    }
}
