/*
 * Turns the picker's result into one async callback. Request 111 with RESULT_OK and a path list
 * counts as a choice, and anything else counts as a cancel with no images. A launch failure
 * reports its message instead.
 */
package in.prashant.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.util.TiActivityResultHandler;

/**
 * Hands the picker's answer to request 111 to the caller's callback: {success, cancel, images,
 * count}, or {success: false, error} when the picker could not start.
 */
public class GalleryResultHandler implements TiActivityResultHandler {
    static final int REQUEST_CODE = 111;
    private final KrollFunction callback;
    private final KrollObject krollObject;

    public GalleryResultHandler(KrollFunction callback, KrollObject krollObject) {
        this.callback = callback;
        this.krollObject = krollObject;
    }

    @Override
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other requests, or with no callback to call, are dropped.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(ImagePickerActivity.EXTRA_IMAGES);
        // cancel is always the opposite of success, so RESULT_OK without a path list also reads as
        // a cancel. For example, Back gives {success:false, cancel:true, images:[], count:0}.
        boolean chosen = resultCode == Activity.RESULT_OK && paths != null;
        KrollDict result = new KrollDict();
        result.put("success", chosen);
        result.put("cancel", !chosen);
        String[] images = chosen ? paths.toArray(new String[0]) : new String[0];
        result.put("images", images);
        result.put("count", images.length);
        callback.callAsync(krollObject, result);
    }

    @Override
    public void onError(Activity activity, int requestCode, Exception e) {
        if (callback != null) {
            KrollDict result = new KrollDict();
            result.put("success", false);
            result.put("cancel", false);
            // cancel stays false here, so the caller can tell a launch error from a user cancel.
            // images and count are left out.
            result.put("error", e.getMessage());
            callback.callAsync(krollObject, result);
        }
    }
}
