/*
 * Adds PrintWriter constructors that take an FPFile or a file name and write through a
 * RandomFileOutputStream, alongside stream and writer constructors that pass straight to
 * PrintWriter.
 */
package com.valmelix.transformer.wrapper;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * PrintWriter whose file-based constructors write through a RandomFileOutputStream.
 */
public class FileBackedPrintWriter extends PrintWriter {
    /**
     * These four forward unchanged to the matching PrintWriter constructor.
     */
    public FileBackedPrintWriter(OutputStream out) {
        super(out);
    }

    public FileBackedPrintWriter(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
    }

    public FileBackedPrintWriter(Writer out) {
        super(out);
    }

    public FileBackedPrintWriter(Writer out, boolean autoFlush) {
        super(out, autoFlush);
    }

    /**
     * Without a charset name, PrintWriter(OutputStream) encodes with the platform default charset
     * and does not auto-flush.
     */
    public FileBackedPrintWriter(FPFile file) throws FileNotFoundException {
        super(new RandomFileOutputStream(file));
    }

    /**
     * OutputStreamWriter resolves the charset name and throws UnsupportedEncodingException for one
     * it does not know.
     */
    public FileBackedPrintWriter(FPFile file, String csn) throws UnsupportedEncodingException, FileNotFoundException {
        super(new OutputStreamWriter(new RandomFileOutputStream(file), csn));
    }

    /**
     * Same as the FPFile forms, except RandomFileOutputStream is given the name string.
     */
    public FileBackedPrintWriter(String filename) throws FileNotFoundException {
        super(new RandomFileOutputStream(filename));
    }

    public FileBackedPrintWriter(String filename, String csn) throws UnsupportedEncodingException, FileNotFoundException {
        super(new OutputStreamWriter(new RandomFileOutputStream(filename), csn));
    }
}
