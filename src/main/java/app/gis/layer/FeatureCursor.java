/*
 * Step-by-step access to query results: end test, advancing, current feature and geometry, and
 * release.
 */
package app.gis.layer;

import app.dataset.geometry.SpatialGeometry;

public interface FeatureCursor {

    String getFeatureId();

    boolean isEnd();

    Feature nextFeature();

    void close();

    boolean moveNext();

    SpatialGeometry getGeometry();
}
