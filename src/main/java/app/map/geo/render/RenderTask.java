/*
 * Pairs a render number with a snapshot of the viewport. The snapshot is cloned while holding
 * viewport.lock, so it cannot interleave with other code that holds that lock.
 */
package app.map.geo.render;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 一次渲染请求：渲染号和发出请求时的地图状态
 */
public class RenderTask {

    private final int renderId;
    private final MapViewport mapState;

    public RenderTask(int renderId, MapViewport viewport) {
        this.renderId = renderId;
        synchronized (viewport.lock) {
            this.mapState = viewport.clone();
        }
    }

    public int getRenderId() {
        return renderId;
    }

    public MapViewport getMapState() {
        return mapState;
    }
}
