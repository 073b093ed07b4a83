/*
 * Loads Typefaces for FPFile paths. With JNIUtils.USE_VFS set, the file's own path goes straight
 * to Typeface.createFromFile. Otherwise an encrypted file falls back to Typeface.DEFAULT and a
 * plain one loads from its external path. The String overload wraps its path in an FPFile first.
 */
package com.valmelix.transformer.wrapper;

import android.graphics.Typeface;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.logger.Logger;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

/**
 * Android library wrapper class
 *
 */
public final class FileResources {

    private FileResources() {
        super();
    }

    public static Schema createSchema(SchemaFactory schemaFactory, FPFile file) {
        throw new UnsupportedOperationException("SchemaFactory.newSchema(File) not yet supported.");
    }

    public static Typeface loadTypeface(FPFile file) {
        String path;
        if (JNIUtils.USE_VFS) {
            path = file.getPath();
            return Typeface.createFromFile(path);
        }
        
        // Typeface.createFromFile reads the raw file, so encrypted content cannot be loaded that
        // way; the default face is returned instead.
        if (file.encrypted()) {
            Logger.d("Punts", "Can't load encrypted font, using default: " + file);
            return Typeface.DEFAULT;
        }
        if (JNIUtils.USE_VFS) {
            throw new RuntimeException("Old unsupported code path invoked!");
        }
        path = file.getExternalPath();
        return Typeface.createFromFile(path);
    }

    public static Typeface loadTypeface(String path) {
        return loadTypeface(new FPFile(path));
    }
}
