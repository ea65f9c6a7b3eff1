package com.quavanor.koleksipop;

import java.io.File;

/** The outcome of a fetch: the track's local file, or null when it could not be had. */
public class FetchResult {
    /**
     * Null when Fetcher met a refused response or an input/output error.
     */
    public final File file;

    public FetchResult(File file) {
        this.file = file;
    }
}
