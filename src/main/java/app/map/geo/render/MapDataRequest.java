/*
 * Holds one layer-loading request for MapDataRequestQueue: the layer, its query filter, a status
 * value, a spatial reference and a counter shared with other requests. The worker passes these,
 * with the public viewport, to FeatureLayer.loadFeatures, then resets status to 0 and decrements
 * the shared counter.
 */
package app.map.geo.render;

import app.gis.layer.QueryParams;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import java.util.concurrent.atomic.AtomicInteger;

public class MapDataRequest {
    /**
     * The constructor does not set this viewport; RequestTask reads it and passes it to
     * loadFeatures.
     */
    public MapViewport mapControl;
    // 要处理的数据源
    private FeatureLayer dataSource;
    // 过滤器，对数据源的目标数据进行过滤
    private QueryParams filter;
    // 数据源的状态
    private int status;
    private SpatialReference listeners;
    // 当前剩余
    private AtomicInteger pendingCount;

    /**
     * pendingCount is the same object for every request in one batch, and the request that brings
     * it to zero triggers the render.
     */
    public MapDataRequest(int status, FeatureLayer dataSource, QueryParams filter, SpatialReference listeners, AtomicInteger pendingCount) {
        this.status = status;
        this.dataSource = dataSource;
        this.filter = filter;
        this.listeners = listeners;
        this.pendingCount = pendingCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public FeatureLayer getDataSource() {
        return dataSource;
    }

    public SpatialReference getListeners() {
        return listeners;
    }

    public QueryParams getFilter() {
        return filter;
    }

    public int getStatus() {
        return status;
    }

    public AtomicInteger getPendingCount() {
        return pendingCount;
    }
}
