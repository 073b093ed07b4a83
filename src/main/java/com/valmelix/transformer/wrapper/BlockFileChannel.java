/*
 * Adapts a FileChannel to BlockStorage by treating the file as numbered blocks of BLOCK_SIZE
 * bytes, where block n starts at byte n times BLOCK_SIZE. The methods that read or write data are
 * synchronized because each one first moves the channel's shared position and then transfers from
 * it. Two interleaved calls would read or write at the wrong offset. Writes succeed only when
 * JNIUtils.USE_FUNCTION_PATCHING is set and TransformerLibs reports transforms enabled; otherwise
 * they fail as a read-only filesystem.
 */
package com.valmelix.transformer.wrapper;

import com.valmelix.locksmith.JNIUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Android library wrapper class
 *
 */
public class BlockFileChannel implements
        BlockStorage {

    private FileChannel channel;

    public BlockFileChannel(FileChannel dataFileChannel) {
        this.channel = dataFileChannel;
    }

    @Override
    public synchronized long size() throws IOException {
        return channel.size();
    }

    @Override
    public synchronized void setSize(long size) throws IOException {
        // FileChannel.truncate only shrinks a file, so a larger size is reached by writing its
        // last byte.
        if (size > channel.size()) {
            // For example, asking for 100 bytes on a 40-byte file writes one zero byte at offset
            // 99, and the gap reads back as zeros.
            channel.write(ByteBuffer.wrap(new byte[1]), size - 1);
        } else {
            channel.truncate(size);
        }
    }

    /**
     * Rules for every call: the block id is non-negative, the buffer is exactly BLOCK_SIZE long,
     * and length is from 1 to BLOCK_SIZE. read passes a length of 1 only to satisfy the length
     * check.
     */
    private void validateBlock(int dataBlockId, byte buffer[], int length) {
        if (dataBlockId < 0)
            throw new RuntimeException("Inalid dataBlockId: " + dataBlockId);
        if (buffer == null || buffer.length != BLOCK_SIZE)
            throw new RuntimeException("Invalid buffer");
        if (length <= 0 || length > BLOCK_SIZE)
            throw new RuntimeException("Invalid length: " + length);
    }

    @Override
    public synchronized int read(int dataBlockId, byte[] outBuffer)
            throws IOException {
        validateBlock(dataBlockId, outBuffer, 1);
        int bytesRead = 0;

        // The long cast comes before the multiply so large ids do not overflow an int. With a
        // BLOCK_SIZE of 4096, block 600,000 starts at byte 2,457,600,000, past Integer.MAX_VALUE.
        long pos = ((long) dataBlockId) * BLOCK_SIZE;
        channel.position(pos);

        int readtotal = 0;
        // A single channel read may return fewer bytes than asked, so it loops until the block is
        // full or a read returns 0 or -1. A short last block returns its real length, for example
        // 10, and a block past the end returns 0.
        do {
            int maxread = BLOCK_SIZE - readtotal;
            ByteBuffer bb = ByteBuffer.wrap(outBuffer, readtotal, maxread);
            bytesRead = channel.read(bb);
            // -1 at end of file is not a count.
            if (bytesRead > 0) readtotal += bytesRead;
        } while (bytesRead > 0 && readtotal != outBuffer.length);
        return readtotal;
    }

    @Override
    public synchronized void write(int dataBlockId, byte[] inBuffer, int length)
            throws IOException {
        validateBlock(dataBlockId, inBuffer, length);
        if (JNIUtils.USE_FUNCTION_PATCHING && !TransformerLibs.isTransformDisabled()) {
            long pos = ((long) dataBlockId) * BLOCK_SIZE;
            channel.position(pos);
            // Only length bytes, so the last block does not pad the file to 4096.
            ByteBuffer bytes = ByteBuffer.wrap(inBuffer, 0, length);
            channel.write(bytes);
        } else {
            throw new IOException("Read-only filesystem!");
        }
    }

    @Override
    public void setFileName(String fileName) throws IOException {
    }

}
