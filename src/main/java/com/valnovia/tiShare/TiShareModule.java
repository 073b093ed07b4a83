/*
 * Exposes two methods to Titanium JavaScript for handling files shared into the app through an
 * Intent. getFilePaths turns the EXTRA_STREAM references of a passed intent into strings, and the
 * caller hands those strings back to getSharedFiles. getSharedFiles reports native file paths to a
 * callback under the key "images". A single reference containing "provider" is first copied into
 * the app's cache directory under its display name, with isInsideDir and toByteArray supporting
 * the copy, while other references are resolved in place.
 */
package com.valnovia.tiShare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.ContentProviderWrappers;
import com.valmelix.transformer.wrapper.StaticWrappers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.io.TiBaseFile;
import org.appcelerator.titanium.io.TiFileFactory;
import org.appcelerator.titanium.proxy.IntentProxy;

public class TiShareModule extends KrollModule {
    /**
     * Captured once when the module is constructed, and used later for the content resolver and
     * the cache directory.
     */
    Activity activity = TiApplication.getAppCurrentActivity();

    @Kroll.method
    public String[] getFilePaths(@Kroll.argument KrollDict options) {

        // The "tiActivity" option must hold an IntentProxy; if it is missing, the next call throws
        // NullPointerException.
        IntentProxy tiActivityIntent = (IntentProxy) options.get("tiActivity");

        // A string EXTRA_STREAM takes precedence, and only without one is the parcelable list
        // used, each item converted with String.valueOf, which for a Uri gives its string form.
        String url = tiActivityIntent.getStringExtra(Intent.EXTRA_STREAM);

        ArrayList<Parcelable> parcelData =  FPIntent.getParcelableArrayListExtra(tiActivityIntent.getIntent(), Intent.EXTRA_STREAM);

        String[] parcebaleData = null;
        if (url != null && url instanceof String) {
            parcebaleData = new String[1];
            parcebaleData[0] = url;
        } else if (parcelData != null && parcelData.size() > 0) {
            parcebaleData = new String[parcelData.size()];
            for (int i = 0; i < parcelData.size(); i++) {
                parcebaleData[i] = String.valueOf(parcelData.get(i));
            }

        }
        // Null is returned when neither a string nor a non-empty list is present.
        return parcebaleData;
    }


    @Kroll.method
    public void getSharedFiles(@Kroll.argument KrollDict options) {

        Object[] objects = (Object[]) options.get("parcebaleData");
        if (objects != null) {
            String[] uri = null;
            if (objects != null) {
                // Each element must be a String, otherwise Arrays.copyOf throws
                // ArrayStoreException.
                uri = Arrays.copyOf(objects, objects.length, String[].class);
            }
            final KrollFunction callBack = (KrollFunction) options.get("callBack");

            KrollDict response = new KrollDict();

            if (uri != null) {
                // A single reference containing "provider" is copied whole into the cache
                // directory, named by its display name.
                if (uri.length == 1 && uri[0].indexOf("provider") != -1) {
                    try {
                        String name;
                        // Only the first row's DISPLAY_NAME is read; an empty cursor makes
                        // getString throw, which the outer catch logs.
                        try (Cursor cursor = ContentProviderWrappers.queryResolver(activity.getContentResolver(), Uri.parse(uri[0]), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            cursor.moveToFirst();
                            name = cursor.getString(0);
                        }

                        String _cacheDir = StaticWrappers.getCacheDir(activity).getAbsolutePath();
                        String _path = _cacheDir + "/" + name;
                        // For example, cache "/data/c" and name "../x" resolve to "/data/x", which
                        // lies outside the cache, so the copy is refused and no callback is made.
                        if (!isInsideDir(_cacheDir, _path)) {
                            throw new IOException("Shared file name resolves outside the cache directory");
                        }

                        TiBaseFile tiBaseFile = TiFileFactory.createTitaniumFile(_path, false);
                        try (InputStream inputStream = StaticWrappers.openInputStream(activity.getContentResolver(), Uri.parse(uri[0]));
                             OutputStream outputStream = tiBaseFile.getOutputStream()) {
                            // The whole stream is held in memory, then written in a single call.
                            outputStream.write(toByteArray(inputStream));
                        }

                        String[] images = new String[]{tiBaseFile.nativePath()};
                        response.put("images", images);
                        callBack.call(getKrollObject(), response);
                    } catch (Exception ex) {
                        Log.e("SharedFile", "getSharedImage provider", ex);
                    }
                } else if (uri.length == 1) {
                    // Other single references are not copied but are resolved through
                    // TiFileFactory as they stand.
                    TiBaseFile tiBaseFile = TiFileFactory.createTitaniumFile(uri, false);
                    String[] images = new String[]{tiBaseFile.nativePath()};
                    response.put("images", images);
                    callBack.call(getKrollObject(), response);

                } else if (uri.length > 1) {
                    // Multiple references are resolved in order, without the provider check or any
                    // copy.
                    String[] images = new String[uri.length];
                    for (int i = 0; i < uri.length; i++) {
                        TiBaseFile tiBaseFile = TiFileFactory.createTitaniumFile(uri[i], false);
                        images[i] = tiBaseFile.nativePath();
                    }

                    response.put("images", images);
                    callBack.call(getKrollObject(), response);
                }
            }
        }
    }

    private static boolean isInsideDir(String dir, String path) throws IOException {
        // The trailing separator stops a sibling such as "/data/cache2/x" from matching
        // "/data/cache", and it also rejects a path equal to the directory itself.
        String base = new File(dir).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Copies the stream to its end. A null stream gives an empty array, and on an exception the
     * bytes read so far are returned.
     */
    private byte[] toByteArray(InputStream inputStream) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if (inputStream != null) {
            try {
                byte[] buffer = new byte[8192];
                // Each read returns up to 8192 bytes, and the loop stops at -1, the end of the
                // stream.
                for (int n; (n = inputStream.read(buffer)) != -1; ) {
                    bos.write(buffer, 0, n);
                }
            } catch (Exception ex) {
                Log.e("SharedFile", "toByteArray", ex);
            }
        }
        return bos.toByteArray();
    }
}
