/*
 * A CalcOption built from a name and the constant 2.
 */
package com.lorvetec.common.model;

public class SourceFillRule extends CalcOption {
    public SourceFillRule(String name, String source) {
        super(name,2);
    }
}
