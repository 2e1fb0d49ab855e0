/*
 * A mutable 2D point made of two doubles. setLocation overwrites both values at once, and clone
 * returns a separate copy, so moving the original later leaves the copy unchanged.
 */
package com.lorvetec.common.form;

public class Coordinate {
    private double x;
    private double y;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getY() {
        return y;
    }

    @Override
    public Coordinate clone() {
        return new Coordinate(x,y);
    }

    public double getX() {
        return x;
    }
}
