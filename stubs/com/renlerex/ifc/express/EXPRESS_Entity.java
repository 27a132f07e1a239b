/*
 * Replacement written for this project: stands in for the author's IFC toolkit. The EXPRESS
 * definition of an entity, reduced to its attribute list.
 */
package com.renlerex.ifc.express;

import java.io.Serializable;

public abstract class EXPRESS_Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract EXPRESS_Attribute_Vector getAttributes();
}
