/*
 * Holds the feature layer that a data request has loaded; the layer is fixed at construction.
 */
package app.map.geo.render;

import app.layer.render.FeatureLayer;

/**
 * 一个数据请求的结果：已加载数据的图层
 */
public class RenderConfig {

    private final FeatureLayer layer;

    public RenderConfig(FeatureLayer layer) {
        this.layer = layer;
    }

    public FeatureLayer getLayer() {
        return layer;
    }
}
