package com.valmelix.transformer.wrapper;

import android.content.ContentResolver;
import android.net.Uri;

import com.valmelix.UriRewriter;
import com.valmelix.locksmith.LockSmithWrapper;

/**
 * The DownloadManager the wrapper hands out: it works for the app's context, and the URIs it
 * hands back carry the authorities the app sees.
 */
public class FPDownloadManager extends android.app.DownloadManager {
    public FPDownloadManager(ContentResolver resolver, String packageName) {
        super(LockSmithWrapper.appContext);
    }

    @Override
    public Uri getUriForDownloadedFile(long id) {
        return UriRewriter.rewriteFileUri(super.getUriForDownloadedFile(id));
    }
}
