/*
 * Collects every feature in a layer's source that the source query returns for a geometry. The
 * result is always a new list, and it is empty when the layer, its source, the geometry or the
 * returned cursor is null.
 */
package app.sketch.edit;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.SpatialGeometry;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.QueryParams;
import app.layer.render.FeatureLayer;

/**
 * 空间查询：图层中与图形范围相交的要素
 */
public class SpatialQuery {

    public static List<Feature> findIntersecting(FeatureLayer layer, SpatialGeometry geometry) {
        List<Feature> features = new ArrayList<>();
        if (layer == null || layer.getSource() == null || geometry == null) {
            return features;
        }
        QueryParams params = new QueryParams("", "*", geometry.toGeometryData(), 0d);
        FeatureCursor cursor = layer.getSource().query(params, null);
        if (cursor == null) {
            return features;
        }
        // The cursor is read until nextFeature returns null, then closed, so the caller gets a
        // fully materialised list.
        Feature feature = cursor.nextFeature();
        while (feature != null) {
            features.add(feature);
            feature = cursor.nextFeature();
        }
        cursor.close();
        return features;
    }
}
