/*
 * Wraps a native spatial-database feature as the app's Feature. It converts the native geometry
 * through GeometryUtils.wrap only when first asked for it and caches the result, and it reports
 * the feature's integer id as text.
 */
package app.dataset.sqlite;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.spatialdatabase.mzFeature;

import app.dataset.geometry.SpatialGeometry;
import app.map.geometry.GeometryUtils;
import app.gis.layer.Feature;
import app.gis.layer.Layer;

public class MzFeatureAdapter implements Feature {

    /**
     * Filled by the first getGeometry call that finds a feature and returned unchanged on every
     * later call.
     */
    private SpatialGeometry geometry = null;
    private mzFeature feature = null;

    /**
     * The layer argument is not stored; only the native feature is kept.
     */
    public MzFeatureAdapter(Layer layer, mzFeature feature) {
        this.feature = feature;
    }

    @Override
    public SpatialGeometry getGeometry() {
        if (geometry != null) {
            return geometry;
        }

        if (feature == null) {
            return null;
        }

        mzGeometry geom = feature.getGeometry();
        this.geometry = GeometryUtils.wrap(geom);

        return geometry;
    }

    @Override
    public String getId() {
        if (feature == null) {
            return null;
        }
        int iId = feature.getId();
        return String.valueOf(iId);
    }
}
