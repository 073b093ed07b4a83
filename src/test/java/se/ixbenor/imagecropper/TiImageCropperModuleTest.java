/*
 * Drives TiImageCropperModule.open through a real CropImageActivity. crop() builds the cropper
 * from the intent the module started and hands its result back to the launching activity, standing
 * in for Android's result routing. One test covers all three outcomes in order: a successful 80×80
 * crop into the cache file "cropped", an unreadable image answered through the error callback and
 * a toast, and a cancel. Because the same callbacks are reused across the three calls, each step
 * is checked through call counts.
 */
package se.ixbenor.imagecropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.io.FileOutputStream;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.TiTestApp;
import org.appcelerator.titanium.io.TiFileFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TiImageCropperModuleTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /**
     * For w=300 the columns are: x<50 red, 50..149 blue, 150..249 green, and x≥250 red. The
     * centred 200×200 square spans x 50..249, so its left half is blue and its right half is
     * green.
     */
    private static File image(Activity a, String name, int w, int h) throws Exception {
        // red edges, then a blue and a green band that the centred square splits in two
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are laid out row by row, so the column is the index modulo the width.
            int x = i % w;
            pixels[i] = x < w / 6 || x >= w * 5 / 6 ? Color.RED : x < w / 2 ? Color.BLUE : Color.GREEN;
        }
        Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static KrollDict options(File image, TiTestApp.Callback success, TiTestApp.Callback error, TiTestApp.Callback cancel) {
        KrollDict o = new KrollDict();
        o.put("image", TiBlob.blobFromFile(TiFileFactory.createTitaniumFile(image.getAbsolutePath(), false)));
        o.put("success", success);
        o.put("error", error);
        o.put("cancel", cancel);
        // The crop size: the output is checked to be 80×80.
        o.put("size", 80);
        return o;
    }

    /** Runs the started crop the way Android would and hands its answer back. */
    private static ShadowActivity.IntentForResult crop(Activity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Only create() is run, and the result code and intent are read straight after it.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).create().get();
        shadowOf(a).receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return started;
    }

    @Test
    public void cropsIntoTheCacheAndAnswersSuccessErrorAndCancel() throws Exception {
        Activity a = TiTestApp.start();
        TiImageCropperModule m = TiTestApp.require("se.ixbenor.imagecropper");
        TiTestApp.Callback success = new TiTestApp.Callback(), error = new TiTestApp.Callback(), cancel = new TiTestApp.Callback();
        File in = image(a, "in.png", 300, 200);

        m.open(options(in, success, error, cancel));
        ShadowActivity.IntentForResult started = crop(a);
        assertEquals(Crop.REQUEST_CROP, started.requestCode);
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The module directs the cropper's output to the file "cropped" in the activity's cache.
        assertEquals(Uri.fromFile(new File(a.getCacheDir(), "cropped")), Crop.getOutput(started.intent));
        assertNotNull(success.last().get("image"));
        Bitmap cropped = BitmapFactory.decodeFile(new File(a.getCacheDir(), "cropped").getPath());
        assertEquals(80, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        // At scale 80/200, x=15 maps to source x 50+37.5=87.5 (blue) and x=65 maps to 212.5
        // (green).
        int left = cropped.getPixel(15, 40), right = cropped.getPixel(65, 40);
        // Loose thresholds allow for blending from scaling, and the hex value is shown if the
        // check fails.
        assertTrue(Integer.toHexString(left), Color.blue(left) > 200 && Color.red(left) < 60 && Color.green(left) < 60);
        assertTrue(Integer.toHexString(right), Color.green(right) > 200 && Color.red(right) < 60 && Color.blue(right) < 60);

        // an image that can't be read: the cropper answers RESULT_ERROR
        m.open(options(new File(a.getCacheDir(), "missing.png"), success, error, cancel));
        crop(a);
        assertNotNull(error.last().get("error"));
        // The error text passed to the callback is also the text shown in the toast.
        assertEquals(error.last().get("error"), ShadowToast.getTextOfLatestToast());
        // Still one success call, so the error path does not call success.
        assertEquals(1, success.calls.size());

        m.open(options(in, success, error, cancel));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancel is delivered directly, without running the cropper.
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancel.calls.size());
        // The cancel does not reach the error callback either.
        assertEquals(1, error.calls.size());
    }
}
