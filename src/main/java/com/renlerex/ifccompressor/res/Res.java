/*
 * The program's texts, read from messages.properties beside this class; arguments are filled in
 * with MessageFormat.
 */
package com.renlerex.ifccompressor.res;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Res {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renlerex.ifccompressor.res.messages");

    private Res() {
    }

    public static String getString(final String key) {
        return BUNDLE.getString(key);
    }

    public static String getString(final String key, final Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }

}
