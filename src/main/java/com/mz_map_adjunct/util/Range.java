/*
 * Holds two independent intervals of doubles, start/end and min/max, with setters, getters and
 * derived sizes. getWidth and getHeight take absolute differences, so they are non-negative
 * whatever the order; normalize reorders only min and max, never start and end.
 */
package main.java.com.mz_map_adjunct.util;

public class Range {
    private double start, end;
    private double min, max;
    public Range(){

    }
    public void setMax(double max){
        this.max = max;
    }
    public void setStart(double start) {
        this.start = start;
    }
    public void setEnd(double end) {
        this.end = end;
    }
    public void setMin(double min) {
        this.min = min;
    }
    public double getMin(){
        return this.min;
    }
    public double  getWidth(){
        return  Math.abs(this.start - this.end);
    }
    /**
     * Swaps when min exceeds max, e.g. min 5 and max 2 become min 2 and max 5; equal values stay
     * as they are.
     */
    public void normalize(){
        if(this.min > this.max){
            double oldMax = this.max;
            this.max=this.min;
            this.min=oldMax;
        }
    }
    public Range(double Start,double End,double Min,double Max){
        this.start=Start;
        this.end=End;
        this.min=Min;
        this.max=Max;
    }
    public double getMax(){
        return this.max;
    }
    public double getHeight(){
        return Math.abs(this.min - this.max);
    }
    public double getStart(){
        return this.start;
    }
    public double getEnd(){
        return  this.end;
    }
}
