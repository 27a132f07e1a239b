/*
 * Replacement written for this project: stands in for the author's IFC toolkit. One EXPRESS
 * attribute, reduced to the name of its type.
 */
package com.renlerex.ifc.express;

import java.io.Serializable;

public abstract class EXPRESS_Attribute implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String getAttributeType();
}
