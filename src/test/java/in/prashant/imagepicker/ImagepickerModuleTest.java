/*
 * Tests ImagepickerModule end to end under Robolectric. The first test checks that denied storage
 * only shows a toast. The second follows openGallery into ImagePickerActivity and back to the
 * script callback. The third checks the custom gallery viewer and the blob helpers that load and
 * resize images. MediaProvider answers media-store queries from the static gallery list, which a
 * test fills and tearDown clears together with the licence reset. image() writes real PNG files to
 * the activity's cache so the paths can be decoded later.
 */
package in.prashant.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.valmelix.testing.GrantedLicence;
import com.valnovia.mobile.jira.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.TiTestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagepickerModuleTest {
    /**
     * Image paths shared between a test and MediaProvider, in insertion order. It must be cleared
     * after each test, or its paths leak into the next test's grid.
     */
    static final List<String> gallery = new ArrayList<>();

    /** The device's media store: the paths of its images. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection: always a single DATA column with one row per
         * gallery path, so grid position i is gallery.get(i).
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : gallery) {
                c.addRow(new Object[] {path});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        gallery.clear();
        GrantedLicence.reset();
    }

    /**
     * Writes a blank w×h ARGB PNG to the activity's cache and returns its absolute path. The size
     * is what the blob assertions later read back.
     */
    private static String image(Activity a, String name, int w, int h) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void deniedStorageOnlyToasts() throws Exception {
        Activity a = TiTestApp.start();
        ImagepickerModule m = TiTestApp.require("in.prashant.imagepicker");
        // The denial is set on the application before openGallery, which is where the module
        // checks the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        m.openGallery(new KrollDict());
        assertEquals("Storage permissions are denied.", ShadowToast.getTextOfLatestToast());
        // No picker was launched for a result.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void galleryReturnsTheChosenImagesToTheCallback() throws Exception {
        Activity a = TiTestApp.start();
        ImagepickerModule m = TiTestApp.require("in.prashant.imagepicker");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the fake under MediaStore's authority, so the picker's media-store query
        // reaches MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        gallery.add(image(a, "one.png", 8, 8));
        gallery.add(image(a, "two.png", 8, 8));
        TiTestApp.Callback callback = new TiTestApp.Callback();
        KrollDict options = new KrollDict();
        options.put("callback", callback);
        // A limit of one, so the second grid click below must be refused.
        options.put("maxImageSelection", 1);
        options.put("title", "Pick");
        // bound for script code
        assertTrue(m.getClass().getMethod("openGallery", KrollDict.class).isAnnotationPresent(Kroll.method.class));

        m.openGallery(options);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        assertEquals(ImagePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the started intent, so the picker gets the options carried in it, such as the
        // title.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
        assertEquals("Pick", picker.getTitle().toString());
        GridView grid = picker.findViewById(R.id.image_picker_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Selects position 1, "two.png". The next click on position 0 would make two selections
        // against the limit of one.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0); // over the limit of one
        assertEquals("You cannot select more images.", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.image_picker_done).performClick();
        // Robolectric does not route results between activities, so the picker's result code and
        // intent are handed to the launching activity by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(true, callback.last().get("success"));
        // Only the first clicked image is returned, because the refused click added nothing.
        assertArrayEquals(new String[] {gallery.get(1)}, (String[]) callback.last().get("images"));
    }

    @Test
    public void customGalleryShowsItsImagesAndBlobsHaveTheAskedSize() throws Exception {
        Activity a = TiTestApp.start();
        ImagepickerModule m = TiTestApp.require("in.prashant.imagepicker");
        // A 2:1 image, so the aspect-preserving resize has a visible effect.
        String path = image(a, "wide.png", 40, 20);
        HashMap<String, Object> one = new HashMap<>();
        one.put("image", "file://" + path);
        one.put("imageTitle", "Wide");
        HashMap<String, Object> none = new HashMap<>();
        none.put("imageTitle", "no image");
        KrollDict options = new KrollDict();
        // The entry without an "image" key is left out of the grid, which is why the count below
        // is 1.
        options.put("images", new Object[] {one, none});

        m.createCustomGallery(options);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get();
        GridView grid = viewer.findViewById(R.id.image_viewer_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row for position 0.
        TextView title = grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_viewer_title);
        assertEquals("Wide", title.getText().toString());

        // getImage takes a file URI, while the resize helpers below take a bare path.
        TiBlob blob = m.getImage("file://" + path);
        assertEquals(40, blob.getWidth());
        assertEquals(20, blob.getHeight());
        // Keeps 2:1 inside a 10×10 box: 40×20 scaled by 10/40 gives 10×5.
        blob = m.resizeAsAspect(path, 10, 10);
        assertEquals(10, blob.getWidth());
        assertEquals(5, blob.getHeight());
        // Ignores the aspect and stretches to exactly 10×10.
        blob = m.resizeAsSame(path, 10, 10);
        assertEquals(10, blob.getWidth());
        assertEquals(10, blob.getHeight());
    }
}
