/*
 * Replacement written for this project: stands in for the author's IFC toolkit. The attributes
 * of an EXPRESS entity, by position.
 */
package com.renlerex.ifc.express;

import java.io.Serializable;

public abstract class EXPRESS_Attribute_Vector implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract EXPRESS_Attribute getNthAttribute(int n);
}
