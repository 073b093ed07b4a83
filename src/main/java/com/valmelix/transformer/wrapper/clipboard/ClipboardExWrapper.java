package com.valmelix.transformer.wrapper.clipboard;

import android.content.Context;
import android.sec.clipboard.ClipboardExManager;

/**
 * Base of the ClipboardExManager wrappers: holds the system manager the calls go on to.
 */
public abstract class ClipboardExWrapper extends ClipboardExManager {

    protected final ClipboardExManager delegate;

    public ClipboardExWrapper(Context context, ClipboardExManager delegate) {
        super(context);
        this.delegate = delegate;
    }
}
