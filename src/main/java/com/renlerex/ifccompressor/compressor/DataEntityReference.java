/*
 * The one shared reference to a DataEntity. It prints the entity's current line number, so
 * renumbering the entity shows in every place that refers to it.
 */
package com.renlerex.ifccompressor.compressor;

import java.io.PrintStream;

public final class DataEntityReference implements Printable {

    private final DataEntity referred;

    public DataEntityReference(final DataEntity referred) {
        this.referred = referred;
    }

    public DataEntity getReferred() {
        return referred;
    }

    @Override
    public void print(final PrintStream ps) {
        ps.print('#');
        ps.print(referred.getLineNumber());
    }

}
