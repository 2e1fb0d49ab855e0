package app.map.geo.render;

import app.dataset.geometry.PointGeometry;
import app.map.select.feature.FeatureSelection;

/**
 * 以地图点为目标的请求（导航目标）
 */
public class MapRequest extends DataProvider {

    private final PointGeometry point;
    private final FeatureSelection source;

    public MapRequest(PointGeometry point, FeatureSelection source) {
        this.point = point;
        this.source = source;
    }

    public PointGeometry getPoint() {
        return point;
    }

    @Override
    public FeatureSelection getSource() {
        return source;
    }
}
