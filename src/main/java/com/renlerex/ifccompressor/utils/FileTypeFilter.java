/*
 * Accepts folders and the files whose extension is one of the given ones, ignoring case; serves
 * both the file chooser and File.listFiles.
 */
package com.renlerex.ifccompressor.utils;

import java.io.File;

public class FileTypeFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {

    private final String[] extensions;
    private final String description;

    public FileTypeFilter(final String extension, final String description) {
        this(new String[] { extension }, description);
    }

    public FileTypeFilter(final String[] extensions) {
        this(extensions, String.join(", ", extensions));
    }

    public FileTypeFilter(final String[] extensions, final String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(final File file) {
        if (file.isDirectory())
            return true;
        final String extension = getExtension(file);
        for (final String accepted : extensions) {
            if (accepted.equalsIgnoreCase(extension))
                return true;
        }
        return false;
    }

    /**
     * The text after the name's last dot, or null when the name has none.
     */
    public String getExtension(final File file) {
        final String name = file.getName();
        final int i = name.lastIndexOf('.');
        return i < 0 ? null : name.substring(i + 1);
    }

    @Override
    public String getDescription() {
        return description;
    }

}
