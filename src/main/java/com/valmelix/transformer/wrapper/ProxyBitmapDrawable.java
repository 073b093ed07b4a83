/*
 * BitmapDrawable subclass whose file-path constructors read the file through FPFileInputStream and
 * decode it with BitmapFactory. The no-argument, Resources, Bitmap and InputStream constructors
 * pass straight to BitmapDrawable.
 */
package com.valmelix.transformer.wrapper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valmelix.cache.CommonUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Proxy {@link android.graphics.drawable.BitmapDrawable}
 *
 */
public class ProxyBitmapDrawable extends BitmapDrawable {

    public ProxyBitmapDrawable() {
        super();
    }

    public ProxyBitmapDrawable(Resources res){
        super(res);
    }

    public ProxyBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    public ProxyBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * The path is opened through FPFileInputStream instead of BitmapDrawable's own path
     * constructor, and closed once decoded. A missing file throws FileNotFoundException.
     */
    public ProxyBitmapDrawable(String filepath) throws FileNotFoundException {
        super(decodeFile(filepath));
    }

    public ProxyBitmapDrawable(Resources res, String filepath) throws FileNotFoundException {
        super(res, decodeFile(filepath));
    }

    /**
     * Shared by both path constructors; the stream is closed in finally even when decoding throws.
     * BitmapFactory.decodeStream returns null for undecodable data, and that null bitmap reaches
     * the superclass unchanged.
     */
    private static Bitmap decodeFile(String filepath) throws FileNotFoundException {
        InputStream is = new FPFileInputStream(filepath);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            CommonUtils.closeQuietly(is);
        }
    }

    /**
     * Stream arguments go to BitmapDrawable directly, without FPFileInputStream.
     */
    public ProxyBitmapDrawable(InputStream is) {
        super(is);
    }

    public ProxyBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }
}
