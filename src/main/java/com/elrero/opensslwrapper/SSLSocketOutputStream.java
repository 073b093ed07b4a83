/*
 * Writes go to the socket's native write calls, failures become IOExceptions, and closing the
 * stream closes the socket.
 */
package com.elrero.opensslwrapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through the TLS connection of an OpenSSL {@link SSLSocket}.
 */
public class SSLSocketOutputStream extends OutputStream {
    private final SSLSocket socket;

    public SSLSocketOutputStream(SSLSocket socket) {
        this.socket = socket;
    }

    @Override
    public void write(int b) throws IOException {
        if (socket.nativeWrite(b) < 1) {
            throw new IOException("write failed");
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        // The native write may take fewer bytes than asked, so the loop advances off and len until
        // all are sent; a result of 0 or less ends it with an exception, since the loop would
        // otherwise spin.
        while (len > 0) {
            int n = socket.nativeWriteArray(b, off, len);
            if (n <= 0) {
                throw new IOException("write failed");
            }
            off += n;
            len -= n;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
