/*
 * For IFC2X2 and IFC2X3. There an object placement and a product definition shape belong to
 * exactly one product (PlacesObject and ShapeOfProduct are SET [1:1]) and a shape representation
 * to at most one product representation (OfProductRepresentation is SET [0:1]), so equal instances
 * of these stay apart; every other entity merges as in the default processor.
 */
package com.renlerex.ifccompressor.compressor.ifc;

import com.renlerex.ifccompressor.compressor.DataEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class Ifc2xProcessor extends DefaultIfcProcessor {

    private static final HashSet<String> SINGLE_USE = new HashSet<String>(Arrays.asList(
            "IFCLOCALPLACEMENT", "IFCGRIDPLACEMENT", "IFCPRODUCTDEFINITIONSHAPE", "IFCSHAPEREPRESENTATION"));

    @Override
    public DataEntity compress(final DataEntity entity, final DataEntity mappedEntity,
                               final ArrayList<DataEntity> dataEntities) {
        if (SINGLE_USE.contains(entity.getName()))
            return entity;
        return super.compress(entity, mappedEntity, dataEntities);
    }

}
