package com.valmelix.transformer.wrapper;

/** FilenameFilter for {@link FPFile}. */
public interface FPFileNameFilter {
    boolean accept(FPFile dir, String name);
}
