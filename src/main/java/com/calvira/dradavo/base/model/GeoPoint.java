/*
 * Mutable coordinate holder that converts to and from android.location.Location. Its constructors
 * take longitude before latitude.
 */
package com.calvira.dradavo.base.model;

import android.location.Location;

public class GeoPoint {

    private double longitude;
    private double latitude;
    private double altitude;
    /**
     * Altitude and time have no getters; they are read back only through toLocation.
     */
    private long time;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public GeoPoint() {
    }

    public GeoPoint(double longitude, double latitude,double altitude,long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.time = time;
    }

    public GeoPoint(double longitude, double latitude) {
        this(longitude, latitude,0,0);
    }


    /**
     * A null location yields a point with every field zero, so callers always get an object rather
     * than null.
     */
    public static GeoPoint fromLocation(Location location){
        return location==null? new GeoPoint():new GeoPoint(location.getLongitude(),location.getLatitude(),location.getAltitude(),location.getTime());
    }

    /**
     * Builds a new Location on each call, copying all four fields into it.
     */
    public Location toLocation(){
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(time);
        return location;
    }
}
