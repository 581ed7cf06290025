package com.zalberio.beans.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and the files whose extension is one of the given
 * ones, compared without regard to case.
 */
public class ExtensionFilter extends FileFilter {

    private String[] extensions;
    private String description;

    public ExtensionFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    public ExtensionFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    public boolean accept(File f) {
        // Directories are always accepted so the user can move between folders.
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        // Only the text after the last dot counts: "map.tar.gz" matches "gz" but not "tar.gz". A
        // name ending in a dot has an empty extension.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1);
        for (int i = 0; i < extensions.length; i++) {
            // Extensions are given without the dot.
            if (ext.equalsIgnoreCase(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
