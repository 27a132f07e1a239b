/*
 * Opens a file or folder with the system's own opener, for where Desktop cannot.
 */
package com.renlerex.ifccompressor.utils;

import java.io.File;

public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openURL(final File file) throws Exception {
        final String os = System.getProperty("os.name").toLowerCase();
        final String opener = os.startsWith("windows") ? "explorer" : os.startsWith("mac") ? "open" : "xdg-open";
        Runtime.getRuntime().exec(new String[] { opener, file.getAbsolutePath() });
    }

}
