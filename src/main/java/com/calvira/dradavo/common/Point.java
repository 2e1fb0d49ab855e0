/*
 * Holds an X and Y coordinate pair, zero by default. clone builds a new Point with the same two
 * values.
 */
package com.calvira.dradavo.common;

/**
 * 点 类
 */
public class Point {

    private double pointX; // x坐标
    private double pointY; // y坐标

    public Point() {
        this(0.0D, 0.0D);
    }

    public void set(double x, double y) {
        this.pointX = x;
        this.pointY = y;
    }

    public Point(double x, double y) {
        this.pointX = x;
        this.pointY = y;
    }

    @Override
    public Point clone() {
        return new Point(this.pointX, this.pointY);
    }

}
