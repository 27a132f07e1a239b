/*
 * Finishes a file after the factory has merged its equal entities: every entity refers to the
 * others through their shared references, the references are counted, the most referenced
 * entities go first and all are numbered from 1 in that order.
 */
package com.renlerex.ifccompressor.compressor;

import com.renlerex.ifccompressor.IfcCompressor;

import java.util.ArrayList;
import java.util.Arrays;

public class StepCompressor {

    public DataEntity[] compress(final StepProcessor stepProcessor, final ArrayList<DataEntity> dataEntities,
                                 final IfcCompressor frame) {

        final int size = dataEntities.size();
        frame.setStatus("Counting references");
        for (int i = 0; i < size; ++i)
            dataEntities.get(i).setReferences();
        for (int i = 0; i < size; ++i) {
            dataEntities.get(i).incrementReferences();
            frame.setProgress(i, size);
        }

        frame.setStatus("Sorting " + size + " entities");
        final DataEntity[] sorted = dataEntities.toArray(new DataEntity[size]);
        Arrays.sort(sorted);
        for (int i = 0; i < size; ++i) {
            sorted[i].setLineNumber(i + 1);
            frame.setProgress(i, size);
        }
        return sorted;
    }

}
