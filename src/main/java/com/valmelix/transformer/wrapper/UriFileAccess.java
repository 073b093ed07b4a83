/*
 * Opens a content URI lazily as an EncryptedRandomAccessFile for a media source. openFile opens a
 * read-only descriptor through the content resolver and wraps it. close releases the parent's
 * resources first, then the descriptor.
 */
package com.valmelix.transformer.wrapper;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valmelix.cache.CommonUtils;
import com.valmelix.transformer.wrapper.media.LazyFileMediaSource;

import java.io.FileNotFoundException;

public class UriFileAccess extends LazyFileMediaSource {
  private final Context context;
  private final Uri uri;
  private ParcelFileDescriptor descriptor;

  public UriFileAccess(Context context, Uri uri) {
    // Keeps the application context rather than the context passed in.
    this.context = context.getApplicationContext();
    this.uri = uri;
  }

    @Override
    protected synchronized EncryptedRandomAccessFile openFile() throws FileNotFoundException {
        // The descriptor is kept in a field so that close can release it.
        this.descriptor = StaticWrappers.openFileDescriptor(this.context.getContentResolver(), this.uri, "r");
        EncryptedRandomAccessFile file = StaticWrappers.wrapParcelFd(this.descriptor).getFile(true);
        if (file == null) throw new FileNotFoundException("Can't open " + this.uri);
        return file;
    }

  @Override
  public synchronized void close() {
    super.close();
    // The descriptor is null before the first open and after a close, so the step is skipped then.
    if(this.descriptor != null) {
      CommonUtils.closeQuietly(this.descriptor);
      this.descriptor = null;
    }
  }
}
