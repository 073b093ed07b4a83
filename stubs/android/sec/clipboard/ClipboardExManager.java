// Stand-in for Samsung's private framework service android.sec.clipboard.ClipboardExManager
// ("clipboardEx"; device SDK, not to be had): an in-memory clipboard, newest clip first.
// ELRERO_DUMMY_STUB tells the wrapper's API self-check that this is the stand-in.
package android.sec.clipboard;

import android.content.ClipData;
import android.content.Context;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataIntent;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.sec.clipboard.data.list.ClipboardDataUri;

import java.util.ArrayList;

public class ClipboardExManager {
    public static final boolean ELRERO_DUMMY_STUB = true;

    private final ArrayList<ClipboardData> clips = new ArrayList<>();

    public ClipboardExManager(Context context) {
    }

    /** The newest clip when it has the format (0: any), else null. */
    public ClipboardData getData(int format) {
        synchronized (clips) {
            ClipboardData latest = clips.isEmpty() ? null : clips.get(0);
            return latest != null && (format == 0 || latest.GetFomat() == format) ? latest : null;
        }
    }

    public ClipboardData getData(Context context, int format) {
        return getData(format);
    }

    public boolean getData(Context context, int format, IClipboardDataPasteEvent event) {
        ClipboardData data = getData(format);
        if (data == null || event == null) {
            return false;
        }
        event.onClipboardDataPaste(data);
        return true;
    }

    public int getDataListSize() {
        synchronized (clips) {
            return clips.size();
        }
    }

    public boolean hasData(int format) {
        return getData(format) != null;
    }

    public boolean hasDataOf(int format) {
        synchronized (clips) {
            for (ClipboardData clip : clips) {
                if (format == 0 || clip.GetFomat() == format) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean setData(Context context, ClipboardData data) {
        if (data == null) {
            return false;
        }
        synchronized (clips) {
            clips.add(0, data);
        }
        return true;
    }

    /** Converts the first item; overwrite replaces the newest clip instead of adding one. */
    public boolean setData(Context context, ClipData data, boolean overwrite) {
        ClipboardData clip = null;
        if (data != null && data.getItemCount() > 0) {
            ClipData.Item item = data.getItemAt(0);
            if (item.getHtmlText() != null) {
                ClipboardDataHTMLFragment html = new ClipboardDataHTMLFragment();
                html.SetHTMLFragment(item.getHtmlText());
                clip = html;
            } else if (item.getText() != null) {
                ClipboardDataText text = new ClipboardDataText();
                text.SetText(item.getText());
                clip = text;
            } else if (item.getIntent() != null) {
                ClipboardDataIntent intent = new ClipboardDataIntent();
                intent.SetIntent(item.getIntent());
                clip = intent;
            } else if (item.getUri() != null) {
                ClipboardDataUri uri = new ClipboardDataUri();
                uri.SetUri(item.getUri());
                clip = uri;
            }
        }
        if (clip == null) {
            return false;
        }
        synchronized (clips) {
            if (overwrite && !clips.isEmpty()) {
                clips.remove(0);
            }
            clips.add(0, clip);
        }
        return true;
    }
}
