/*
 * Immutable pair of double coordinates, set once in the constructor and only read afterwards.
 */
package main.java.com.mz_map_adjunct.util;

public class Point {
    private double x;
    private  double y;

        public Point(double x, double y){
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
