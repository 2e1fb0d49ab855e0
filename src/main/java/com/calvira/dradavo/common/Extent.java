/*
 * Takes minimum and maximum X and Y bounds through its constructors and set. The default
 * constructor passes zeros.
 */
package com.calvira.dradavo.common;

/**
 * 坐标范围类
 */
public class Extent {

    public Extent() {
        this(0.0D, 0.0D, 0.0D, 0.0D);
    }

    public Extent(double minX, double minY, double maxX, double maxY) {
    }

    public void set(double minX, double minY, double maxX, double maxY) {
    }
}
