/*
 * Merges every complete entity into the equal one seen first.
 */
package com.renlerex.ifccompressor.compressor.ifc;

import com.renlerex.ifccompressor.compressor.DataEntity;
import com.renlerex.ifccompressor.compressor.StepProcessor;

import java.util.ArrayList;

/**
 * It holds no state, so one instance can serve any number of files. Ifc2xProcessor falls back on
 * it for every entity type it does not keep apart.
 */
public class DefaultIfcProcessor implements StepProcessor {

    @Override
    public DataEntity compress(final DataEntity entity, final DataEntity mappedEntity,
                               final ArrayList<DataEntity> dataEntities) {
        // A null mappedEntity means no equal entity came first, so the entity stays as its own
        // instance.
        return mappedEntity != null ? mappedEntity : entity;
    }

}
