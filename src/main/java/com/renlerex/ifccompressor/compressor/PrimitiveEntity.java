/*
 * Wraps a typed value that createPrimitive does not turn into a Java value, and prints it as
 * name(value).
 */
package com.renlerex.ifccompressor.compressor;

import java.io.PrintStream;

public final class PrimitiveEntity implements Printable {

    private final String name;
    private final Object value;
    
    
    public PrimitiveEntity(String name, Object value) {
        this.name = name;
        this.value = value;
    }
    
    @Override
    public void print(PrintStream ps) {
        ps.print(this.name);
        ps.print('(');
        ps.print(this.value.toString());
        ps.print(')');
    }
    
    @Override
    public int hashCode() {
        return this.name.hashCode() + this.value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        PrimitiveEntity other = (PrimitiveEntity) obj;
        // The name is compared by reference, so equal entities share one name String and therefore
        // one hash; a null value throws NullPointerException.
        return ((this.name == other.name) && this.value.equals(other.value));
    }

    @Override
    public String toString() {
        return this.name + '(' + this.value + ')';
    }

}
