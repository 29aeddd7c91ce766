package com.dorvero.android.ads.util;

import java.io.File;

/**
 * An HTML page the SDK wrote to its own files, to be loaded through a file URL.
 */
public class AdContent {

    private final File directory;

    public AdContent(File directory) {
        this.directory = directory;
    }

    /**
     * The absolute path of the named file in the folder the page was written to.
     */
    public String getFilePath(String fileName) {
        // Only builds the path; the file need not exist.
        return new File(directory, fileName).getAbsolutePath();
    }
}
