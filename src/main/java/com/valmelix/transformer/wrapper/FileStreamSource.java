/*
 * A StreamSource that can read from an FPFile. attachFile gives the source a lazily opened stream
 * over FPFileInputStream and a system id made from the file's absolute path. JAXP reads from the
 * stream and resolves relative references against the system id. Because openStream's wrapper
 * opens the file only on its first available, read or skip call, building a source opens nothing.
 */
package com.valmelix.transformer.wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.stream.StreamSource;

/**
 * Android library wrapper class
 *
 */
public class FileStreamSource extends StreamSource {
	
    public FileStreamSource(InputStream inputStream) {
        super(inputStream);
    }

    public FileStreamSource(Reader reader) {
        super(reader);
    }

    public FileStreamSource(String systemID) {
        super(systemID);
    }
    
    public FileStreamSource(InputStream inputStream, String systemID) {
        super(inputStream, systemID);
    }

    public FileStreamSource(Reader reader, String systemID) {
        super(reader, systemID);
    }
    
    /**
     * Starts empty, then attachFile sets both the stream and the system id.
     */
    public FileStreamSource(FPFile file) {
    	super();
        attachFile(this, file);
    }
    
    /**
     * Returns a stream that opens the file lazily on first use.
     */
    public static InputStream openStream(final FPFile file) {
        return new InputStream() {
            // Stays null until the first call that needs data.
            private InputStream delegate = null;

            private void ensureOpen() throws FileNotFoundException {
                if (delegate == null) {
                    // A FileNotFoundException from the file stream comes out of that first read,
                    // available or skip call, not when the source is built. A later call tries to
                    // open the file again because delegate is still null.
                    delegate = new FPFileInputStream(file);
                }
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#available()
             */
            @Override
            public int available() throws IOException {
                ensureOpen();
                return delegate.available();
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#close()
             */
            @Override
            public void close() throws IOException {
                // An unread source has nothing to close; opening it here would fail for a missing file.
                if (delegate != null) delegate.close();
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#read()
             */
            @Override
            public int read() throws IOException {
                ensureOpen();
                return delegate.read();
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#read(byte[])
             */
            @Override
            public int read(byte[] b) throws IOException {
                ensureOpen();
                return delegate.read(b);
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#read(byte[], int, int)
             */
            @Override
            public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                ensureOpen();
                return delegate.read(buffer, byteOffset, byteCount);
            }

            /* (non-Javadoc)
             * @see java.io.InputStream#skip(long)
             */
            @Override
            public long skip(long byteCount) throws IOException {
                ensureOpen();
                return delegate.skip(byteCount);
            }

        };
    }

    public static void attachFile(StreamSource streamSource, 
            FPFile file) {
    	// The stream is what gets read; the system id only gives a base location for relative
    	// references.
    	InputStream is = openStream(file);
    	streamSource.setInputStream(is);
    	// setSystemId(File) turns the file into a file URI string, for example "/data/a.xsl"
    	// becomes "file:/data/a.xsl".
    	final File f = new File(file.getAbsolutePath());
    	streamSource.setSystemId(f);
    }
}
