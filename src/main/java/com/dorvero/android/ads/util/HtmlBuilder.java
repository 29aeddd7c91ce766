package com.dorvero.android.ads.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes an HTML page into the SDK's folder of the app's files, so that a web view can load it
 * through a file URL (file:// + getFilePath(fileName)).
 */
public class HtmlBuilder extends AdContent {

    private HtmlBuilder(File directory) {
        super(directory);
    }

    /**
     * Writes the HTML, in UTF-8, to the named file, replacing an older one; null when it cannot be
     * written.
     */
    public static HtmlBuilder build(String html, String fileName, Context context) {
        // Every page goes into this one folder, so a second page with the same fileName replaces
        // the first.
        File directory = new File(context.getFilesDir(), "vmax");
        FileOutputStream out = null;
        try {
            // The result is not checked; when the folder is missing, opening the stream fails and
            // null is returned.
            directory.mkdirs();
            out = new FileOutputStream(new File(directory, fileName));
            // A null html throws here and also ends in null.
            out.write(html.getBytes("UTF-8"));
            return new HtmlBuilder(directory);
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Unable to write " + fileName + " : " + e.getMessage());
            return null;
        } finally {
            // Closed also when writing failed; an error while closing is ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does the same as build, typed as AdContent.
     */
    public static AdContent createHtmlFile(String html, String fileName, Context context) {
        return build(html, fileName, context);
    }
}
