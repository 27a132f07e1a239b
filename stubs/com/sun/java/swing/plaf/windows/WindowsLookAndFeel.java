/*
 * Stand-in written for this project: Linux JDKs lack the Windows look and feel. It only lets
 * IfcCompressor's instanceof check compile; it is never installed, so the check answers false.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

    private static final long serialVersionUID = 1L;
}
