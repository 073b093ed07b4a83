/*
 * Lists the device's images in a grid and toggles a selection on each tap. paths holds the listed
 * images in query order, and selected holds the chosen ones in the order they were picked. The
 * adapter redraws from both after each toggle. Every look option comes from an intent extra with a
 * fallback, and Done returns selected under EXTRA_IMAGES, which GalleryResultHandler reads.
 */
package in.prashant.imagepicker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.valnovia.mobile.jira.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lists the device's images in a grid; a tap selects or deselects one (up to maxImageSelection
 * when it is above 0), Done answers RESULT_OK with the chosen paths under "images", Back cancels.
 */
public class ImagePickerActivity extends Activity {
    static final String EXTRA_IMAGES = "images";
    /**
     * Grid position i is index i here; toggle and the adapter both look paths up by position.
     */
    final ArrayList<String> paths = new ArrayList<>();
    /**
     * Keeps pick order for the result and holds each path at most once.
     */
    final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private GridAdapter adapter;
    private int maxSelection, imageHeight, coverColor, checkColor;
    private String maxMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker);
        Intent in = getIntent();
        setTitle(in.getStringExtra("title"));
        // color gives the fallback when the extra is absent or parseColor rejects it.
        getWindow().setStatusBarColor(color(in, "colorPrimaryDark", Color.BLACK));
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(color(in, "colorPrimary", Color.DKGRAY)));
        }
        findViewById(R.id.image_picker_root).setBackgroundColor(color(in, "backgroundColor", Color.WHITE));
        coverColor = color(in, "coverViewColor", 0x66000000);
        checkColor = color(in, "checkMarkColor", Color.GREEN);
        maxSelection = in.getIntExtra("maxImageSelection", 0);
        maxMessage = in.getStringExtra("maxImageMessage");
        imageHeight = in.getIntExtra("imageHeight", 0);

        GridView grid = findViewById(R.id.image_picker_grid);
        // At least one column, even when the caller passes 0 or less.
        int columns = Math.max(1, in.getIntExtra("columnCount", 3));
        grid.setNumColumns(columns);
        // dividerEnabled 0 turns spacing off whatever dividerWidth says. Otherwise the spacing is
        // dividerWidth pixels, 4 by default.
        int spacing = in.getIntExtra("dividerEnabled", 1) != 0 ? in.getIntExtra("dividerWidth", 4) : 0;
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        loadImages();
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));

        Button done = findViewById(R.id.image_picker_done);
        String doneTitle = in.getStringExtra("doneButtonTitle");
        done.setText(doneTitle != null ? doneTitle : "Done");
        done.setOnClickListener(v -> {
            // Copied into an ArrayList because the extra takes a list; its order is the pick
            // order.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_IMAGES, new ArrayList<>(selected)));
            finish();
        });
    }

    private static int color(Intent in, String key, int fallback) {
        String value = in.getStringExtra(key);
        try {
            return value == null ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** The device's images, newest first. */
    private void loadImages() {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Newest first by DATE_ADDED. Rows with a null DATA path are skipped, and a null cursor
        // leaves the list empty.
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    paths.add(path);
                }
            }
        }
    }

    void toggle(int position) {
        String path = paths.get(position);
        // A true result from remove means the tap deselected, so only a new pick is checked
        // against the limit. With maxSelection 2 and two picked, a third tap only shows the toast,
        // while tapping a picked image frees a slot.
        if (!selected.remove(path)) {
            if (maxSelection > 0 && selected.size() >= maxSelection) {
                Toast.makeText(this, maxMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    /** The image decoded at about size pixels on its shorter side. */
    static Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The first decode fills only the dimensions into opts; sampled turns the same options
        // into the real decode.
        BitmapFactory.decodeFile(path, opts);
        return BitmapFactory.decodeFile(path, sampled(opts, size));
    }

    /** opts, after a bounds-only decode, set to decode the image at about size pixels on its shorter side. */
    static BitmapFactory.Options sampled(BitmapFactory.Options opts, int size) {
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample size while the shorter side would still reach size after one more
        // halving. For 4000x3000 and size 256: 1500, 750 and 375 pass but 187 does not, so
        // inSampleSize ends at 8, about 375 pixels.
        while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= size) {
            opts.inSampleSize *= 2;
        }
        return opts;
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell only when it is an ImageView; the thumbnail is decoded anew
            // on each call.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImagePickerActivity.this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                imageHeight > 0 ? imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
            String path = paths.get(position);
            view.setImageBitmap(thumbnail(path, 256));
            boolean on = selected.contains(path);
            view.setBackgroundColor(on ? checkColor : Color.TRANSPARENT);
            // A selected cell gets 8 pixels of padding that show the check colour as a border, and
            // the cover colour tints the image. Unselected cells undo both because cells are
            // recycled.
            view.setPadding(on ? 8 : 0, on ? 8 : 0, on ? 8 : 0, on ? 8 : 0);
            if (on) {
                view.setColorFilter(coverColor);
            } else {
                view.clearColorFilter();
            }
            return view;
        }
    }
}
