/*
 * Anything that writes itself in STEP form; CompressorUtils.print hands such values over to it.
 */
package com.renlerex.ifccompressor.compressor;

import java.io.PrintStream;

public interface Printable {

    public void print(PrintStream ps);

}
