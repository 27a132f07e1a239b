/*
 * Decides what happens to a complete entity: returning mappedEntity merges the entity into that
 * earlier equal one, returning entity keeps it as an instance of its own. mappedEntity is null when
 * no equal entity was seen.
 */
package com.renlerex.ifccompressor.compressor;

import java.util.ArrayList;

public interface StepProcessor {

    public DataEntity compress(DataEntity entity, DataEntity mappedEntity, ArrayList<DataEntity> dataEntities);

}
