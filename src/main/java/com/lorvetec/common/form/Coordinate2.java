package com.lorvetec.common.form;

/**
 * A mutable x/y pair; clone returns an independent copy.
 */
public class Coordinate2 {
    private double x;
    private double y;

    public Coordinate2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Mutates this instance in place, so every holder of the reference sees the change.
     */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getY() {
        return y;
    }

    @Override
    public Coordinate2 clone() {
        return new Coordinate2(x,y);
    }

    public double getX() {
        return x;
    }
}
