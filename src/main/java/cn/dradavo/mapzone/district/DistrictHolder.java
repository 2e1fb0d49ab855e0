/*
 * Declares an empty public class with no fields or methods.
 */
package cn.dradavo.mapzone.district;

public class DistrictHolder {
}
