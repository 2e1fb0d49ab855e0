/*
 * Adapts a native feature cursor to the app's FeatureCursor by turning the current native record
 * into a MzFeatureAdapter or a wrapped geometry. Once the native cursor reports end of file, reads
 * return null. The layer passed in is handed on to each adapter, and the field-name array is not
 * kept.
 */
package app.dataset.sqlite;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFeatureCursor;

import app.dataset.geometry.SpatialGeometry;
import app.map.geometry.GeometryUtils;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.Layer;

public class MzFeatureCursor implements FeatureCursor {

    private Layer layer;
    private mzFeatureCursor cursor;

    public MzFeatureCursor(Layer layer, mzFeatureCursor cursor, String[] fieldNames) {
        this.cursor = cursor;
        this.layer = layer;
    }

    @Override
    public String getFeatureId() {
        return Integer.toString(cursor.getId());
    }

    @Override
    public boolean isEnd() {
        return cursor.isEof();
    }

    @Override
    public Feature nextFeature() {
        // With no current record there is nothing to wrap, so null marks the end for callers
        // looping on nextFeature.
        if (cursor.isEof()) {
            return null;
        }

        mzFeature feature = cursor.getFeature();
        MzFeatureAdapter f = new MzFeatureAdapter(layer, feature);

        cursor.moveFirst();

        return f;
    }

    @Override
    public void close() {
        // The native cursor is released through both close and closeCursor, in that order.
        cursor.close();
        cursor.closeCursor();
    }

    @Override
    public boolean moveNext() {
        return cursor.moveFirst();
    }

    @Override
    public SpatialGeometry getGeometry() {
        // Reads the current record's geometry straight from the cursor without building an
        // adapter, and returns null at end of file.
        if (cursor.isEof()) {
            return null;
        }

        mzGeometry geom = cursor.getGeometry();
        SpatialGeometry g = GeometryUtils.wrap(geom);

        return g;
    }
}
