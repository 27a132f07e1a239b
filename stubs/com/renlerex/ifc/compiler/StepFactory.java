/*
 * Replacement written for this project: stands in for the author's IFC toolkit, which is not
 * available. The factory StepPFCompiler feeds while it reads a STEP Part 21 file.
 */
package com.renlerex.ifc.compiler;

import com.renlerex.ifc.express.EXPRESS_Entity;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface StepFactory {

    Object createObject(Integer lineNumber, String name, Object data);

    Object createObject(Integer lineNumber, String name, List data)
            throws InstantiationException, IllegalAccessException;

    Object createPrimitive(String name, String value);

    Object getEnumeration(String enumerationType, String enumeration);

    Class getStepClass(String name);

    void setNthAttribute(Object entity, int index, Class cl, Object value);

    void setEntityNames(HashMap names);

    EXPRESS_Entity getExpressEntity(String className);

    void setHeaderEntities(HashMap headers);

    void addInstance(Object object);
}
