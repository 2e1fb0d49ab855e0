package com.lorvetec.api.spatialreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coordinates between the systems the app names: Gauss-Kruger zones, Web Mercator, datum parameters. */
@RunWith(RobolectricTestRunner.class)
public class mzCoordinateTransformTest {

    @Test
    public void transformsBetweenSystems() {
        NativeLibraries.loadLibraries();
        // CGCS2000 3-degree zone 39 with zone prefix (central meridian 117E)
        mzCoordinateTransform toZone = new mzCoordinateTransform();
        toZone.setTransform(4490, 4527, null);
        double[] xy = { 117.5, 30.0 };
        assertTrue(toZone.transform(xy));
        assertEquals(39548243.5, xy[0], 0.5);
        assertEquals(3320218.6, xy[1], 0.5);

        mzCoordinateTransform back = new mzCoordinateTransform();
        back.setTransform(4527, 4490, new double[] { 0, 0, 0, 0, 0, 0, 0 });
        mzPoint point = new mzPoint(xy[0], xy[1]);
        point.setSrid(4527);
        assertTrue(back.transform(point));
        assertEquals(4490, point.getSrid());
        assertEquals(117.5, point.getX(), 1e-8);
        assertEquals(30.0, point.getY(), 1e-8);

        mzCoordinateTransform mercator = new mzCoordinateTransform();
        mercator.setTransform(4326, 3857, null);
        double[] m = { 117.0, 30.0 };
        mercator.transform(m);
        assertEquals(13024380.42, m[0], 0.01);
        assertEquals(3503549.84, m[1], 0.01);

        // a local plane has no projection to go through
        mzCoordinateTransform local = new mzCoordinateTransform();
        local.setTransform(1000000, 4326, null);
        assertFalse(local.transform(new double[] { 1000, 2000 }));
        assertEquals(4527, new mzSpatialReferenceFactory().getSridByProj4String(
                "+proj=tmerc +lat_0=0 +lon_0=117 +k=1 +x_0=39500000 +y_0=0 +ellps=GRS80 +units=m +no_defs"));
    }
}
