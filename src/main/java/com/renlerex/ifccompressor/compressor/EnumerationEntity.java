/*
 * An enumeration value held as the text it prints, such as .T. or IFCBOOLEAN(.T.); equal texts
 * are equal.
 */
package com.renlerex.ifccompressor.compressor;

import java.io.PrintStream;

public final class EnumerationEntity implements Printable {

    private final String text;

    public EnumerationEntity(final String text) {
        this.text = text;
    }

    @Override
    public void print(final PrintStream ps) {
        ps.print(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof EnumerationEntity && text.equals(((EnumerationEntity)obj).text);
    }

    @Override
    public String toString() {
        return text;
    }

}
