package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valmelix.cache.CommonUtils;
import com.valmelix.transformer.wrapper.StaticWrappers;

import java.io.IOException;
import java.nio.channels.FileChannel;

/** Opens a read-only FileChannel for a content {@link Uri}. The ParcelFileDescriptor and
 *  FileChannel are opened lazily on first use and stay open until close() is called. */
class UriChannelProvider extends ChannelMediaSource {
    private final Context context;
    private final Uri uri;
    private ParcelFileDescriptor descriptor;
    private FileChannel channel;

    UriChannelProvider(Context context, Uri uri) {
        // The application context is kept, so the provider does not hold the caller's context.
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    protected synchronized FileChannel openChannel() throws IOException {
        checkNotClosed();
        // One descriptor and channel are reused across calls. Synchronization keeps concurrent
        // callers from opening two.
        if (channel == null) {
            descriptor = StaticWrappers.openFileDescriptor(context.getContentResolver(), uri, "r");
            channel = createChannel(descriptor.getFileDescriptor());
        }
        return channel;
    }

    @Override
    public synchronized void close() {
        super.close();
        // The channel is closed before its descriptor. Nulling both keeps a later openChannel from
        // returning the closed channel.
        CommonUtils.closeQuietly(channel);
        CommonUtils.closeQuietly(descriptor);
        channel = null;
        descriptor = null;
    }
}
