/*
 * Computes the distance in metres along the sphere between two points, reading x as longitude and
 * y as latitude in degrees. It places both points on a sphere of radius EARTH_RADIUS, takes the
 * straight-line chord between them and turns that chord into an arc length.
 */
package app.geometry;

import app.dataset.geometry.PointGeometry;

/**
 * 计算地球两点间距离的算法
 */

public class GeoDistance {

    //地球半径
    private static final double EARTH_RADIUS = 6378137;

    /**
     * 计算地球两个坐标的距离
     * @param p1 PointGeometry
     * @param p2 PointGeometry
     * @return distance (米)
     */
    public static double distance(PointGeometry p1, PointGeometry p2){
        double x1 = p1.getX();
        double y1 = p1.getY();
        double x2 = p2.getX();
        double y2 = p2.getY();

        return computeDistance(x1,y1,x2,y2);
    }

    /**
     * 计算(lon1,lat1)与(lon2,lat2)之间的距离
     */
    private static double computeDistance(double lon1,double lat1,double lon2,double lat2){
        //角度转弧度
        lat1 = rad(lat1);
        lat2 = rad(lat2);
        lon1 = rad(lon1);
        lon2 = rad(lon2);

        /**
         * 使用球面坐标系，下面计算的是以地球中心为球心，当两个
         * 点不在球面坐标系的z轴时的计算方法。   类似于立体坐标系
         * xOy中坐标为(6371000,0,0)的点到坐标为(0,0,6371000)的点的
         * 距离是多少，二者不在同一个坐标轴(x轴，y轴，z轴)上。
         */
        if (lat1< 0){
            // Both branches give π/2 minus the latitude, which is the angle from the north pole.
            // For example, 30° N becomes 60° and 30° S becomes 120°.
            lat1 = 0.5*Math.PI+Math.abs(lat1);
        }
        else {
            lat1 = 0.5*Math.PI-Math.abs(lat1);
        }
        if (lon1<0){
            // A negative longitude is moved into 0..2π by adding 2π, which leaves its cos and sin
            // unchanged.
            lon1 = 2*Math.PI-Math.abs(lon1);
        }
        if (lat2<0){
            lat2 = 0.5*Math.PI+Math.abs(lat2);
        }
        else {
            lat2 = 0.5*Math.PI-Math.abs(lat2);
        }
        if (lon2<0){
            lon2 = 2*Math.PI-Math.abs(lon2);
        }

        // Spherical to Cartesian coordinates with z along the polar axis, so a point on the
        // equator at longitude 0 maps to (R, 0, 0).
        double x1 = EARTH_RADIUS * Math.cos(lon1) * Math.sin(lat1);
        double y1 = EARTH_RADIUS * Math.sin(lon1) * Math.sin(lat1);
        double z1 = EARTH_RADIUS * Math.cos(lat1);

        double x2 = EARTH_RADIUS * Math.cos(lon2) * Math.sin(lat2);
        double y2 = EARTH_RADIUS * Math.sin(lon2) * Math.sin(lat2);
        double z2 = EARTH_RADIUS * Math.cos(lat2);

        double deltaX = x1-x2;
        double deltaY = y1-y2;
        double deltaZ = z1-z2;

        //求两点的直线距离
        double lineDistance = Math.sqrt(Math.pow(deltaX,2) + Math.pow(deltaY,2) + Math.pow(deltaZ,2));

        //根据点与圆心和直线距离的组成的三角形，用反三角函数求圆心角的弧度
        double alpha = Math.acos((Math.pow(EARTH_RADIUS, 2) + Math.pow(EARTH_RADIUS, 2) - Math.pow(lineDistance, 2)) / (2 * EARTH_RADIUS * EARTH_RADIUS));

        // The law of cosines in the triangle formed by the centre and the two points gives cos α =
        // 1 − d²/2R². For example, two equator points 90° apart have chord R√2, so α = π/2 and the
        // result is about 10,018,754 m.
        return alpha * EARTH_RADIUS;
    }

    private static double rad(double d){
        return d * Math.PI/ 180.0D;
    }
}
