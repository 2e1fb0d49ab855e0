package main.java.com.mz_map_adjunct.util;

/**
 * Immutable x and y pair; the fields have no setters.
 */
public class Point2 {
    private double x;
    private  double y;

        public Point2(double x, double y){
            this.x=x;
            this.y=y;
        }
        public double getX(){
            return this.x;
        }
        public double getY(){
            return this.y;
        }
}
