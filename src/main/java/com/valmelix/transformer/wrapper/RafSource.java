package com.valmelix.transformer.wrapper;

import com.valmelix.transformer.wrapper.media.LazyFileMediaSource;

import java.io.FileNotFoundException;

/**
 * A {@link com.valmelix.transformer.wrapper.media.LazyFileMediaSource} implementation that reads from
 * the {@link EncryptedRandomAccessFile} of an {@link FPFileDescriptor}.
 */
public class RafSource extends LazyFileMediaSource {
    private final EncryptedRandomAccessFile file;

    public RafSource(FPFileDescriptor fpfd) {
        // Fetched once, so openFile always returns this same instance; an existing wrapper gets
        // its reference count incremented.
        file = fpfd.getFile(true);
    }


    @Override
    protected EncryptedRandomAccessFile openFile() throws FileNotFoundException {
        // The descriptor's wrapper could not be opened.
        if (file == null) throw new FileNotFoundException("Can't open the descriptor's file");
        return file;
    }
}
