/*
 * Builds the compressor's entity model as a StepFactory. Each parsed instance becomes a
 * DataEntity, primitives become Java numbers, cached strings or PrimitiveEntity objects, and
 * enumerations become shared EnumerationEntity objects. Complete entities are deduplicated through
 * completeMap and a schema-specific StepProcessor, and kept entities collect in dataEntities in
 * the order they are added. Call init first, then setHeaderEntities so the schema is known before
 * the first complete entity needs the processor; clearMemory drops the collections init creates.
 * One default EXPRESS entity gives every attribute the type OBJECT.
 */
package com.renlerex.ifccompressor.compressor;

import com.renlerex.ifc.compiler.StepFactory;
import com.renlerex.ifc.express.EXPRESS_Attribute;
import com.renlerex.ifc.express.EXPRESS_Attribute_Vector;
import com.renlerex.ifc.express.EXPRESS_Entity;
import com.renlerex.ifccompressor.compressor.ifc.DefaultIfcProcessor;
import com.renlerex.ifccompressor.compressor.ifc.Ifc2xProcessor;
import com.renlerex.ifccompressor.utils.CompressorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StepCompressorFactory implements StepFactory {

    private HashMap<Object, Object> headerMap = null;
    /**
     * Maps a complete entity to the first equal-content entity that was kept.
     */
    private HashMap<DataEntity, DataEntity> completeMap = null;
    private ArrayList<DataEntity> dataEntities = null;
    private HashMap<String, EnumerationEntity> enumerationMap = null;

    private static final String OBJECT = "OBJECT";
    private static final String BINARY = "BINARY";
    private static final String STRING = "STRING";
    private static final String REAL = "REAL";
    private static final String NUMBER = "NUMBER";
    private static final String INTEGER = "INTEGER";

    /**
     * Unlike the maps above, these caches are created once and survive init and clearMemory.
     */
    private final HashMap<String, String> nameMap = new HashMap<String, String>(503);
    private final HashMap<String, String> primitiveMap = new HashMap<String, String>(503);
    private final HashMap<String, String> stringMap = new HashMap<String, String>(503);
    private final HashMap<String, String> objectMap = new HashMap<String, String>(503);

    private String schema;
    private StepProcessor stepProcessor;

    /**
     * Must run before createObject, getEnumeration or addInstance, which use the maps built here.
     */
    public void init() {
        headerMap = null;
        enumerationMap = new HashMap<String, EnumerationEntity>(101);
        dataEntities = new ArrayList<DataEntity>(10001);
        completeMap = new HashMap<DataEntity, DataEntity>(10001);

        primitiveMap.put(INTEGER, INTEGER);
        primitiveMap.put(NUMBER, NUMBER);
        primitiveMap.put(REAL, REAL);
        primitiveMap.put(STRING, STRING);
        primitiveMap.put(BINARY, BINARY);
        primitiveMap.put(OBJECT, OBJECT);
    }

    public void clearMemory() {
        headerMap = null;
        dataEntities = null;
        enumerationMap = null;
        completeMap = null;
    }

    public ArrayList<DataEntity> getDataEntities() {
        return dataEntities;
    }

    public HashMap<Object, Object> getHeaders() {
        return headerMap;
    }


    public Object createObject(final Integer integer, final String name, final Object data) {
        return data;
    }


    public Object createObject(final Integer lineNumberObject, String name, final List data)
                                                throws InstantiationException, IllegalAccessException {

        // convert's result decides completeness; the name goes through nameMap because
        // DataEntity.equals compares names by reference, so equal-content entities match only when
        // they share the String.
        final boolean complete = CompressorUtils.convert(data);
        name = CompressorUtils.getCachedString(name, nameMap);

        DataEntity entity = new DataEntity(name, data.toArray(), complete);
        entity.setLineNumber(lineNumberObject);

        if (complete) {

            // mappedEntity is the first equal complete entity seen, or null, and goes to the
            // processor with the list of kept entities.
            final DataEntity mappedEntity = completeMap.get(entity);
            entity = getStepProcessor().compress(entity, mappedEntity, dataEntities);

            /** Save the entity unless the processor returned the already mapped one. */            
            if (entity != mappedEntity) {
                
                entity.preCalculateHashCode();

                dataEntities.add(entity);
                // Only the first of several equal entities becomes the key that later lookups
                // find.
                if (mappedEntity == null)
                    completeMap.put(entity, entity); // We don't want to save the already saved
            }
        }

        // Incomplete entities are not stored here; addInstance adds them unconditionally.
        return entity;

    }

    public Object createPrimitive(String name, String value) {

        // The == checks below match only when the cached name is the same object as a constant;
        // init maps each of the six constants to itself, and any other name yields a
        // PrimitiveEntity.
        name = CompressorUtils.getCachedString(name, primitiveMap);

        if (name == INTEGER)
            return CompressorUtils.parseInteger(value);
        else if (name == NUMBER)
            return CompressorUtils.parseDouble(value);
        else if (name == REAL)
            return CompressorUtils.parseDouble(value);
        else if (name == STRING)
            return CompressorUtils.getCachedString(value, stringMap);
        else if (name == BINARY)
            return CompressorUtils.parseInteger(value);
        else if (name == OBJECT)
            return CompressorUtils.getCachedString(value, objectMap);
        else
            return new PrimitiveEntity(name, value);

    }

    public Object getEnumeration(final String enumerationType, String enumeration) {

        // Example: TRUE with no type or type OBJECT becomes .TRUE., and with type T becomes
        // T(.TRUE.); equal texts share one EnumerationEntity until the map is rebuilt.
        if (enumerationType == null || OBJECT.equals(enumerationType))
            enumeration = '.' + enumeration + '.';
        else
            enumeration = enumerationType + "(." + enumeration + ".)";
        
        EnumerationEntity enu = enumerationMap.get(enumeration);
        if (enu == null) {
            enu = new EnumerationEntity(enumeration);
            enumerationMap.put(enumeration, enu);
        }
        return enu;
    }

    public Class getStepClass(String name) {
        return DataEntity.class;
    }


    /**
     * convert's completeness result is not used here; setData applies the single-value unwrapping.
     */
    public void setAllAttributes(final Object entity, final List data) {
        CompressorUtils.convert(data);
        ((DataEntity)entity).setData(data.toArray());
    }

    public void setNthAttribute(final Object entity, final int index, final Class cl, final Object value) {
        if (entity instanceof DataEntity)
            ((DataEntity)entity).set(index, value);
        else if (entity instanceof List)
            ((List)entity).set(index, value);
    }

    public void setEntityNames(final HashMap names) {

    }

    /**
     * One shared instance answers getExpressEntity for every class name, and its attribute vector
     * returns the same OBJECT attribute for any index.
     */
    private static final DefaultExpressEntity EXPRESS_ENTITY = new DefaultExpressEntity();
    
    // ** Default EXPRESS classes that give every attribute the OBJECT type
    private static final class DefaultExpressEntity extends EXPRESS_Entity {
        private static final long serialVersionUID = 1L;
        
        private final DefaultAttributeVector defaultAttributes = new DefaultAttributeVector();
        
        public EXPRESS_Attribute_Vector getAttributes() {
            return this.defaultAttributes;
        }
    }
    
    private static final class DefaultAttributeVector extends EXPRESS_Attribute_Vector {
        private static final long serialVersionUID = 1L;
        private static final DefaultAttribute defaultAttribute = new DefaultAttribute();
        
        public EXPRESS_Attribute getNthAttribute(int n) {
            return defaultAttribute;
        }
    }
    
    private static final class DefaultAttribute extends EXPRESS_Attribute {
        private static final long serialVersionUID = 1L;
        private static final String DEFUALT_TYPE = OBJECT;
        
        public String getAttributeType() {
            return DEFUALT_TYPE;
        }
    }
    
    public EXPRESS_Entity getExpressEntity(final String className) {
        return EXPRESS_ENTITY;
    }


    public String getSchema() {
        return schema;
    }

    /** IFC has somewhat specific structure for the data thus IFC processor takes that in account. */   
    public StepProcessor getStepProcessor() {
        // Chosen once on first use and kept; getSchema is null until setHeaderEntities runs.
        // Example: IFC2X3 selects Ifc2xProcessor and IFC4 the default one.
        if (stepProcessor == null) {
            if (getSchema().startsWith("IFC2X2") || getSchema().startsWith("IFC2X3"))
                stepProcessor = new Ifc2xProcessor();
            else
                stepProcessor = new DefaultIfcProcessor();
        }
        return stepProcessor;
    }

    /** We are also interested in the definition of the IFC. */
    public void setHeaderEntities(HashMap headers) {
        this.headerMap = headers;
        
        // write over the preproducer part and add marking by Renlerex Optimizer
        List desc = (List)headers.get("FILE_NAME");
        // Element 5 is a quoted string: 'Tool' loses its quotes, gets a space and the marker, and
        // is quoted again. If it is null or already holds the marker, it becomes the quoted marker
        // alone; lists of 6 or fewer elements are left as they are.
        if (desc != null && desc.size() > 6) {
            String appendString = "(Renlerex IFC Optimizer)";
            
            String newPreproc = appendString;            
            String preproc = (String) desc.get(5);
            if (preproc != null && preproc.indexOf(appendString) < 0) {
                // strip the quotes and append the marking after a space
                preproc = preproc.substring(1, preproc.length()-1);
                newPreproc = preproc + ' ' + appendString;
            }
            
            newPreproc = '\'' + newPreproc + '\'';
            
            // Modify the list object directly
            desc.set(5, newPreproc);
        }
        
        // Retrieve the schema
        List schemaList = (List)headers.get("FILE_SCHEMA");
        // FILE_SCHEMA must be present; its first element is a list whose first string is the
        // schema name, stripped of its quotes and upper-cased so the prefix checks in
        // getStepProcessor match and ignore case.
        List schemaNameList = (List)schemaList.get(0);
        this.schema = ((String)schemaNameList.get(0)).replace("'", "").toUpperCase();        
        
    }


    public void addInstance(final Object object) {

        final DataEntity entity = (DataEntity) object;

        // The entity is not put into completeMap here, so several equal complete entities passed
        // in that are absent from the map are all added.
        if ( entity.isComplete() ) {
            if (completeMap.get(entity) == null)
                dataEntities.add(entity);
        }
        else
            dataEntities.add(entity);

    }

}
