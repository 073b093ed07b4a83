/*
 * A StreamResult that can also target an FPFile. It sets its system id to the file's URI string,
 * and a JAXP transformer given only a system id writes to that location.
 */
package com.valmelix.transformer.wrapper;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

/**
 * Android library wrapper class
 *
 */
public class FileStreamResult extends StreamResult {

    public FileStreamResult(OutputStream out) {
        super(out);
    }

    public FileStreamResult(Writer w) {
        super(w);
    }

    public FileStreamResult(String systemId) {
        super(systemId);
    }

    public FileStreamResult(FPFile file) {
        super();
        attachFileUri(this, file);
    }

    /**
     * Works on any StreamResult, so plain StreamResult objects can target an FPFile too.
     */
    public static void attachFileUri(StreamResult streamResult, FPFile file) {
    	streamResult.setSystemId(file.toURI().toString());
    }
}
