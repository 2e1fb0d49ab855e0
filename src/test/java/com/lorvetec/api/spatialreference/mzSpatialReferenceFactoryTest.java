package com.lorvetec.api.spatialreference;

import static org.junit.Assert.assertEquals;

import com.lorvetec.api.NativeLibraries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 31: the .prj of a shapefile gives the coordinate system of the import, chained as ImportShapeAcvity does. */
@RunWith(RobolectricTestRunner.class)
public class mzSpatialReferenceFactoryTest {

    private static final String GCS_CGCS2000 = "GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\","
            + "DATUM[\"D_China_2000\",SPHEROID[\"CGCS2000\",6378137.0,298.257222101]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";

    @Test
    public void readsCoordinateSystemFromPrj() {
        NativeLibraries.loadLibraries();
        // ArcGIS: CGCS2000 3-degree Gauss-Kruger zone 39 with the zone number in the false easting
        assertEquals(4527, srid("PROJCS[\"CGCS2000_3_Degree_GK_Zone_39\"," + GCS_CGCS2000
                + ",PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",39500000.0],"
                + "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",117.0],"
                + "PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"));
        assertEquals(4326, srid("GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
                + "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
                + "UNIT[\"Degree\",0.0174532925199433]]"));
        // OGC dialect: Xian 80 6-degree zone 20 with zone number
        assertEquals(2334, srid("PROJCS[\"Xian 1980 / Gauss-Kruger zone 20\",GEOGCS[\"Xian 1980\","
                + "DATUM[\"Xian_1980\",SPHEROID[\"IAG 1975\",6378140,298.257]],PRIMEM[\"Greenwich\",0],"
                + "UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
                + "PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",117],"
                + "PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\",20500000],"
                + "PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]"));
        // a system outside the app's list, and an empty .prj, are left to the user (0)
        assertEquals(0, srid("PROJCS[\"CGCS2000_Albers\"," + GCS_CGCS2000
                + ",PROJECTION[\"Albers\"],PARAMETER[\"Central_Meridian\",105.0],UNIT[\"Meter\",1.0]]"));
        assertEquals(0, srid(""));
    }

    /** ImportShapeAcvity.getRealScreenHeight's chain from the first line of the .prj to the srid. */
    private static int srid(String prjContent) {
        org.gdal.gdal.gdal.SetConfigOption("GDAL_DATA", "/nonexistent/gdal_data/");
        org.gdal.osr.SpatialReference oSRSpatialRef = new org.gdal.osr.SpatialReference();
        oSRSpatialRef.ImportFromWkt(prjContent);
        oSRSpatialRef.MorphFromESRI();
        String proj = oSRSpatialRef.ExportToProj4();
        return new mzSpatialReferenceFactory().getSridByProj4String(proj.trim());
    }
}
