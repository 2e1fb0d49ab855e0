/*
 * Reprojects geometries and raw coordinate pairs between two fixed spatial references. It uses two
 * mzCoordinateTransform objects set up for the same source and target codes: one with
 * caller-supplied parameters, the other with a fixed seven-element array. setUseForward picks
 * which one reproject, transformCoordinates and transform use, and setParameters changes only the
 * first.
 */
package app.geo.projection;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.spatialreference.mzCoordinateTransform;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;

public class GeometryReprojector {

    private double[] parameters;
    private final SpatialReference from;
    private final SpatialReference to;

    private boolean useForward = true;
    private mzCoordinateTransform forwardTransform = new mzCoordinateTransform();
    private mzCoordinateTransform inverseTransform;

    public GeometryReprojector(SpatialReference from, SpatialReference to, DatumTransform datum, double[] params) {
        forwardTransform.setTransform(
                from.getCode(), to.getCode(), params);
        inverseTransform = new mzCoordinateTransform();
        inverseTransform.setTransform(
                from.getCode(), to.getCode(),
                new double[]{ 0, 0, 0, 0, 0, 0, 0 });
        this.from = from;
        this.to = to;
        this.parameters = params;
    }

    private mzCoordinateTransform activeTransform() {
        return this.useForward ? this.forwardTransform : this.inverseTransform;
    }

    public void setUseForward(boolean useForward) {
        this.useForward = useForward;
    }

    public boolean reproject(SpatialGeometry geometry) {
        // Equal references mean there is nothing to do. This is reported as false, the same result
        // as a geometry that is not an mzGeometry.
        if (this.from.equals(this.to))
            return false;

        if (geometry.getGeometry() instanceof mzGeometry) {
            mzGeometry mz = ((mzGeometry) geometry.getGeometry());
            // Transforms the wrapped geometry in place, then copies its resulting SRID back as the
            // wrapper's spatial reference even if the transform reported failure. For geometry
            // type 1, the wrapper is cast to PointGeometry and given the new x and y.
            boolean ret = activeTransform().transform(mz);
            // sync
            geometry.setSpatialReference(
                    SpatialReference.fromCode(mz.getSrid()));
            // 1 表示点类型
            if (mz.getGeometryType() == 1) {
                ((PointGeometry) geometry).setX(
                        ((mzPoint) mz).getX());
                ((PointGeometry) geometry).setY(
                        ((mzPoint) mz).getY());
            }
            return ret;
        }
        return false;
    }

    public boolean transformCoordinates(double[] xy) {
        return activeTransform().transform(xy);
    }

    public double[] getParameters() {
        return parameters;
    }

    public void setParameters(double[] params) {
        // Only the first transform receives the new parameters; the other keeps its fixed array.
        this.forwardTransform.setTransform(
                from.getCode(), to.getCode(), params);
        this.parameters = params;
    }

    /**
     * 就地变换点的坐标，并改为目标坐标系
     */
    public boolean transform(PointGeometry point) {
        // Works on a copy of x and y, writes them back, and switches the point to the target
        // reference whatever transformCoordinates returned.
        double[] xy = {point.getX(), point.getY()};
        boolean ret = transformCoordinates(xy);
        point.setX(xy[0]);
        point.setY(xy[1]);
        point.setSpatialReference(to);
        return ret;
    }
}
