package com.valmelix.locksmith;

import android.content.Context;
import android.content.ContextWrapper;

import com.valmelix.logger.Logger;

import java.lang.reflect.Field;

/**
 * The process's one wrapper Context: the application's base, standing over the context Android
 * supplied.
 */
public class WrapperContext extends ContextWrapper {
    public WrapperContext(Context base) {
        super(base);
    }

    /** Adopts base as the inner context; the base it already has, or itself, changes nothing. */
    public void attachContext(Context base) {
        if (base == null || base == this || base == getBaseContext()) {
            return;
        }
        try {
            Field f = ContextWrapper.class.getDeclaredField("mBase");
            f.setAccessible(true);
            f.set(this, base);
        } catch (ReflectiveOperationException e) {
            Logger.e("WrapperContext", "Cannot adopt " + base, e);
        }
    }
}
