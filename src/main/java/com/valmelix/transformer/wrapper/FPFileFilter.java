package com.valmelix.transformer.wrapper;

/** FileFilter for {@link FPFile}. */
public interface FPFileFilter {
    boolean accept(FPFile file);
}
