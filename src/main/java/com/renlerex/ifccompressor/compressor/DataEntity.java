/*
 * Holds one parsed STEP data line as a name plus attribute data, and prints it back in the
 * #line=NAME(...); form. A one-element attribute list is stored unwrapped, and isSingeArray
 * records that shape for print, set and setReferences. setReferences replaces nested DataEntity
 * values with each entity's single shared DataEntityReference. incrementReferences only counts
 * those reference objects, so it must run after setReferences, and compareTo then sorts by the
 * counts. Equality and the cached hash use name and data but not the line number, so equal content
 * on different lines matches.
 */
package com.renlerex.ifccompressor.compressor;

import com.renlerex.ifccompressor.utils.CompressorUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DataEntity implements Printable, Comparable<DataEntity> {
    
    // *** Fields ***

    private int lineNumber = 0;
    private final String name;
    private Object data; //Can be Object[] or just Object
    /**
     * -1 marks the hash as not yet computed; hashCode stores its result here and returns it from
     * then on while it differs from -1.
     */
    private int hashCode = -1;

    /**
     * Created lazily by createReference and reused, so every referrer to this entity shares one
     * object.
     */
    private DataEntityReference reference = null;
    private int referenceCount = 0;

    private final boolean isComplete;

    private boolean isSingeArray;

    // *** Constructors ***

    public DataEntity(final String name, final Object[] data, final boolean complete) {
        this.isComplete = complete;
        this.name = name;
        // Example: {x} stores x itself with isSingeArray true, while {a, b} or an empty array is
        // kept as the array.
        this.isSingeArray = (data.length == 1);
        this.data = isSingeArray ? data[0] : data;
    }

    /**
     * Copies only name, data and flags, so the line number starts at 0, the reference and
     * reference count are empty and the hash is recomputed; multi-element data is the same array,
     * so set on either copy writes to both.
     */
    public DataEntity(final DataEntity other) {
        this.name = other.name;
        this.data = other.data;
        this.isComplete = other.isComplete;
        this.isSingeArray = other.isSingeArray;
    }

    public String getName() {
        return name;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void incrementReferenceCount() {
        ++referenceCount;
    }

    public boolean isComplete() {
        return this.isComplete;
    }

    public void decrementReferenceCount() {
        --referenceCount;
    }

    public int getReferenceCount() {
        return this.referenceCount;
    }

    public void preCalculateHashCode() {
        if (hashCode == -1) {
            hashCode = hashCode();
        }
    }

    public DataEntityReference getReference() {
        return this.reference;
    }

    public DataEntityReference createReference() {
        if (this.reference == null)
            this.reference = new DataEntityReference(this);
        return this.reference;
    }


    // *** Default Methods from Object ***

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;

        final DataEntity other = (DataEntity)obj;

        // Names are compared by reference, so two entities are equal only when they share one
        // String object for the name; the shape flag must also match before the data is compared.
        return  this.name == other.name &&
                this.isSingeArray == other.isSingeArray &&
                CompressorUtils.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        if (this.hashCode != -1)
            return this.hashCode;

        this.hashCode = this.name.hashCode()*31 + CompressorUtils.hash(this.data);

        return hashCode;
    }
    
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each byte the PrintStream writes is appended as one char, so the string holds the UTF-8
        // bytes of print's output.
        OutputStream out = new OutputStream() {
          @Override
          public void write(int b) throws IOException {
            sb.append((char) b );
          }
        };
        
        try {
            PrintStream ps = new PrintStream(out, true, "UTF-8");
            
            print(ps);
            
        } catch (UnsupportedEncodingException e) {
            System.err.println("SEVERE ERROR: UTF-8 not supported");
            return null;
        }
        return sb.toString();
    }

    
    // *** Printable Methods ***

    @Override
    public void print(final PrintStream ps) {
        ps.print('#');
        ps.print(lineNumber);
        ps.print('=');
        ps.print(name);
        if (this.isSingeArray) 
            ps.print('(');
        CompressorUtils.print(ps, data);
        if (this.isSingeArray) 
            ps.print(')');
        ps.println(';');
    }


    // *** Comparable Methods ***

    @Override
    public int compareTo(final DataEntity other) {
        //The most referenced things first
        if (this.referenceCount == other.referenceCount) {
            // On equal counts, the entity holding fewer DataEntityReference objects in its own
            // data comes first, then names in String order.
            final int r1 = countReferences(this.data);
            final int r2 = countReferences(other.data);
            return r1 == r2 ? this.name.compareTo(other.name) : r1 - r2;
        }
        // Example: counts 5 and 2 give 2 - 5 = -3, so the entity with count 5 sorts before the
        // other.
        return other.referenceCount - this.referenceCount;
    }


    // *** Private Methods ***

    private static int countReferences(final Object object) {
        int count = 0;
        if (object != null) {
            if (object.getClass() == DataEntityReference.class) {
                ++count;
            }
            else if (object instanceof Object[]) {
                final Object[] array = (Object[])object;
                for (int i = 0; i < array.length; ++i)
                    count += countReferences(array[i]);
            }
            else if (object instanceof List) {
                final List<?> list = (List<?>)object;
                final int size = list.size();
                for (int i = 0; i < size; ++i)
                    count += countReferences(list.get(i));
            }
        }
        return count;
    }

    public void setData(final Object[] data) {
        this.isSingeArray = (data.length == 1);
        this.data = this.isSingeArray ? data[0] : data;
    }
    
    /**
     * In the single form the index is ignored and value replaces the whole data.
     */
    public void set(final int index, final Object value) {
        if (this.isSingeArray)
            this.data = value;
        else
            ((Object[])this.data)[index] = value;
    }
    
    public void setReferences() {
        // A bare single DataEntity is replaced here because the static helper only walks arrays
        // and Lists.
        if (this.isSingeArray && this.data instanceof DataEntity) {
            this.data = ((DataEntity)this.data).createReference();
        } else {
            setReferences(this.data);
        }
    }

    /**
     * Each DataEntity element at any depth of arrays and Lists is replaced in place by its
     * reference and is not descended into; Lists must accept set.
     */
    private static void setReferences(final Object object) {
        if (object instanceof Object[]) {
            final Object[] array = (Object[])object;
            for (int i = 0; i < array.length; ++i) {
                final Object item = array[i];
                if (item instanceof DataEntity) {
                    array[i] = ((DataEntity)item).createReference();
                }
                else {
                    setReferences(item);
                }
            }
        }
        else if (object instanceof List) {
            final List list = (List)object;
            final int size = list.size();
            for (int i = 0; i < size; ++i) {
                final Object item = list.get(i);
                if (item instanceof DataEntity) {
                    list.set(i, ((DataEntity)item).createReference());
                }
                else {
                    setReferences(item);
                }
            }
        }
    }

    public void incrementReferences() {
        incrementReferences(this.data);
    }

    /**
     * Each DataEntityReference found adds one to its target's count, so a reference repeated in
     * the data is counted each time.
     */
    private static void incrementReferences(final Object object) {
        if (object != null) {
            if (object instanceof DataEntityReference) {
                ((DataEntityReference)object).getReferred().incrementReferenceCount();
            }
            else if (object instanceof Object[]) {
                final Object[] array = (Object[])object;
                for (int i = 0; i < array.length; ++i) {
                    incrementReferences(array[i]);
                }
            }
            else if (object instanceof List) {
                final List<?> list = (List<?>)object;
                final int size = list.size();
                for (int i = 0; i < size; ++i) {
                    incrementReferences(list.get(i));
                }
            }
        }
    }

}
