/*
 * Names the datum transform kinds a caller passes to the GeometryReprojector constructor.
 */
package app.geo.projection;

public enum DatumTransform {

    EllipsoidTransNull, EllipsoidTrans3, EllipsoidTrans4, EllipsoidTrans5, EllipsoidTrans7

}
