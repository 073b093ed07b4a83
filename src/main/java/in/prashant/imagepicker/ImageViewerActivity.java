/*
 * Shows a grid of the ImageViewerInfo items in the "images" extra, or an empty grid when that
 * extra is missing. Each cell reuses a recycled item view and decodes its image through
 * StaticWrappers, sampled to about 512 pixels by the picker's sampled. Titles are hidden when
 * empty and coloured from their own colour strings, with fallbacks.
 */
package in.prashant.imagepicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelix.transformer.wrapper.StaticWrappers;
import com.valnovia.mobile.jira.R;

import java.util.ArrayList;

/** Shows the images it is given under "images", each with its title in its colours. */
public class ImageViewerActivity extends Activity {
    ArrayList<ImageViewerInfo> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        setTitle(getIntent().getStringExtra("title"));
        images = getIntent().getParcelableArrayListExtra("images");
        if (images == null) {
            images = new ArrayList<>();
        }
        GridView grid = findViewById(R.id.image_viewer_grid);
        grid.setBackgroundColor(color(getIntent().getStringExtra("backgroundColor"), Color.BLACK));
        // At least one column, two by default.
        grid.setNumColumns(Math.max(1, getIntent().getIntExtra("columnCount", 2)));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.image_viewer_item, parent, false);
                ImageViewerInfo info = images.get(position);
                ((ImageView) item.findViewById(R.id.image_viewer_image)).setImageBitmap(load(info.imagePath));
                TextView title = item.findViewById(R.id.image_viewer_title);
                title.setText(info.imageTitle);
                // GONE for a null or empty title, so the cell shows the image alone.
                title.setVisibility(info.imageTitle == null || info.imageTitle.isEmpty() ? View.GONE : View.VISIBLE);
                title.setTextColor(color(info.titleColor, Color.WHITE));
                // Falls back to half-transparent black behind the title.
                title.setBackgroundColor(color(info.titleBackgroundColor, 0x80000000));
                return item;
            }
        });
    }

    /** The app's own image (read through the wrapper), reduced to about 512 pixels. */
    private static Bitmap load(String path) {
        path = path.replaceFirst("file://", "");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // A bounds-only decode, as in thumbnail, gives sampled the dimensions it needs to pick the
        // sample size.
        StaticWrappers.decodeBitmapFileWithOptions(path, opts);
        return StaticWrappers.decodeBitmapFileWithOptions(path, ImagePickerActivity.sampled(opts, 512));
    }

    /** "#fff" short forms too, as the module's defaults use them. */
    static int color(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        // Expands #rgb to #rrggbb, for example "#fa0" to "#ffaa00", since parseColor takes only
        // six or eight hex digits.
        if (value.matches("#[0-9a-fA-F]{3}")) {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
