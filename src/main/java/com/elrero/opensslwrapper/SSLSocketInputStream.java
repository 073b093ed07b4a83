/*
 * Each read goes straight to the socket's native read, and closing the stream closes the socket.
 */
package com.elrero.opensslwrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the decrypted stream of an OpenSSL {@link SSLSocket}.
 */
public class SSLSocketInputStream extends InputStream {
    private final SSLSocket socket;

    public SSLSocketInputStream(SSLSocket socket) {
        this.socket = socket;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masking with 0xff returns byte 0xFF as 255 rather than -1; a native result of 0 is
        // treated as the end of the stream.
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length read returns 0 without calling the natives, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        // nativeReadArray gives -1 at the end of the stream.
        return socket.nativeReadArray(b, off, len);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
